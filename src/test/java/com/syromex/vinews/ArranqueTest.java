/*
 * Each test starts a StandInServer and hands its URL to Anfitriao.arranca, then checks that the
 * app settles on Highlights. The first test reads the shown text for a headline and a section the
 * server serves; the second expects the configured NHText notice.
 */
package com.syromex.vinews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import com.syromex.vinews.Noticias.MainActivityNoticias;
import com.syromex.vinews.Noticias.Highlights.Highlights;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

	@Test
	public void arrancaNosDestaquesComAsNoticiasDoServidor() {
		StandInServer servidor = StandInServer.start();
		try {
			Activity ecra = Anfitriao.arranca(servidor.url());
			assertEquals(Highlights.class, ecra.getClass());
			String mostrado = Anfitriao.mostra(ecra);
			assertTrue(mostrado, mostrado.contains("Chuva forte esperada no Norte até quinta-feira"));
			assertTrue(mostrado, mostrado.contains("Desporto"));
		} finally {
			servidor.stop();
		}
	}

	@Test
	public void semServidorAvisaSemFalhar() {
		StandInServer servidor = StandInServer.start();
		String url = servidor.url();
		// The server is stopped before the app starts, so the URL points at nothing and the fetch
		// must fail; the test asserts that the app still reaches Highlights and shows the notice.
		servidor.stop();
		Activity ecra = Anfitriao.arranca(url);
		assertEquals(Highlights.class, ecra.getClass());
		assertTrue(Anfitriao.mostra(ecra).contains(MainActivityNoticias.getConfigValue("NHText")));
	}
}
