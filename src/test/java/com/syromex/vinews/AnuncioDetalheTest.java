/*
 * Robolectric tests that drive the classifieds ad screens from the app's launch against a local
 * HTTP server started for each test. Each test reaches an ad through abreAnuncio, which launches
 * the app, opens the classifieds home, searches and taps a result row. It then presses buttons and
 * checks two things: the texts collected by Anfitriao.mostra, and the requests the server recorded
 * in its store (contacts, abuse reports, mails, short links, account favourites). Screens are
 * reached by following the intents the app starts. sai pauses and stops the screen being left, so
 * its pause-time saving runs before the next screen opens.
 */
package com.syromex.vinews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.syromex.vinews.Anuncios.Adapters.Adapter_Foto;
import com.syromex.vinews.Anuncios.Adapters.Adapter_HomePage;
import com.syromex.vinews.Anuncios.Favoritos.ClassifiedAd_Favoritos;
import com.syromex.vinews.Anuncios.Favoritos.Favoritos;
import com.syromex.vinews.Anuncios.Historico.ClassifiedAdHistorico;
import com.syromex.vinews.Anuncios.Historico.Historico;
import com.syromex.vinews.Anuncios.Login.Login;
import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Pesquisar.ClassifiedAd;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Pesquisar.Mapa;
import com.syromex.vinews.Anuncios.Pesquisar.SearchResults;
import com.syromex.vinews.Anuncios.Pesquisar.ReplyAd;
import com.syromex.vinews.Anuncios.Pesquisar.SendByMail;
import com.syromex.vinews.Anuncios.Pesquisar.ViewPhoto;

import standin.Store.Contact;
import standin.StandInServer;

/** An ad's details, map, reply, abuse report, sharing, favourites and history. */
@RunWith(RobolectricTestRunner.class)
public class AnuncioDetalheTest {

	/**
	 * Its url becomes Homepage.ambiente through Anfitriao.arranca, so every call the app makes
	 * reaches this server, and its store records what was sent.
	 */
	private StandInServer servidor;

	@Before
	public void arranca() {
		// the classes' statics outlive a test in this JVM; a phone starts each run with them fresh
		Homepage.results = new ArrayList<HashMap<String, String>>();
		Adapter_HomePage.titles = new ArrayList<String>();
		Homepage.userToken = "";
		Favoritos.favoritos = new ArrayList<ArrayList<Anuncio>>();
		Favoritos.groups = new ArrayList<String>();
		// Started after the statics are reset, so each test begins with an empty store. para stops
		// it even when the test fails.
		servidor = StandInServer.start();
	}

	@After
	public void para() {
		servidor.stop();
	}

	@Test
	public void detalhesFotosEAnunciosSeguinteEAnterior() {
		Activity ad = abreAnuncio("carr", 0);
		assertEquals(ClassifiedAd.class, ad.getClass());
		// The texts are read only once both photos have loaded, with no null left in the list. The
		// second photo's id then names the jpg cached under MainActivity.path, checked below.
		assertTrue(Anfitriao.espera(() -> Adapter_Foto.photos.size() == 2 && !Adapter_Foto.photos.contains(null), 30000));
		String mostrado = Anfitriao.mostra(ad);
		// One entry per field shown. "1/2" is this ad's position among the two results for the
		// search text.
		for (String s : new String[] { "1/2", "Renault Clio 1.5 dCi de 2015", "8 500,00 €", "Carro de uma só dona", "Marca: ", "Renault",
				"Quilómetros: ", "120000", "Sintra, Lisboa, Portugal", "Última actualização: ", "Ana Silva", "912345678", "Facebook" })
			assertTrue(s + " in\n" + mostrado, mostrado.contains(s));
		// the ad is in the user's currency: no original price
		assertFalse(mostrado, mostrado.contains(ad.getString(R.string.original_price)));
		assertTrue(new File(MainActivity.path + "/anuncios/" + Adapter_Foto.photos.get(1) + ".jpg").length() > 0);

		AdapterView<?> galeria = (AdapterView<?>) ad.findViewById(R.id.classified_ad_gallery);
		galeria.performItemClick(galeria.getChildAt(1), 1, 1);
		Activity foto = Anfitriao.segue(10000);
		assertEquals(ViewPhoto.class, foto.getClass());
		// Tapping gallery child 1 opens the second photo, so the photo screen's texts begin with
		// the app title and then 2/2.
		assertTrue(Anfitriao.mostra(foto).startsWith("vinews\n2/2\nRenault Clio"));
		foto.findViewById(R.id.view_photo_bt_see_all).performClick();
		assertEquals(2, ((AdapterView<?>) foto.findViewById(R.id.view_photo_grid)).getCount());

		// Next and previous change the ad in place on the same activity. The counter followed by
		// the Seguinte label shows the order of the views.
		ad.findViewById(R.id.classified_ad_bt_seguinte).performClick();
		assertTrue(Anfitriao.mostra(ad).contains("2/2\nSeguinte\nPeugeot 308 SW com GPS"));
		assertTrue(Anfitriao.mostra(ad).contains("Porto, Porto, Portugal"));
		ad.findViewById(R.id.classified_ad_bt_anterior).performClick();
		assertTrue(Anfitriao.mostra(ad).contains("1/2\nSeguinte\nRenault Clio"));
	}

	@Test
	public void mapaMostraOBalaoQueAbreNumaAppDeMapas() {
		Activity ad = abreAnuncio("renault", 0);
		ad.findViewById(R.id.classified_ad_layout_localizacao).performClick();
		Activity mapa = Anfitriao.segue(10000);
		assertEquals(Mapa.class, mapa.getClass());
		// The map balloon shows the ad's title above its location.
		assertTrue(Anfitriao.mostra(mapa).contains("Renault Clio 1.5 dCi de 2015\nSintra, Lisboa, Portugal"));

		mapa.findViewById(R.id.balloon_inner_layout).performClick();
		Anfitriao.idle();
		// Tapping the balloon first asks before leaving the app. The positive answer starts a geo
		// intent that queries the location text at coordinates 0,0.
		AlertDialog pergunta = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mapa.getString(R.string.open_loacation), shadowOf(pergunta).getMessage());
		pergunta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Anfitriao.idle();
		Intent geo = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("geo:0,0?q=Sintra, Lisboa, Portugal", geo.getData().toString());

		shadowOf(mapa).clickMenuItem(R.id.bt_modo);
		// Item 1 of the map-mode choice switches the map to satellite.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(((MapView) mapa.findViewById(R.id.mapview)).isSatellite());
	}

	@Test
	public void responderSoComEmailValidoChegaAoAnunciante() {
		Activity ad = abreAnuncio("renault", 0);
		ad.findViewById(R.id.classified_ad_bt_contactar).performClick();
		Activity resposta = Anfitriao.segue(10000);
		assertEquals(ReplyAd.class, resposta.getClass());
		assertTrue(Anfitriao.mostra(resposta).contains("Renault Clio 1.5 dCi de 2015"));
		// Send starts disabled, before any field is filled.
		assertFalse(resposta.findViewById(R.id.report_to_ad_bt_send).isEnabled());

		escreve(resposta, R.id.reply_to_ad_edit_name, "Rui Costa");
		// An address with no domain suffix gets the invalid-email toast and is not sent, as the
		// count of exactly one contact below confirms.
		escreve(resposta, R.id.reply_to_ad_edit_email, "rui.costa@example");
		resposta.findViewById(R.id.report_to_ad_bt_send).performClick();
		assertEquals(resposta.getString(R.string.email_invalido), ShadowToast.getTextOfLatestToast());

		escreve(resposta, R.id.reply_to_ad_edit_email, "rui.costa@example.com");
		escreve(resposta, R.id.reply_to_ad_edit_telephone, "934567890");
		escreve(resposta, R.id.reply_to_ad_edit_message, "Ainda está disponível?");
		resposta.findViewById(R.id.report_to_ad_bt_send).performClick();
		assertTrue(Anfitriao.espera(() -> mensagem(resposta.getString(R.string.reply_sent)), 30000));
		assertEquals(1, servidor.store().contacts.size());
		Contact c = servidor.store().contacts.get(0);
		// The contact's fields are joined in a fixed order so that one comparison covers the ad
		// key, owner, sender name, email, phone and message.
		assertEquals("AD1001 ana.silva@example.com Rui Costa rui.costa@example.com 934567890 Ainda está disponível?",
				c.ad + " " + c.owner + " " + c.name + " " + c.email + " " + c.phone + " " + c.message);
	}

	@Test
	public void denunciarAbusoGuardaOMotivoEscolhido() throws Exception {
		Activity ad = abreAnuncio("renault", 0);
		ad.findViewById(R.id.classified_ad_bt_reportar).performClick();
		// The duplicated-ad button sends at once, and the server stores the reason as its display
		// text.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_report_abuse_bt_duplicated).performClick();
		assertTrue(Anfitriao.espera(() -> mensagem(ad.getString(R.string.success_report)), 30000));
		assertEquals(1, servidor.store().abuseReports.size());
		JSONObject denuncia = servidor.store().abuseReports.get(0);
		assertEquals("AD1001 Anúncio duplicado", denuncia.getString("AdPublicKey") + " " + denuncia.getString("AbuseReason"));

		// cancelling the reasons sends nothing
		ad.findViewById(R.id.classified_ad_bt_reportar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_report_abuse_bt_cancel).performClick();
		// The always-false condition simply runs the looper for one second. A report wrongly sent
		// on cancel would have time to arrive before the count is checked again.
		Anfitriao.espera(() -> false, 1000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, servidor.store().abuseReports.size());
	}

	@Test
	public void enviarPorEmailEPartilharNoTwitterENoFacebook() throws Exception {
		Activity ad = abreAnuncio("renault", 0);
		ad.findViewById(R.id.row_enviar).performClick();
		Activity amigo = Anfitriao.segue(10000);
		assertEquals(SendByMail.class, amigo.getClass());
		escreve(amigo, R.id.send_by_mail_friend_edit_your_name, "Rui");
		escreve(amigo, R.id.send_by_mail_friend_edit_your_email, "rui.costa@example.com");
		escreve(amigo, R.id.send_by_mail_friend_edit_friend_name, "Zé");
		// An address with nothing after the @ is rejected before anything is sent.
		escreve(amigo, R.id.send_by_mail_friend_edit_friend_email, "ze@");
		amigo.findViewById(R.id.send_by_mail_bt_send).performClick();
		assertEquals(amigo.getString(R.string.email_invalido), ShadowToast.getTextOfLatestToast());
		escreve(amigo, R.id.send_by_mail_friend_edit_friend_email, "ze@example.com");
		amigo.findViewById(R.id.send_by_mail_bt_send).performClick();
		assertTrue(Anfitriao.espera(() -> mensagem(amigo.getString(R.string.ad_sent) + " ze@example.com"), 30000));

		ad.findViewById(R.id.row_receber).performClick();
		Activity eu = Anfitriao.segue(10000);
		escreve(eu, R.id.send_by_mail_user_edit_your_email, "rui.costa@example.com");
		eu.findViewById(R.id.send_by_mail_bt_send).performClick();
		assertTrue(Anfitriao.espera(() -> mensagem(eu.getString(R.string.ad_sent) + " rui.costa@example.com"), 30000));
		// The store keeps mails in the order they arrived: first the one to the friend, then the
		// one to the user.
		assertEquals(2, servidor.store().mails.size());
		JSONObject paraAmigo = servidor.store().mails.get(0), paraMim = servidor.store().mails.get(1);
		assertEquals("rui.costa@example.com ze@example.com [\"AD1001\"]", paraAmigo.getString("FromEmail") + " "
				+ paraAmigo.getJSONArray("To").getJSONObject(0).getString("Email") + " " + paraAmigo.getJSONArray("AdPublicKeys"));
		assertEquals("rui.costa@example.com", paraMim.getJSONArray("To").getJSONObject(0).getString("Email"));

		ad.findViewById(R.id.row_twitter).performClick();
		Activity twitter = Anfitriao.segue(10000);
		// The share screen gets its text in the bundle under EXTRA_INTENT. The text ends in a
		// short link on the server, and the code after its last slash maps back to the ad's full
		// path.
		String mensagem = twitter.getIntent().getBundleExtra(Intent.EXTRA_INTENT).getString("message");
		assertTrue(mensagem, mensagem.startsWith("Renault Clio 1.5 dCi de 2015 - " + servidor.url() + "/s/"));
		assertEquals(servidor.url() + "/Ads/AD1001", servidor.store().links.get(mensagem.substring(mensagem.lastIndexOf('/') + 1)));

		ad.findViewById(R.id.row_facebook).performClick();
		// The other share row ends with the face_error dialog.
		assertTrue(Anfitriao.espera(() -> mensagem(ad.getString(R.string.face_error)), 10000));
	}

	@Test
	public void favoritosAdicionarAbrirApagarEnviarESincronizarComAConta() throws Exception {
		Activity ad = abreAnuncio("carr", 0);
		ad.findViewById(R.id.classified_ad_bt_favorito).performClick();
		ad.findViewById(R.id.classified_ad_bt_seguinte).performClick();
		// The first and second results are both saved. sai then waits until ClassifiedAd has
		// finished saving them, before the favourites screen loads them.
		ad.findViewById(R.id.classified_ad_bt_favorito).performClick();
		shadowOf(ad).clickMenuItem(R.id.bt_favorites);
		sai(ad);
		Activity favoritos = Anfitriao.segue(10000);
		assertEquals(Favoritos.class, favoritos.getClass());
		// Favourites are grouped under a header holding the group's count, followed by its ads in
		// the order they were added.
		assertTrue(Anfitriao.mostra(favoritos).contains("Carros (2)\nRenault Clio 1.5 dCi de 2015"));
		assertTrue(Anfitriao.mostra(favoritos).contains("Peugeot 308 SW com GPS"));

		ListView lista = (ListView) favoritos.findViewById(R.id.favoritos_list);
		// The group header sits at row 0, so row 2 is the second ad saved; it opens at 2/2.
		clica(lista, 2);
		sai(favoritos);
		Activity favorito = Anfitriao.segue(10000);
		assertEquals(ClassifiedAd_Favoritos.class, favorito.getClass());
		assertTrue(Anfitriao.mostra(favorito).contains("2/2\nSeguinte\nPeugeot 308 SW com GPS"));
		favorito.findViewById(R.id.classified_ad_bt_anterior).performClick();
		assertTrue(Anfitriao.mostra(favorito).contains("1/2\nSeguinte\nRenault Clio"));
		assertTrue(Anfitriao.mostra(favorito).contains("Sintra, Lisboa, Portugal"));
		sai(favorito);

		favoritos.findViewById(R.id.favoritos_bt_options).performClick();
		favoritos.findViewById(R.id.favoritos_bt_delete).performClick();
		// Deleting with nothing selected only shows the seleccione_um prompt.
		assertEquals(favoritos.getString(R.string.seleccione_um), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Row 1 selects the first ad, so the send carries only AD1001 and the later delete removes
		// only it.
		clica(lista, 1);
		favoritos.findViewById(R.id.favoritos_bt_enviar).performClick();
		Activity envio = Anfitriao.segue(10000);
		escreve(envio, R.id.send_by_mail_friend_edit_your_email, "rui.costa@example.com");
		escreve(envio, R.id.send_by_mail_friend_edit_friend_email, "ze@example.com");
		envio.findViewById(R.id.send_by_mail_bt_send).performClick();
		assertTrue(Anfitriao.espera(() -> servidor.store().mails.size() == 1, 30000));
		assertEquals("[\"AD1001\"]", servidor.store().mails.get(0).getJSONArray("AdPublicKeys").toString());

		favoritos.findViewById(R.id.favoritos_bt_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Anfitriao.espera(() -> Anfitriao.mostra(favoritos).contains("Carros (1)\nPeugeot"), 10000));
		assertFalse(Anfitriao.mostra(favoritos).contains("Renault"));

		// ana saved AD1003 on another phone; logging in here merges both ways
		servidor.store().user("ana.silva@example.com").favorites.put("AD1003",
				new JSONObject().put("Order", 1).put("Comments", "").put("AddedOn", System.currentTimeMillis()));
		Activity login = Anfitriao.abre(new Intent(favoritos.getString(R.string.str_package) + ".LOGIN"));
		escreve(login, R.id.login_field_email, "ana.silva@example.com");
		escreve(login, R.id.login_field_password, "segredo123");
		login.findViewById(R.id.login_bt_login).performClick();
		// Logging in with favourites on both sides asks whether to merge, and the positive answer
		// starts the merge.
		assertTrue(Anfitriao.espera(() -> mensagem(login.getString(R.string.merge_favorites)), 30000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the merge both sides hold two ids: AD1003 comes from the account, and AD1002 (the
		// ad left on the phone) is uploaded to it.
		assertTrue(Anfitriao.espera(() -> !Login.loadingFavoritesFromServer && Homepage.idsFavoritos.size() == 2, 30000));
		assertTrue(servidor.store().user("ana.silva@example.com").favorites.keySet().contains("AD1002"));
		Activity depois = Anfitriao.abre(new Intent(favoritos.getString(R.string.str_package) + ".FAVORITOS"));
		// A freshly opened favourites screen lists the account's ad next to the one kept on the
		// phone.
		assertTrue(Anfitriao.mostra(depois).contains("Apartamento T2 com varanda em Alvalade"));
		assertTrue(Anfitriao.mostra(depois).contains("Peugeot 308 SW com GPS"));
	}

	@Test
	public void historicoMaisRecentePrimeiroAbrirELimpar() {
		Activity ad = abreAnuncio("carr", 0);
		ad.findViewById(R.id.classified_ad_bt_seguinte).performClick();
		shadowOf(ad).clickMenuItem(R.id.bt_history);
		sai(ad);
		Activity historico = Anfitriao.segue(30000);
		assertEquals(Historico.class, historico.getClass());
		String mostrado = Anfitriao.mostra(historico);
		// The history lists the most recent first: the second ad viewed comes before the first. An
		// index above 0 also proves it is present.
		assertTrue(mostrado, mostrado.indexOf("Peugeot 308") > 0 && mostrado.indexOf("Peugeot 308") < mostrado.indexOf("Renault Clio"));

		ListView lista = (ListView) historico.findViewById(R.id.historico_list_results);
		// Row 1 is the older entry, so it opens as 2 of 2 in the history's own ad screen.
		clica(lista, 1);
		sai(historico);
		Activity visto = Anfitriao.segue(10000);
		assertEquals(ClassifiedAdHistorico.class, visto.getClass());
		assertTrue(Anfitriao.mostra(visto).contains("2/2\nSeguinte\nRenault Clio 1.5 dCi de 2015"));

		historico.findViewById(R.id.historico_bt_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Anfitriao.idle();
		// Clearing after confirmation empties the static id list as well as the list on screen.
		assertEquals(0, Historico.idsHistorico.size());
		assertFalse(Anfitriao.mostra(historico).contains("Peugeot"));
	}

	/** From the app's start to the classifieds search, then the ad at row i of the results for texto. */
	private Activity abreAnuncio(String texto, int i) {
		Activity ecra = Anfitriao.arranca(servidor.url());
		// The classifieds home is opened directly by its action, after the launch has written
		// config.xml and settled on its first screen.
		Activity inicio = Anfitriao.abre(new Intent(ecra.getString(R.string.str_package) + ".HOMEPAGE"));
		// the user waits for the data, then for the splash (timed on the main looper's clock) to give way to the grid
		assertTrue(Anfitriao.espera(() -> Homepage.results.size() > 0, 30000));
		// The splash waits on the main looper's clock. Advancing it in 3-second steps, up to ten
		// times, lets the timer fire once the grid titles are still empty.
		for (int vez = 0; vez < 10 && Adapter_HomePage.titles.isEmpty(); vez++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		// The grid is ready only when no category count is still the single-space value shown
		// while it loads.
		assertTrue(Anfitriao.espera(() -> Adapter_HomePage.titles.size() > 0 && !Adapter_HomePage.quantities.contains(" "), 30000));
		escreve(inicio, R.id.homepage_edit_search, texto);
		inicio.findViewById(R.id.homepage_bt_procurar).performClick();
		Activity resultados = Anfitriao.segue(30000);
		// Intermediate screens the search opens are followed until the results list appears.
		while (resultados != null && !(resultados instanceof SearchResults))
			resultados = Anfitriao.segue(30000);
		assertNotNull("no results screen", resultados);
		clica((ListView) resultados.findViewById(R.id.search_results_list_results), i);
		// The results screen is paused before its ad opens, as happens on a phone.
		sai(resultados);
		return Anfitriao.segue(30000);
	}

	/** The screen the user leaves is paused and stopped, as the system does when another one opens. */
	private static void sai(Activity ecra) {
		Instrumentation instrumentation = new Instrumentation();
		instrumentation.callActivityOnPause(ecra);
		instrumentation.callActivityOnStop(ecra);
		// Pausing an ad screen may start saving favourites in the background. The next step waits
		// up to 10 seconds for that flag to clear.
		Anfitriao.espera(() -> !ClassifiedAd.isSavingFavoritos, 10000);
	}

	private static void clica(AbsListView lista, int posicao) {
		Anfitriao.idle();
		// Measuring and laying out at a fixed 480 by 4000 creates the row views. The child index
		// is the position minus the first visible position.
		lista.measure(0, 0);
		lista.layout(0, 0, 480, 4000);
		lista.performItemClick(lista.getChildAt(posicao - lista.getFirstVisiblePosition()), posicao, lista.getItemIdAtPosition(posicao));
		Anfitriao.idle();
	}

	private static void escreve(Activity ecra, int id, String texto) {
		((TextView) ecra.findViewById(id)).setText(texto);
	}

	private static boolean mensagem(String texto) {
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		// True only when the latest dialog is showing with exactly this message. String.valueOf
		// turns a null message into the text null, which never matches.
		return dialogo != null && dialogo.isShowing() && texto.equals(String.valueOf(shadowOf(dialogo).getMessage()));
	}
}
