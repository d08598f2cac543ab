/*
 * Robolectric tests that drive the account screens (create, activate, log in, recover and change
 * password, log out) and the notification entry point against a local server started per test.
 * Each test clicks real views, follows the activity each click starts through Anfitriao, and then
 * checks both what the screen shows and what the server's Store recorded. Homepage.userToken is
 * static and outlives a test, so setup clears it. PINs are read back from the Store, so the tests
 * can enter a wrong code first and then the right one.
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Menu;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syromex.vinews.Anuncios.Login.ActivarConta;
import com.syromex.vinews.Anuncios.Login.CriarConta;
import com.syromex.vinews.Anuncios.Login.Login;
import com.syromex.vinews.Anuncios.Login.NovaPassword;
import com.syromex.vinews.Anuncios.Login.RecuperarPassword;
import com.syromex.vinews.Anuncios.Login.MyAds.ChangePassword;
import com.syromex.vinews.Anuncios.Login.MyAds.MyAds;
import com.syromex.vinews.Anuncios.Login.MyAds.PersonalDetails;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Webservices.ContactAdvertiser;
import com.syromex.vinews.Anuncios.Webservices.Login_ws;
import com.syromex.vinews.Anuncios.Webservices.RegisterUser;

import standin.StandInServer;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class ContaTest {

	/**
	 * Prefix of the implicit intent actions the app declares, such as P + ".LOGIN".
	 */
	private static final String P = "com.syromex.vinews";
	/**
	 * A new server per test, so every test starts from the same accounts, PINs and contacts.
	 */
	private StandInServer servidor;

	/**
	 * Points the app's config at this run's server before any activity starts, and clears the
	 * static token so a session left by an earlier test is not reused.
	 */
	@Before
	public void arranca() {
		servidor = StandInServer.start();
		Anfitriao.escreveConfig(servidor.url());
		Homepage.userToken = "";
	}

	@After
	public void para() {
		// Stops the server even when the test failed, so the next test can start its own.
		servidor.stop();
	}

	/** CriarConta (terms, the mistake of not agreeing), then ActivarConta with a wrong and the right PIN: the user lands on MyAds. */
	@Test
	public void criaContaActivaEEntra() {
		// Clicking the terms layout must reveal the second layout before the create button can
		// pass the agreement check. The first create click, made without agreeing, has to raise
		// the tem_concordar toast and start nothing.
		Activity login = entra();
		login.findViewById(R.id.login_bt_criar_conta).performClick();
		Activity criar = Anfitriao.segue(30000);
		assertEquals(CriarConta.class, criar.getClass());
		escreve(criar, R.id.criar_conta_field_nome, "Marta Reis");
		escreve(criar, R.id.criar_conta_field_email, "marta.reis@example.com");
		criar.findViewById(R.id.criar_conta_layout_termos).performClick();
		assertTrue(Anfitriao.espera(() -> criar.findViewById(R.id.criar_conta_layout_second).getVisibility() == View.VISIBLE, 30000));
		criar.findViewById(R.id.criar_conta_bt_criar).performClick();
		assertEquals(criar.getString(R.string.tem_concordar), ShadowToast.getTextOfLatestToast());
		criar.findViewById(R.id.criar_conta_layout_concorda).performClick();
		criar.findViewById(R.id.criar_conta_bt_criar).performClick();
		Activity activar = Anfitriao.segue(30000);
		assertEquals(ActivarConta.class, activar.getClass());
		// The e-mail and name typed in CriarConta arrive in ActivarConta, and the time zone row
		// shows its default entry.
		assertTrue(Anfitriao.mostra(activar).contains("marta.reis@example.com\nNome\nMarta Reis"));
		assertTrue(Anfitriao.mostra(activar), Anfitriao.mostra(activar).contains("Fuso horário\n(UTC) Dublin, Edimburgo, Lisboa, Londres"));
		// back, and another account in the same run: the lists are not doubled
		Activity outra = Anfitriao.abre(new Intent(P + ".CRIARCONTA"));
		escreve(outra, R.id.criar_conta_field_nome, "Rita Reis");
		escreve(outra, R.id.criar_conta_field_email, "rita.reis@example.com");
		outra.findViewById(R.id.criar_conta_layout_concorda).performClick();
		outra.findViewById(R.id.criar_conta_bt_criar).performClick();
		Activity activarOutra = Anfitriao.segue(30000);
		assertEquals(3, itens(activarOutra, R.id.activar_conta_row_moeda));
		// The server's PIN for the first account; it must have exactly 4 digits, because
		// escrevePin splits it into four fields.
		String pin = servidor.store().accountPin("marta.reis@example.com");
		assertEquals(4, pin.length());
		// Picks a PIN that can never equal the real one: "0000" if the real PIN is "9999", else
		// "9999".
		escrevePin(activar, "9999".equals(pin) ? "0000" : "9999");
		linha(activar, R.id.activar_conta_row_password, "novaPass2024");
		linha(activar, R.id.activar_conta_row_confirm_password, "novaPass2024");
		// Position 0 of the gender list ends up stored as IdGender "2", as asserted below.
		escolhe(activar, R.id.activar_conta_row_sexo, 0);
		// no birth date yet: refused
		activar.findViewById(R.id.activar_conta_bt_activar).performClick();
		assertEquals(activar.getString(R.string.error_campos), ShadowToast.getTextOfLatestToast());
		activar.findViewById(R.id.activar_conta_row_data_nascimento).performClick();
		DatePickerDialog data = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so (1990, 4, 17) is 17 May and is stored as
		// "17/05/1990".
		data.updateDate(1990, 4, 17);
		data.getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Runs the date callback on the main looper before activation reads the field.
		Anfitriao.idle();
		activar.findViewById(R.id.activar_conta_bt_activar).performClick();
		// The wrong PIN reaches the server, and its alert reports 2 attempts left.
		alerta(activar.getString(R.string.error_code_41) + " 2 " + activar.getString(R.string.error_code_41_a)).dismiss();
		escrevePin(activar, pin);
		// With the right PIN the account activates and MyAds greets the user by first name.
		activar.findViewById(R.id.activar_conta_bt_activar).performClick();
		Activity myAds = Anfitriao.segue(30000);
		assertEquals(MyAds.class, myAds.getClass());
		assertTrue(Anfitriao.mostra(myAds).contains("Olá Marta"));
		Store.User u = servidor.store().user("marta.reis@example.com");
		assertTrue(u.active);
		assertEquals("novaPass2024", u.password);
		// The details the server stored reflect every choice made on screen plus the defaults for
		// country, currency and time zone.
		assertEquals("17/05/1990", u.details.optString("Birthdate"));
		assertEquals("2", u.details.optString("IdGender"));
		assertEquals("1", u.details.optString("IdCountry"));
		assertEquals("32", u.details.optString("IdCurrency"));
		assertEquals("GMT Standard Time", u.details.optString("IdTimeZone"));
	}

	/** CriarConta's checks and the server's refusal of an e-mail that exists (code 25). */
	@Test
	public void criarContaRecusaCamposEmailInvalidoEEmailExistente() {
		// Ticks the agreement first, so each create click below is judged only on its fields.
		Activity criar = Anfitriao.abre(new Intent(P + ".CRIARCONTA"));
		criar.findViewById(R.id.criar_conta_layout_concorda).performClick();
		criar.findViewById(R.id.criar_conta_bt_criar).performClick();
		// Empty name and e-mail give the campos_obrigatorios toast.
		assertEquals(criar.getString(R.string.campos_obrigatorios), ShadowToast.getTextOfLatestToast());
		escreve(criar, R.id.criar_conta_field_nome, "Ana");
		// An address without a dot in the domain fails the app's e-mail check before any request
		// is made.
		escreve(criar, R.id.criar_conta_field_email, "ana.silva@example");
		criar.findViewById(R.id.criar_conta_bt_criar).performClick();
		assertEquals(criar.getString(R.string.email_invalido), ShadowToast.getTextOfLatestToast());
		escreve(criar, R.id.criar_conta_field_email, "ana.silva@example.com");
		criar.findViewById(R.id.criar_conta_bt_criar).performClick();
		// A well-formed e-mail that already exists is refused by the server with error 25, and no
		// activation PIN is kept for it.
		alerta(criar.getString(R.string.error_code_25));
		assertEquals("", servidor.store().accountPin("ana.silva@example.com"));
	}

	/** ActivarConta reached from Login's button (country defaults): its checks, a wrong PIN until none is left, a new PIN. */
	@Test
	public void activarContaVerificaCamposEPin() {
		// Registers the account directly through the web service, so it exists but is not yet
		// active when Login's activate button is used.
		RegisterUser registo = new RegisterUser(RuntimeEnvironment.getApplication());
		registo.setEmail("joao.pinto@example.com");
		registo.setName("João Pinto");
		assertTrue(registo.execute());
		Activity login = entra();
		escreve(login, R.id.login_field_email, "joao.pinto@example.com");
		login.findViewById(R.id.login_bt_activar_conta).performClick();
		Activity activar = Anfitriao.segue(30000);
		String mostrado = Anfitriao.mostra(activar);
		// Reached this way, the screen shows Portugal, Euro and the Lisbon time zone as defaults.
		assertTrue(mostrado, mostrado.contains("Portugal\nMoeda\nEuro\nFuso horário\n(UTC) Dublin, Edimburgo, Lisboa, Londres"));
		linha(activar, R.id.activar_conta_row_nome, "João Pinto");
		String pin = servidor.store().accountPin("joao.pinto@example.com");
		escrevePin(activar, "9999".equals(pin) ? "0000" : "9999");
		activar.findViewById(R.id.activar_conta_bt_activar).performClick();
		// Local check: sex and birth date are still empty, so no request is sent.
		assertEquals(activar.getString(R.string.error_campos), ShadowToast.getTextOfLatestToast());
		escolhe(activar, R.id.activar_conta_row_sexo, 1);
		activar.findViewById(R.id.activar_conta_row_data_nascimento).performClick();
		DatePickerDialog data = (DatePickerDialog) ShadowDialog.getLatestDialog();
		data.updateDate(1985, 10, 3);
		data.getButton(Dialog.BUTTON_POSITIVE).performClick();
		Anfitriao.idle();
		linha(activar, R.id.activar_conta_row_password, "curta");
		linha(activar, R.id.activar_conta_row_confirm_password, "curta");
		activar.findViewById(R.id.activar_conta_bt_activar).performClick();
		// Passwords shorter than 8 characters are refused locally with error_8carateres.
		assertEquals(activar.getString(R.string.error_8carateres), ShadowToast.getTextOfLatestToast());
		linha(activar, R.id.activar_conta_row_password, "comprida123");
		linha(activar, R.id.activar_conta_row_confirm_password, "comprida124");
		activar.findViewById(R.id.activar_conta_bt_activar).performClick();
		// Mismatched confirmation is refused locally with error_pass.
		assertEquals(activar.getString(R.string.error_pass), ShadowToast.getTextOfLatestToast());
		linha(activar, R.id.activar_conta_row_confirm_password, "comprida123");
		// With the fields valid, each click sends the wrong PIN; the alerts count the attempts
		// left down 2, 1, 0.
		for (int restam = 2; restam >= 0; restam--) {
			activar.findViewById(R.id.activar_conta_bt_activar).performClick();
			alerta(activar.getString(R.string.error_code_41) + " " + restam + " ").dismiss();
		}
		// One more try after none are left gives error 42, and the server drops the PIN.
		activar.findViewById(R.id.activar_conta_bt_activar).performClick();
		alerta(activar.getString(R.string.error_code_42)).dismiss();
		assertEquals("", servidor.store().accountPin("joao.pinto@example.com"));
		// Resending issues a fresh PIN, which is then read from the Store and accepted.
		activar.findViewById(R.id.activar_conta_bt_resend_pin).performClick();
		alerta(activar.getString(R.string.um) + " " + activar.getString(R.string.novo)).dismiss();
		escrevePin(activar, servidor.store().accountPin("joao.pinto@example.com"));
		activar.findViewById(R.id.activar_conta_bt_activar).performClick();
		assertEquals(MyAds.class, Anfitriao.segue(30000).getClass());
		Store.User u = servidor.store().user("joao.pinto@example.com");
		// (1985, 10, 3) is 3 November because months start at 0, and sex position 1 is stored as
		// IdGender "1".
		assertEquals("03/11/1985", u.details.optString("Birthdate"));
		assertEquals("1", u.details.optString("IdGender"));
		assertEquals("GMT Standard Time", u.details.optString("IdTimeZone"));
	}

	/** from the start, the level menu's Login; a missing field, a wrong password, then the right one: the user's name on the menu, the e-mail offered again. */
	@Test
	public void entraComOMenuEMostraONome() {
		// Starts the app from MainActivity and opens Login through its level menu rather than by
		// intent.
		Activity destaques = Anfitriao.arranca(servidor.url());
		((MainActivity) destaques).goMenu(MainActivity.A_LOGIN);
		Activity login = Anfitriao.segueHomepage(30000);
		assertEquals(Login.class, login.getClass());
		escreve(login, R.id.login_field_email, "ana.silva@example.com");
		login.findViewById(R.id.login_bt_login).performClick();
		// Missing password is refused locally with error_login_fields.
		assertEquals(login.getString(R.string.error_login_fields), ShadowToast.getTextOfLatestToast());
		escreve(login, R.id.login_field_password, "errada123");
		login.findViewById(R.id.login_bt_login).performClick();
		// A wrong password gives server error 18 and leaves the token empty.
		alerta(login.getString(R.string.error_code_18)).dismiss();
		assertEquals("", Homepage.userToken);
		escreve(login, R.id.login_field_password, "segredo123");
		login.findViewById(R.id.login_bt_login).performClick();
		Activity myAds = Anfitriao.segue(30000);
		assertEquals(MyAds.class, myAds.getClass());
		// After a successful login, Login finishes itself so Back does not return to it.
		assertTrue(login.isFinishing());
		assertTrue(Anfitriao.mostra(myAds).contains("Olá Ana"));
		// The options menu's login item now carries the user's first name.
		assertEquals("Ana", tituloLogin(myAds));
		// The token the app keeps must be one the server issued for this user.
		assertTrue(servidor.store().user("ana.silva@example.com").tokens.contains(Homepage.userToken));
		// A fresh Login pre-fills the last e-mail used, and that e-mail is the last suggestion in
		// its autocomplete list.
		Activity outra = Anfitriao.abre(new Intent(P + ".LOGIN"));
		assertEquals("ana.silva@example.com", ((EditText) outra.findViewById(R.id.login_field_email)).getText().toString());
		ListAdapter emails = ((AutoCompleteTextView) outra.findViewById(R.id.login_field_email)).getAdapter();
		assertEquals("ana.silva@example.com", emails.getItem(emails.getCount() - 1));
	}

	/** RecuperarPassword and NovaPassword with the PIN the stand-in issued; a wrong PIN first; then the new password logs in, the old one fails. */
	@Test
	public void recuperaAPassword() {
		Activity login = entra();
		escreve(login, R.id.login_field_email, "rui.costa@example.com");
		// Recovery starts from the e-mail already typed on Login.
		login.findViewById(R.id.login_bt_recuperar).performClick();
		Activity recuperar = Anfitriao.segue(30000);
		assertEquals(RecuperarPassword.class, recuperar.getClass());
		recuperar.findViewById(R.id.recuperar_password_bt_enviar).performClick();
		// The confirmation alert's message ends with the address the PIN was sent to.
		AlertDialog enviado = alerta(recuperar.getString(R.string.um));
		assertTrue(shadowOf(enviado).getMessage().toString().endsWith("rui.costa@example.com"));
		String pin = servidor.store().passwordPin("rui.costa@example.com");
		assertEquals(4, pin.length());
		enviado.getButton(Dialog.BUTTON_POSITIVE).performClick();
		Activity nova = Anfitriao.segue(30000);
		assertEquals(NovaPassword.class, nova.getClass());
		assertTrue(Anfitriao.mostra(nova).contains("rui.costa@example.com"));
		int[] pins = {R.id.nova_password_pin1, R.id.nova_password_pin2, R.id.nova_password_pin3, R.id.nova_password_pin4};
		// A wrong PIN that can never match, entered digit by digit into NovaPassword's four
		// fields.
		String errado = "9999".equals(pin) ? "0000" : "9999";
		for (int i = 0; i < 4; i++)
			escreve(nova, pins[i], errado.substring(i, i + 1));
		linha(nova, R.id.nova_password_row_password, "outraChave77");
		linha(nova, R.id.nova_password_row_confirm_password, "outraChave77");
		nova.findViewById(R.id.nova_password_bt_alterar_password).performClick();
		// The server refuses the wrong PIN and reports 2 attempts left.
		alerta(nova.getString(R.string.error_code_41) + " 2 ").dismiss();
		for (int i = 0; i < 4; i++)
			escreve(nova, pins[i], pin.substring(i, i + 1));
		nova.findViewById(R.id.nova_password_bt_alterar_password).performClick();
		// The password is already changed on the server while the success alert is still showing;
		// its OK button logs the user in.
		AlertDialog alterada = alerta(nova.getString(R.string.password_alterada));
		assertEquals("outraChave77", servidor.store().user("rui.costa@example.com").password);
		alterada.getButton(Dialog.BUTTON_POSITIVE).performClick();
		Activity myAds = Anfitriao.segue(30000);
		assertEquals(MyAds.class, myAds.getClass());
		assertTrue(Anfitriao.mostra(myAds).contains("Olá Rui"));
		// MyAds is the last activity started, and all three screens that led to it are finishing.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(login.isFinishing() && recuperar.isFinishing() && nova.isFinishing());
		// Checked straight through the web service: the old password no longer logs in, the new
		// one does.
		assertFalse(entraComWs("rui.costa@example.com", "palavra-chave9"));
		assertTrue(entraComWs("rui.costa@example.com", "outraChave77"));
	}

	/** ChangePassword while logged in (a wrong old password first), then logout from MyAds: the menu says login again. */
	@Test
	public void mudaAPasswordESai() {
		Activity login = entra();
		escreve(login, R.id.login_field_email, "rui.costa@example.com");
		escreve(login, R.id.login_field_password, "palavra-chave9");
		login.findViewById(R.id.login_bt_login).performClick();
		Activity myAds = Anfitriao.segue(30000);
		// Kept so the test can check later that logout revokes this exact token on the server.
		String token = Homepage.userToken;
		myAds.findViewById(R.id.myads_bt_details).performClick();
		Activity detalhes = Anfitriao.segue(30000);
		detalhes.findViewById(R.id.personal_details_bt_alterar_password).performClick();
		Activity muda = Anfitriao.segue(30000);
		assertEquals(ChangePassword.class, muda.getClass());
		linha(muda, R.id.change_password_row_old_password, "errada123");
		linha(muda, R.id.change_password_row_new_password, "novaSenha88");
		linha(muda, R.id.change_password_row_confirm_password, "novaSenha89");
		muda.findViewById(R.id.change_password_bt_alterar_password).performClick();
		// A mismatched confirmation is caught locally before the old password is sent.
		assertEquals(muda.getString(R.string.error_pass), ShadowToast.getTextOfLatestToast());
		linha(muda, R.id.change_password_row_confirm_password, "novaSenha88");
		muda.findViewById(R.id.change_password_bt_alterar_password).performClick();
		// Error 39 is the server's refusal of a wrong old password.
		alerta(muda.getString(R.string.error_code_39)).dismiss();
		linha(muda, R.id.change_password_row_old_password, "palavra-chave9");
		muda.findViewById(R.id.change_password_bt_alterar_password).performClick();
		// Confirming the success alert returns to PersonalDetails.
		alerta(muda.getString(R.string.password_changed)).getButton(Dialog.BUTTON_POSITIVE).performClick();
		assertEquals(PersonalDetails.class, Anfitriao.segue(30000).getClass());
		assertEquals("novaSenha88", servidor.store().user("rui.costa@example.com").password);
		// Logout is clicked on the MyAds instance still open under the stack.
		myAds.findViewById(R.id.myads_bt_logout).performClick();
		Activity depois = Anfitriao.segue(30000);
		assertEquals(Login.class, depois.getClass());
		assertTrue(myAds.isFinishing());
		assertEquals("", Homepage.userToken);
		// Logout clears the local token and removes it from the server's list.
		assertFalse(servidor.store().user("rui.costa@example.com").tokens.contains(token));
		// With no session, the menu item falls back to the plain login title.
		assertEquals(depois.getString(R.string.login), tituloLogin(depois));
	}

	/** the notification LoginTask posts (a contact to read) leads to FromNotification: MyAds when logged in, Login when not, the classifieds start when the app was closed. */
	@Test
	public void daNotificacaoAbreLoginOuOsMeusAnuncios() {
		// Posts a contact for AD1002 before logging in, so the login task finds something to
		// notify about.
		ContactAdvertiser contacto = new ContactAdvertiser(RuntimeEnvironment.getApplication());
		contacto.setAdPublicKey("AD1002");
		contacto.setContactName("Carla Mota");
		contacto.setContactEmail("carla.mota@example.com");
		contacto.setMessage("A carrinha ainda está à venda?");
		assertTrue(contacto.execute());
		Activity login = entra();
		escreve(login, R.id.login_field_email, "ana.silva@example.com");
		escreve(login, R.id.login_field_password, "segredo123");
		login.findViewById(R.id.login_bt_login).performClick();
		assertEquals(MyAds.class, Anfitriao.segue(30000).getClass());
		NotificationManager gestor = (NotificationManager) login.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification aviso = shadowOf(gestor).getAllNotifications().get(0);
		// The intent wrapped in the notification's PendingIntent, opened below as a new activity.
		Intent daNotificacao = shadowOf(aviso.contentIntent).getSavedIntent();
		assertEquals(P + ".FROMNOTIFICATION", daNotificacao.getAction());
		// With a session, FromNotification finishes at once and forwards to MyAds.
		Activity de = Anfitriao.abre(new Intent(daNotificacao));
		assertTrue(de.isFinishing());
		assertEquals(MyAds.class, Anfitriao.segue(30000).getClass());
		// Without a token it forwards to Login.
		Homepage.userToken = "";
		Anfitriao.abre(new Intent(daNotificacao));
		assertEquals(Login.class, Anfitriao.segue(30000).getClass());
		// When the app was closed it instead starts the classifieds home with go_login set, and
		// resets appClosed.
		MainActivity.appClosed = true;
		Anfitriao.abre(new Intent(daNotificacao));
		assertEquals(P + Homepage.name, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		assertTrue(Homepage.go_login);
		assertFalse(MainActivity.appClosed);
	}

	/**
	 * Opens Login by its implicit action.
	 */
	private static Activity entra() {
		return Anfitriao.abre(new Intent(P + ".LOGIN"));
	}

	/**
	 * Logs in through the web service with no screen involved; returns whether execute reported
	 * success.
	 */
	private static boolean entraComWs(String email, String password) {
		Login_ws ws = new Login_ws();
		ws.setEmail(email);
		ws.setPassword(password);
		return ws.execute();
	}

	/**
	 * Builds a menu and runs both create and prepare, so the title that onPrepareOptionsMenu sets
	 * on the login item is the one returned.
	 */
	private static String tituloLogin(Activity a) {
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.bt_login).getTitle().toString();
	}

	private static void escreve(Activity a, int id, String texto) {
		((EditText) a.findViewById(id)).setText(texto);
	}

	/**
	 * Account rows wrap their editable field; the EditText is looked up inside the row whose id is
	 * given.
	 */
	private static void linha(Activity a, int linha, String texto) {
		((EditText) a.findViewById(linha).findViewById(R.id.row_activar_conta_option_selected)).setText(texto);
	}

	/**
	 * Writes one character per field. The PIN needs at least 4 characters, otherwise substring
	 * throws.
	 */
	private static void escrevePin(Activity a, String pin) {
		int[] ids = {R.id.activar_conta_pin1, R.id.activar_conta_pin2, R.id.activar_conta_pin3, R.id.activar_conta_pin4};
		for (int i = 0; i < 4; i++)
			((EditText) a.findViewById(ids[i])).setText(pin.substring(i, i + 1));
	}

	/** Opens the InformacaoConta list from a row and picks an item, returning the result as the app gets it. */
	private static void escolhe(Activity a, int linha, int posicao) {
		// The row starts the list activity for a result. The intent is recorded but not run, so
		// the test opens it itself.
		a.findViewById(linha).performClick();
		Intent pedido = shadowOf(a).getNextStartedActivityForResult().intent;
		// Drains the same start from the application's queue, so later getNextStartedActivity
		// checks do not see it.
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity lista = Anfitriao.abre(new Intent(pedido));
		ListView l = (ListView) lista.findViewById(R.id.informacao_conta_lista);
		shadowOf(l).performItemClick(posicao);
		// Hands the list's result code and intent back to the calling screen as if the list had
		// closed.
		shadowOf(a).receiveResult(pedido, shadowOf(lista).getResultCode(), shadowOf(lista).getResultIntent());
		Anfitriao.idle();
	}

	/** How many choices the InformacaoConta list opened from a row offers. */
	private static int itens(Activity a, int linha) {
		// Same start-for-result handling as escolhe, but only counts the adapter's items without
		// picking one.
		a.findViewById(linha).performClick();
		Intent pedido = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return ((ListView) Anfitriao.abre(new Intent(pedido)).findViewById(R.id.informacao_conta_lista)).getAdapter().getCount();
	}

	/** Waits for the screen's alert whose message starts with the text. */
	private static AlertDialog alerta(String inicio) {
		// A one-slot array so the lambda can keep the dialog it last saw.
		AlertDialog[] d = new AlertDialog[1];
		Anfitriao.espera(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0].isShowing()
				&& String.valueOf(shadowOf(d[0]).getMessage()).startsWith(inicio), 30000);
		// The wait's own result is ignored; this assert fails with a clear condition if no
		// matching alert showed within the time given to espera.
		assertTrue(d[0] != null && String.valueOf(shadowOf(d[0]).getMessage()).startsWith(inicio));
		return d[0];
	}
}
