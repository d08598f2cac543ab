/*
 * Robolectric tests of the contact screens reached from MyAds: received and sent lists, their
 * search and detail screens, closing a contact with a result, the contacts of one ad, and opening
 * an ad from a contact. Setup obtains a token for one account through Login_ws and posts two
 * contacts on the other account's ads through ContactAdvertiser. Each test then logs in through
 * the Login screen and checks both the text shown and the Contact or ad records in the server's
 * Store. The static token is cleared after setup, so each test starts logged out.
 */
package com.syromex.vinews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Historico.ClassifiedAdHistorico;
import com.syromex.vinews.Anuncios.Historico.Historico;
import com.syromex.vinews.Anuncios.Login.MyAds.ContactReceivedDetails;
import com.syromex.vinews.Anuncios.Login.MyAds.ContactSentDetails;
import com.syromex.vinews.Anuncios.Login.MyAds.ContactsReceived;
import com.syromex.vinews.Anuncios.Login.MyAds.ContactsSent;
import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Webservices.ContactAdvertiser;
import com.syromex.vinews.Anuncios.Webservices.GetAd;
import com.syromex.vinews.Anuncios.Webservices.Login_ws;

import standin.StandInServer;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class ContactosTest {

	private static final String P = "com.syromex.vinews";
	private StandInServer servidor;

	@Before
	public void arranca() {
		// A new server per test, so read flags and results set by one test never leak into
		// another.
		servidor = StandInServer.start();
		Anfitriao.escreveConfig(servidor.url());
		// Rui asks about two of Ana's ads, as ReplyAd sends it
		Homepage.userToken = token("rui.costa@example.com", "palavra-chave9");
		contacta("AD1001", "Ainda tem o Clio?");
		contacta("AD1003", "Posso visitar o T2 no sábado?");
		Homepage.userToken = "";
	}

	@After
	public void para() {
		servidor.stop();
	}

	/** Ana's received contacts from MyAds: the open ones, a search, all; one opened is marked read and shows its ad; closed with a result (none chosen first). */
	@Test
	public void contactosRecebidos() {
		Activity myAds = entra("ana.silva@example.com", "segredo123");
		// The MyAds counter shows both open contacts received.
		assertTrue(Anfitriao.mostra(myAds), Anfitriao.mostra(myAds).contains("Olá Ana\n") && Anfitriao.mostra(myAds).contains("Contactos recebidos\n 2 "));
		myAds.findViewById(R.id.myads_bt_received).performClick();
		Activity recebidos = Anfitriao.segue(30000);
		assertEquals(ContactsReceived.class, recebidos.getClass());
		String lista = Anfitriao.mostra(recebidos);
		assertTrue(lista, lista.contains("Abertos (2)"));
		assertTrue(lista, lista.contains("Apartamento T2 com varanda em \nRui Costa - 961234567\nPosso visitar o T2 no sábado?"));
		assertTrue(lista, lista.contains("Renault Clio 1.5 dCi de 2015\nRui Costa - 961234567\nAinda tem o Clio?"));
		((EditText) recebidos.findViewById(R.id.contacts_received_autocomplete)).setText("clio");
		Anfitriao.idle();
		ListView linhas = (ListView) recebidos.findViewById(R.id.contacts_received_list_results);
		assertEquals(1, linhas.getAdapter().getCount());
		recebidos.findViewById(R.id.contacts_received_bt_all).performClick();
		Anfitriao.idle();
		assertEquals(2, linhas.getAdapter().getCount());
		((EditText) recebidos.findViewById(R.id.contacts_received_autocomplete)).setText("clio");
		Anfitriao.idle();
		shadowOf(linhas).performItemClick(0);
		Activity detalhe = Anfitriao.segue(30000);
		assertEquals(ContactReceivedDetails.class, detalhe.getClass());
		String mostrado = Anfitriao.mostra(detalhe);
		// Opened from the filtered list, the detail screen pages over that one row, hence "1/1".
		assertTrue(mostrado, mostrado.contains("1/1\nSeguinte\nRenault Clio 1.5 dCi de 2015\n"));
		assertTrue(mostrado, mostrado.contains("Estado: \nAberto\n"));
		assertTrue(mostrado, mostrado.contains("E-mail: \nrui.costa@example.com\nAinda tem o Clio?"));
		Store.Contact clio = contacto("AD1001");
		// Opening the contact marks it read on the server asynchronously, so the test waits for
		// the flag; the other contact stays unread.
		assertTrue(Anfitriao.espera(() -> clio.read, 30000));
		assertFalse(contacto("AD1003").read);
		detalhe.findViewById(R.id.contact_received_details_bt_close_contact).performClick();
		// Closing with no result chosen shows no_option_selected and sends nothing.
		assertEquals(detalhe.getString(R.string.no_option_selected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		((Spinner) detalhe.findViewById(R.id.contact_received_details_spinner_result)).setSelection(1);
		detalhe.findViewById(R.id.contact_received_details_bt_close_contact).performClick();
		assertTrue(Anfitriao.espera(() -> Anfitriao.mostra(detalhe).contains("Estado: \nNegócio fechado\n"), 30000));
		assertEquals("1", clio.receivedResult);
		assertEquals("0", contacto("AD1003").receivedResult);
	}

	/** Rui's sent contacts (and none received); one opened shows its ad, closed with a result. */
	@Test
	public void contactosEnviados() {
		// the ad Rui looked at last, first in his history
		GetAd visto = new GetAd(RuntimeEnvironment.getApplication());
		visto.setApplicationKey(RuntimeEnvironment.getApplication().getString(R.string.ws_applicationKey));
		visto.setAdPublickey("AD1003");
		Historico.anuncios.add(0, visto.execute());
		Activity myAds = entra("rui.costa@example.com", "palavra-chave9");
		myAds.findViewById(R.id.myads_bt_received).performClick();
		Activity nenhum = Anfitriao.segue(30000);
		// This account has received no contacts, so the empty-state layout is shown.
		assertEquals(View.VISIBLE, nenhum.findViewById(R.id.contacts_received_layout_no_conctats).getVisibility());
		myAds.findViewById(R.id.myads_bt_sent).performClick();
		Activity enviados = Anfitriao.segue(30000);
		assertEquals(ContactsSent.class, enviados.getClass());
		String lista = Anfitriao.mostra(enviados);
		assertTrue(lista, lista.contains("Contactos enviados"));
		assertTrue(lista, lista.contains("Apartamento T2 com varanda em \nPosso visitar o T2 no sábado?"));
		assertTrue(lista, lista.contains("Renault Clio 1.5 dCi de 2015\nAinda tem o Clio?"));
		// Row 1 is the Clio contact, second of two, hence "2/2".
		shadowOf((ListView) enviados.findViewById(R.id.contacts_received_list_results)).performItemClick(1);
		Activity detalhe = Anfitriao.segue(30000);
		assertEquals(ContactSentDetails.class, detalhe.getClass());
		String mostrado = Anfitriao.mostra(detalhe);
		assertTrue(mostrado, mostrado.contains("2/2\nSeguinte\nRenault Clio 1.5 dCi de 2015\n"));
		assertTrue(mostrado, mostrado.contains("8 500,00 €"));
		// its ad opens the contacted ad, not the history's
		detalhe.findViewById(R.id.row_ad_layout_corpo).performClick();
		Activity anuncio = Anfitriao.segue(30000);
		assertEquals(ClassifiedAdHistorico.class, anuncio.getClass());
		assertEquals("Renault Clio 1.5 dCi de 2015", ((TextView) anuncio.findViewById(R.id.classified_ad_title)).getText().toString());
		((Spinner) detalhe.findViewById(R.id.contact_received_details_spinner_result)).setSelection(3);
		detalhe.findViewById(R.id.contact_received_details_bt_close_contact).performClick();
		assertTrue(Anfitriao.espera(() -> Anfitriao.mostra(detalhe).contains("Estado: \nSem resposta\n"), 30000));
		assertEquals("3", contacto("AD1001").sentResult);
		assertEquals("0", contacto("AD1001").receivedResult);
	}

	/** The contacts of one ad from My ads' context menu (MyClassifiedAds sends the session); an expired session shows the server's error. */
	@Test
	public void contactosDeUmAnuncioESessaoExpirada() {
		Activity myAds = entra("ana.silva@example.com", "segredo123");
		myAds.findViewById(R.id.myads_bt_ads).performClick();
		Activity meus = Anfitriao.segue(30000);
		ExpandableListView anuncios = (ExpandableListView) meus.findViewById(R.id.my_classified_ads_list);
		// Clicking group position 2 expands it and loads its ads; the test waits until position 3
		// holds an Anuncio.
		anuncios.performItemClick(anuncios.getChildAt(2), 2, anuncios.getItemIdAtPosition(2));
		assertTrue(Anfitriao.espera(() -> anuncios.getItemAtPosition(3) instanceof Anuncio, 30000));
		assertEquals("AD1001", ((Anuncio) anuncios.getItemAtPosition(3)).getAdPubKey());
		// The long click opens the context menu, and the item with id 9 is clicked.
		anuncios.getChildAt(3).performLongClick();
		Anfitriao.idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter itens = menu.getListView().getAdapter();
		for (int i = 0; i < itens.getCount(); i++)
			if (((MenuItem) itens.getItem(i)).getItemId() == 9)
				shadowOf(menu).clickOnItem(i);
		Activity recebidos = Anfitriao.segue(30000);
		assertEquals(ContactsReceived.class, recebidos.getClass());
		// Only the one contact on AD1001 is listed.
		assertEquals(1, ((ListView) recebidos.findViewById(R.id.contacts_received_list_results)).getAdapter().getCount());
		assertTrue(Anfitriao.mostra(recebidos).contains("Ainda tem o Clio?"));
		// A token the server does not know makes the next request fail with error 23 shown in an
		// alert.
		Homepage.userToken = "expirado";
		myAds.findViewById(R.id.myads_bt_received).performClick();
		assertTrue(Anfitriao.espera(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& myAds.getString(R.string.error_code_23).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 30000));
	}

	/** A contact on AD1005, which a content provider posted for Ana (sent while it was listed; it waits for her authorisation again): the ad opened from the contact authorises that provider. */
	@Test
	public void anuncioDeUmContactoRecebidoAutorizaOFornecedor() {
		// The contact is posted while the ad has status 1; the status is then set to 6 before Ana
		// logs in.
		servidor.store().ad("AD1005").status = 1;
		Homepage.userToken = token("rui.costa@example.com", "palavra-chave9");
		contacta("AD1005", "O Mégane tem garantia?");
		Homepage.userToken = "";
		servidor.store().ad("AD1005").status = 6;
		Activity myAds = entra("ana.silva@example.com", "segredo123");
		myAds.findViewById(R.id.myads_bt_received).performClick();
		Activity recebidos = Anfitriao.segue(30000);
		((EditText) recebidos.findViewById(R.id.contacts_received_autocomplete)).setText("mégane");
		Anfitriao.idle();
		shadowOf((ListView) recebidos.findViewById(R.id.contacts_received_list_results)).performItemClick(0);
		Activity detalhe = Anfitriao.segue(30000);
		assertEquals(ContactReceivedDetails.class, detalhe.getClass());
		detalhe.findViewById(R.id.contact_received_details_row_ad).findViewById(R.id.row_ad_layout_corpo).performClick();
		Activity anuncio = Anfitriao.segue(30000);
		// The result of this wait is ignored; the assertions below decide the test.
		Anfitriao.espera(() -> Anfitriao.mostra(anuncio).contains("Autorizar fornecedor de conteúdos"), 20000);
		assertTrue(Anfitriao.mostra(anuncio), Anfitriao.mostra(anuncio).contains("Renault Mégane 1.6 de 2018"));
		anuncio.findViewById(R.id.my_classified_ad_bt_2).performClick();
		Anfitriao.espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "O estado dos anúncios foi alterado.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 20000);
		assertEquals("O estado dos anúncios foi alterado.", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// Tapping the second button sets the ad back to status 1 and the provider status to "1".
		assertEquals(1, servidor.store().ad("AD1005").status);
		assertEquals("1", servidor.store().ad("AD1005").providerStatus);
	}

	/**
	 * First contact in the Store on the given ad, or null when none exists.
	 */
	private Store.Contact contacto(String anuncio) {
		for (Store.Contact c : servidor.store().contacts)
			if (c.ad.equals(anuncio))
				return c;
		return null;
	}

	/**
	 * Logs in through the Login screen and returns the activity that login starts.
	 */
	private static Activity entra(String email, String password) {
		Activity login = Anfitriao.abre(new Intent(P + ".LOGIN"));
		((EditText) login.findViewById(R.id.login_field_email)).setText(email);
		((EditText) login.findViewById(R.id.login_field_password)).setText(password);
		login.findViewById(R.id.login_bt_login).performClick();
		return Anfitriao.segue(30000);
	}

	/**
	 * Returns whatever token Login_ws holds after execute, without checking execute's result.
	 */
	private static String token(String email, String password) {
		Login_ws ws = new Login_ws();
		ws.setEmail(email);
		ws.setPassword(password);
		ws.execute();
		return ws.getUserToken();
	}

	/**
	 * Sends a contact as the account used in setup and fails the test if the service reports
	 * failure.
	 */
	private static void contacta(String anuncio, String mensagem) {
		ContactAdvertiser ws = new ContactAdvertiser(RuntimeEnvironment.getApplication());
		ws.setAdPublicKey(anuncio);
		ws.setContactName("Rui Costa");
		ws.setContactEmail("rui.costa@example.com");
		ws.setContactPhone("961234567");
		ws.setMessage(mensagem);
		assertTrue(ws.execute());
	}
}
