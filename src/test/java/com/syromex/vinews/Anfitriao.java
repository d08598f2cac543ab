package com.syromex.vinews;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Favoritos.Favoritos;
import com.syromex.vinews.Anuncios.Objects.Localizacao;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Noticias.MainNoticias;

/**
 * Runs the app as its host does: config.xml written as the Config screen saves it, Main started
 * from the launcher, and each intent the app starts followed to the Activity the manifest resolves.
 */
public class Anfitriao {

	/** Writes config.xml with the app's defaults and ambiente, through Utils.saveConfiguracoes. */
	public static void escreveConfig(String ambiente) {
		Application app = RuntimeEnvironment.getApplication();
		Homepage.ambiente = ambiente;
		Homepage.localizacao = new Localizacao(app.getString(R.string.default_id_loc), app.getString(R.string.default_nome_loc),
				app.getString(R.string.default_filhos_loc), app.getString(R.string.default_id_loc));
		Homepage.localizacao.setIdPais(app.getString(R.string.default_id_father_loc));
		Homepage.currency = new HashMap<String, String>();
		Homepage.currency.put("IdCurrency", app.getString(R.string.default_id_moeda));
		Homepage.currency.put("Symbol", app.getString(R.string.default_symbol_moeda));
		Homepage.currency.put("Name", app.getString(R.string.default_moeda));
		Homepage.deviceToken = "";
		Homepage.registrationId = "";
		Favoritos.lastUpdate = "0";
		final File config = new File(app.getFilesDir(), "config.xml");
		// The old file is deleted first, so the wait below can only succeed on a file written by
		// this call.
		config.delete();
		Utils.saveConfiguracoes(app);
		// This waits up to 5 s of wall time for a non-empty file, and the result is not checked.
		espera(() -> config.length() > 0, 5000);
	}

	/** Starts Main as the launcher does, then follows the splash screens to the screen they open. */
	public static Activity arranca(String ambiente) {
		escreveConfig(ambiente);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity ecra = abre(launcher);
		// Main and MainNoticias only hand over to another screen. The loop stops at the first
		// other screen, or returns the last one opened if nothing follows within 30 s.
		while (ecra instanceof Main || ecra instanceof MainNoticias) {
			Activity seguinte = segue(30000);
			if (seguinte == null)
				break;
			ecra = seguinte;
		}
		return ecra;
	}

	/** Builds, starts and shows the Activity that the manifest resolves for the intent. */
	public static Activity abre(Intent intent) {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		if (info == null)
			throw new IllegalStateException("no Activity for " + intent);
		try {
			// asSubclass throws ClassCastException if the manifest resolves to a class that is not
			// an Activity.
			Class<? extends Activity> classe = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			Activity ecra = Robolectric.buildActivity(classe, intent).setup().get();
			idle();
			return ecra;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits for the next screen the app starts and opens it; null if none comes in time. */
	public static Activity segue(long ms) {
		Application app = RuntimeEnvironment.getApplication();
		Intent[] proximo = new Intent[1];
		// The array lets the lambda keep the intent. getNextStartedActivity removes it from the
		// queue, so it must be stored when taken.
		espera(() -> (proximo[0] = shadowOf(app).getNextStartedActivity()) != null, ms);
		return proximo[0] == null ? null : abre(proximo[0]);
	}

	/**
	 * The classifieds home the news menu opens, then the screen it opens for the menu's choice once its splash is over:
	 * the splash waits on the app's clock, which runs here as the user waits.
	 */
	public static Activity segueHomepage(long ms) {
		Activity homepage = segue(ms);
		if (!(homepage instanceof Homepage))
			throw new IllegalStateException("not the classifieds home: " + homepage);
		Application app = RuntimeEnvironment.getApplication();
		Intent proximo = null;
		for (long fim = System.currentTimeMillis() + ms; proximo == null && System.currentTimeMillis() < fim;) {
			// Each pass moves the main looper's clock on by 100 ms, so delayed splash posts fire.
			// Wall time still bounds the loop to ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			proximo = shadowOf(app).getNextStartedActivity();
		}
		return proximo == null ? null : abre(proximo);
	}

	/** Runs the main looper and waits, up to ms, for the condition (background work included). */
	public static boolean espera(BooleanSupplier condicao, long ms) {
		long fim = System.currentTimeMillis() + ms;
		while (true) {
			idle();
			if (condicao.getAsBoolean())
				return true;
			// The condition is tested before the deadline, so it runs at least once even when ms
			// is 0.
			if (System.currentTimeMillis() > fim)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts a user sees on the screen, one per line. */
	public static String mostra(Activity ecra) {
		StringBuilder texto = new StringBuilder();
		mostra(ecra.getWindow().getDecorView(), texto);
		return texto.toString();
	}

	private static void mostra(View view, StringBuilder texto) {
		// INVISIBLE and GONE views are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texto.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				mostra(((ViewGroup) view).getChildAt(i), texto);
	}
}
