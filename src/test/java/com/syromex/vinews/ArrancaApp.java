package com.syromex.vinews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import standin.StandInServer;

/**
 * The README's start: the stand-in server, config.xml pointing at it, then the app from Main to the
 * screen it settles on, and what that screen shows. Not a test (mvn test does not pick it).
 */
@RunWith(RobolectricTestRunner.class)
public class ArrancaApp {

	@Test
	public void arranca() {
		// The server starts before the app, so the config written from its URL points at something
		// that answers.
		StandInServer servidor = StandInServer.start();
		try {
			Activity ecra = Anfitriao.arranca(servidor.url());
			System.out.println("== " + ecra.getClass().getSimpleName());
			System.out.print(Anfitriao.mostra(ecra));
		} finally {
			// In finally, so the server stops even when the app throws while starting.
			servidor.stop();
		}
	}
}
