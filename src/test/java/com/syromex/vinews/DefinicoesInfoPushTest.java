/*
 * Exercises the settings, feedback, about, help and push-notification parts of the app under
 * Robolectric, against a test server started fresh for each test. Tests reach each screen as a
 * user would, from the news side menu through MainActivity.goMenu or from menu items. They then
 * check three things: the dialogs shown, through ShadowAlertDialog; the app's static state in
 * Homepage, Config and C2DMRegistrationReceiver; and what reached the server's Store or the
 * config.xml file in the app's files directory. Many of these flows run in AsyncTasks, so
 * assertions poll with Anfitriao.espera for up to ESPERA ms. Teardown drains the serial AsyncTask
 * executor before stopping the server, so no request left over from one test reaches the next
 * test's server.
 */
package com.syromex.vinews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Ajuda.Ajuda;
import com.syromex.vinews.Anuncios.Configuracoes.Config;
import com.syromex.vinews.Anuncios.Feedback.Feedback;
import com.syromex.vinews.Anuncios.Login.Login;
import com.syromex.vinews.Anuncios.Login.MyAds.MyAds;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Sobre.Sobre;
import com.syromex.vinews.Anuncios.Sobre.SobreDetalhes;
import com.syromex.vinews.Anuncios.Sobre.SobreVersao;
import com.syromex.vinews.Noticias.Highlights.Highlights;
import com.syromex.vinews.PushNotifications.C2DMRegistrationReceiver;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DefinicoesInfoPushTest {

	/**
	 * Upper bound in milliseconds for every poll and screen wait in this class: 60 seconds.
	 */
	private static final long ESPERA = 60000;
	private StandInServer servidor;
	/**
	 * Taken in arranca and used for the files directory, the content resolver, broadcasts and
	 * system services.
	 */
	private Application app;

	@Before
	public void arranca() {
		servidor = StandInServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void para() {
		// as AsyncTasks partilham um executor em série: espera que as deste teste acabem
		boolean[] fim = new boolean[1];
		new AsyncTask<Object, Object, Object>() {
			protected Object doInBackground(Object... p) {
				// Sets the flag from the background thread; the one-element array lets the task
				// and the polling lambda share it through a final reference.
				return fim[0] = true;
			}
		}.execute();
		// The result of espera is ignored: if the queue does not drain within ESPERA, the server
		// is stopped anyway.
		Anfitriao.espera(() -> fim[0], ESPERA);
		servidor.stop();
	}

	@Test
	public void configuracoesGuardadasLidasNoArranqueSeguinte() throws Exception {
		// do menu lateral das notícias: a homepage dos classificados abre as configurações
		((MainActivity) Anfitriao.arranca(servidor.url())).goMenu(MainActivity.A_CONFIGURACOES);
		// Config is reached through the classifieds Homepage, which segueHomepage passes over.
		Config config = (Config) Anfitriao.segueHomepage(ESPERA);
		Spinner moedas = (Spinner) config.findViewById(R.id.config_spinner_currency);
		// The currency spinner is filled after a request, so the wait lasts until all 3 entries
		// are present.
		assertTrue(Anfitriao.espera(() -> moedas.getAdapter() != null && moedas.getCount() == 3, ESPERA));
		// The environment field shows the URL the app currently uses, which is this test's server.
		assertEquals(servidor.url(), ((EditText) config.findViewById(R.id.buggy_text)).getText().toString());
		assertEquals("Euro", moedas.getSelectedItem());

		// Position 0 is the US dollar; choosing it asks for confirmation with the save_config
		// message.
		assertEquals("Dólar americano", moedas.getItemAtPosition(0));
		moedas.setSelection(0);
		Anfitriao.idle();
		assertEquals(config.getString(R.string.save_config), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Accepting finishes the screen; the test then drives onPause itself and polls config.xml
		// until the new currency id is written.
		clicaSim();
		assertTrue(config.isFinishing());
		new Instrumentation().callActivityOnPause(config);
		assertTrue(Anfitriao.espera(() -> config().contains("<idMoeda>5</idMoeda>"), ESPERA));
		String guardado = config();
		// The saved file holds the currency's id, symbol and name together with the environment
		// URL.
		assertTrue(guardado, guardado.contains("<moedaSymbol>$</moedaSymbol>") && guardado.contains("<moeda>Dólar americano</moeda>"));
		assertTrue(guardado, guardado.contains("<ambiente>" + servidor.url() + "</ambiente>"));

		// a app recomeça por Main, que lê o config.xml
		Homepage.currency.clear();
		// Homepage.currency was cleared just above, so the values checked below must have come
		// from reading config.xml when Main starts.
		Activity ecra = Anfitriao.segue(ESPERA);
		// The loop that follows takes each started screen in turn until it reaches Highlights, or
		// until segue yields null.
		assertEquals(Main.class, ecra.getClass());
		while (!(ecra instanceof Highlights) && (ecra = Anfitriao.segue(ESPERA)) != null);
		assertEquals("5", Homepage.currency.get("IdCurrency"));
		assertEquals("$", Homepage.currency.get("Symbol"));
		assertEquals(servidor.url(), Homepage.ambiente);
		// Highlights has loaded its news from the saved environment, which is this server.
		assertTrue(Anfitriao.mostra(ecra).contains("Chuva forte esperada no Norte até quinta-feira"));
	}

	@Test
	public void mudarAmbienteLimpaSessaoEFacebook() throws Exception {
		// The settings screen is opened from the classifieds Homepage this returns.
		Activity home = classificados();
		Homepage.userToken = "sessao-antiga";
		// The favourites file is created so that its deletion can show that an environment change
		// clears local data.
		File favoritos = new File(app.getFilesDir(), "favoritos.json");
		Files.write(favoritos.toPath(), "[]".getBytes());
		shadowOf(home).clickMenuItem(R.id.bt_config);
		// controla is used instead of segue because controlo.pause is needed later to have the new
		// environment saved.
		ActivityController<? extends Activity> controlo = controla();
		Config config = (Config) controlo.get();

		// Facebook: iniciar sessão e terminá-la
		config.findViewById(R.id.config_tag_row_facebook).performClick();
		Anfitriao.idle();
		// While signed out, the first item is "Iniciar Sessão"; clicking it succeeds and sets the
		// static Config.sessaoFace, and on the next tap the item becomes "Terminar Sessão", which
		// clears the flag.
		assertEquals("Iniciar Sessão", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Anfitriao.idle();
		assertEquals(config.getString(R.string.face_login_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(Config.sessaoFace);
		config.findViewById(R.id.config_tag_row_facebook).performClick();
		Anfitriao.idle();
		assertEquals("Terminar Sessão", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertFalse(Config.sessaoFace);

		// ambiente: "Não" mantém tudo, "Sim" aponta a app ao novo servidor e termina a sessão
		String novo = servidor.url().replace("127.0.0.1", "localhost");
		((EditText) config.findViewById(R.id.buggy_text)).setText(novo);
		config.findViewById(R.id.buggy_botao).performClick();
		Anfitriao.idle();
		// "Não" leaves both the session token and the environment untouched.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("sessao-antiga", Homepage.userToken);
		assertEquals(servidor.url(), Homepage.ambiente);
		config.findViewById(R.id.buggy_botao).performClick();
		Anfitriao.idle();
		// "Sim" empties the token, switches Homepage.ambiente to novo and deletes favoritos.json
		// after a background step, hence the poll; config.xml gets the new environment only after
		// pause.
		clicaSim();
		assertEquals("", Homepage.userToken);
		assertEquals(novo, Homepage.ambiente);
		assertTrue(Anfitriao.espera(() -> !favoritos.exists(), ESPERA));
		controlo.pause();
		assertTrue(Anfitriao.espera(() -> config().contains("<ambiente>" + novo + "</ambiente>"), ESPERA));
	}

	@Test
	public void feedbackChegaAoServidor() throws Exception {
		Activity ecra = Anfitriao.arranca(servidor.url());
		shadowOf(ecra).clickMenuItem(R.id.bt_news_send_report);
		Feedback feedback = (Feedback) Anfitriao.segue(ESPERA);
		TextView enviar = (TextView) feedback.findViewById(R.id.feedback_bt_send);
		// The send control stays unclickable until name, e-mail and message are all filled in.
		assertFalse(enviar.isClickable());
		((EditText) feedback.findViewById(R.id.feedback_edit_name)).setText("Rui Costa");
		((EditText) feedback.findViewById(R.id.feedback_edit_email)).setText("rui.costa@example.com");
		((EditText) feedback.findViewById(R.id.feedback_edit_message)).setText("A pesquisa por carros podia ter mais filtros.");
		assertTrue(enviar.isClickable());
		enviar.performClick();
		// The wait needs both the stored feedback and an alert; mensagem skips ProgressDialog, so
		// the sending spinner is not mistaken for the outcome.
		assertTrue(Anfitriao.espera(() -> servidor.store().feedback.size() == 1 && mensagem() != null, ESPERA));
		assertEquals(feedback.getString(R.string.feedback_sucess), mensagem());
		// The Store keeps each feedback as the JSON body the app sent, with Message, Email and
		// Name fields.
		JSONObject f = servidor.store().feedback.get(0);
		assertEquals("A pesquisa por carros podia ter mais filtros.", f.getString("Message"));
		assertEquals("rui.costa@example.com", f.getString("Email"));
		assertEquals("Rui Costa", f.getString("Name"));
	}

	@Test
	public void feedbackRecusaMensagemVaziaEMostraOErroDoServidor() {
		Activity ecra = Anfitriao.arranca(servidor.url());
		shadowOf(ecra).clickMenuItem(R.id.bt_news_send_report);
		Feedback feedback = (Feedback) Anfitriao.segue(ESPERA);
		EditText msg = (EditText) feedback.findViewById(R.id.feedback_edit_message);
		TextView enviar = (TextView) feedback.findViewById(R.id.feedback_bt_send);
		msg.setText("Olá");
		// Typing and then clearing the message shows that the button follows text changes, not
		// only the initial empty state.
		msg.setText("");
		assertFalse(enviar.isClickable());
		msg.setText("Gosto muito da app.");
		((EditText) feedback.findViewById(R.id.feedback_edit_email)).setText("rui.costa");
		enviar.performClick();
		assertTrue(Anfitriao.espera(() -> mensagem() != null, ESPERA));
		assertEquals(feedback.getString(R.string.error_code_19), mensagem());
		assertTrue(servidor.store().feedback.isEmpty());
		// the e-mail put right, on the same screen: sent, and thanked
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		((EditText) feedback.findViewById(R.id.feedback_edit_email)).setText("rui.costa@example.com");
		enviar.performClick();
		assertTrue(Anfitriao.espera(() -> servidor.store().feedback.size() == 1 && mensagem() != null, ESPERA));
		assertEquals(feedback.getString(R.string.feedback_sucess), mensagem());
	}

	@Test
	public void sobreMostraTermosPoliticaPartilhaEVersao() {
		Activity ecra = Anfitriao.arranca(servidor.url());
		((MainActivity) ecra).goMenu(MainActivity.A_SOBRE);
		Sobre sobre = (Sobre) Anfitriao.segueHomepage(ESPERA);
		// Terms and privacy text are both loaded into this WebView through loadDataWithBaseURL,
		// which the shadow records.
		WebView web = (WebView) sobre.findViewById(R.id.sobre_field_terms);

		sobre.findViewById(R.id.sobre_bt_termos).performClick();
		assertTrue(Anfitriao.espera(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, ESPERA));
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Ao publicar um anúncio aceita"));
		assertTrue(Anfitriao.mostra(sobre).contains("Termos e condições"));
		// Back while a document is shown returns to the button menu instead of finishing Sobre.
		sobre.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(sobre.isFinishing());
		sobre.findViewById(R.id.sobre_bt_politica).performClick();
		assertTrue(Anfitriao.espera(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Os seus dados pessoais"), ESPERA));
		assertTrue(Anfitriao.mostra(sobre).contains("Política de privacidade"));
		sobre.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		// The e-mail button starts a chooser that wraps an ACTION_SEND intent with a fixed subject
		// and a text containing the package name.
		sobre.findViewById(R.id.sobre_bt_email).performClick();
		Intent escolha = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
		Intent mail = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Recomendo a aplicação vinews", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("com.syromex.vinews"));

		// The version screen opens from the menu and also from the publisher details screen.
		sobre.findViewById(R.id.sobre_bt_versao).performClick();
		Activity versao = Anfitriao.segue(ESPERA);
		assertEquals(SobreVersao.class, versao.getClass());
		assertTrue(Anfitriao.mostra(versao), Anfitriao.mostra(versao).contains("Versão\n1.0"));

		sobre.findViewById(R.id.sobre_bt_publisher).performClick();
		SobreDetalhes detalhes = (SobreDetalhes) Anfitriao.segue(ESPERA);
		assertTrue(Anfitriao.mostra(detalhes).contains(detalhes.getString(R.string.desc_publisher)));
		detalhes.findViewById(R.id.sobre_detalhes_bt_versao).performClick();
		assertEquals(SobreVersao.class, Anfitriao.segue(ESPERA).getClass());
	}

	@Test
	public void sobreSemServidorAvisaEFicaNoInicio() {
		Activity ecra = Anfitriao.arranca(servidor.url());
		((MainActivity) ecra).goMenu(MainActivity.A_SOBRE);
		Sobre sobre = (Sobre) Anfitriao.segueHomepage(ESPERA);
		// With Sobre.terms emptied and the server stopped, the terms button ends in an alert
		// titled about, and the screen stays on its button menu, where the version button is still
		// visible.
		Sobre.terms = "";
		servidor.stop();
		sobre.findViewById(R.id.sobre_bt_termos).performClick();
		assertTrue(Anfitriao.espera(() -> mensagem() != null, ESPERA));
		assertEquals(sobre.getString(R.string.about), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(android.view.View.VISIBLE, sobre.findViewById(R.id.sobre_bt_versao).getVisibility());
	}

	@Test
	public void ajudaMostraOEcra() {
		Activity home = classificados();
		// The help screen opens from a menu item of the classifieds Homepage.
		shadowOf(home).clickMenuItem(R.id.bt_help);
		Activity ajuda = Anfitriao.segue(ESPERA);
		assertEquals(Ajuda.class, ajuda.getClass());
		assertEquals("Ajuda", ((TextView) ajuda.findViewById(R.id.ajuda_text_tag)).getText().toString());
	}

	@Test
	public void pushRegistaDispositivoTiposESessao() throws Exception {
		// A fixed ANDROID_ID becomes the key of this device in the server's devices map; the wait
		// lasts until the device is stored and the receiver's static deviceToken equals the stored
		// value.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		Activity ecra = Anfitriao.arranca(servidor.url());
		assertTrue(Anfitriao.espera(() -> servidor.store().devices.containsKey("a1b2c3d4e5f60718")
				&& C2DMRegistrationReceiver.deviceToken.equals(servidor.store().devices.get("a1b2c3d4e5f60718")), ESPERA));
		String dispositivo = servidor.store().devices.get("a1b2c3d4e5f60718");

		// o C2DM entrega o registo como o telefone o faria
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory("com.syromex.vinews")
				.putExtra("registration_id", "APA91-registo-1"));
		// After the broadcast, the registration id is saved to config.xml and two subscriptions
		// without a session exist, keyed device|1| and device|2| as device|type|session.
		assertTrue(Anfitriao.espera(() -> config().contains("<registrationId>APA91-registo-1</registrationId>"), ESPERA));
		// Comparing as a list also checks the order in which the Store's map returns the keys.
		assertEquals(Arrays.asList(dispositivo + "|1|", dispositivo + "|2|"), Arrays.asList(servidor.store().subscriptions.keySet().toArray()));
		assertTrue(config().contains("<deviceToken>" + dispositivo + "</deviceToken>"));

		// depois do login, os tipos que precisam dele
		((MainActivity) ecra).goMenu(MainActivity.A_PESQUISAR);
		Activity home = Anfitriao.segue(ESPERA);
		shadowOf(home).clickMenuItem(R.id.bt_login);
		Login login = (Login) Anfitriao.segue(ESPERA);
		((EditText) login.findViewById(R.id.login_field_email)).setText("ana.silva@example.com");
		((EditText) login.findViewById(R.id.login_field_password)).setText("segredo123");
		login.findViewById(R.id.login_bt_login).performClick();
		MyAds myAds = (MyAds) Anfitriao.segue(ESPERA);
		String sessao = Homepage.userToken;
		// After login, two more subscriptions carry the session token in their key, 4 in all; type
		// 3 holds the registration id as its value.
		assertTrue(Anfitriao.espera(() -> servidor.store().subscriptions.size() == 4, ESPERA));
		assertEquals("APA91-registo-1", servidor.store().subscriptions.get(dispositivo + "|3|" + sessao));
		assertTrue(servidor.store().subscriptions.containsKey(dispositivo + "|4|" + sessao));

		// o logout retira-os
		myAds.findViewById(R.id.myads_bt_logout).performClick();
		// Logout returns to Login and removes only the session subscriptions, leaving the first
		// two.
		assertEquals(Login.class, Anfitriao.segue(ESPERA).getClass());
		assertEquals(Arrays.asList(dispositivo + "|1|", dispositivo + "|2|"), Arrays.asList(servidor.store().subscriptions.keySet().toArray()));
	}

	@Test
	public void mensagemPushAbreLigacaoDestaquesOuPesquisa() {
		// No screen is started in this test, so the configuration is written directly before the
		// broadcasts are sent.
		Anfitriao.escreveConfig(servidor.url());
		NotificationManager notificacoes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// com um link (screenid 1) a notificação abre-o
		Intent abre = recebe("Saldos: veja www.example.org/saldos até domingo", "1", notificacoes);
		assertEquals(Intent.ACTION_VIEW, abre.getAction());
		assertEquals("http://www.example.org/saldos", abre.getDataString());

		// com a app em segundo plano: Main nos destaques (2) ou na pesquisa (5)
		ActivityManager.RunningTaskInfo tarefa = new ActivityManager.RunningTaskInfo();
		// A single running task with the launcher on top makes the app appear to be in the
		// background.
		tarefa.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(tarefa));
		// screenid "2" opens the MAIN action with idMenu N_DESTAQUES in the bundle, and "5" opens
		// it with N_PESQUISAR; both resolve to Main.
		abre = recebe("Novos destaques", "2", notificacoes);
		assertEquals("com.syromex.vinews.MAIN", abre.getAction());
		assertEquals(MainActivity.N_DESTAQUES, abre.getBundleExtra(Intent.EXTRA_INTENT).getInt("idMenu"));
		abre = recebe("Pesquise as notícias", "5", notificacoes);
		assertEquals(MainActivity.N_PESQUISAR, abre.getBundleExtra(Intent.EXTRA_INTENT).getInt("idMenu"));
		assertEquals(Main.class.getName(), app.getPackageManager().resolveActivity(abre, 0).activityInfo.name);

		// com a app à frente, a notificação não navega
		tarefa.topActivity = new ComponentName(app, Highlights.class);
		abre = recebe("Outra notícia", "2", notificacoes);
		assertEquals(null, abre.getAction());
	}

	// ---- ajudas

	private Intent recebe(String mensagem, String ecra, NotificationManager notificacoes) {
		// Sends a C2DM RECEIVE broadcast carrying the message and screenid, then checks
		// notification 0, whose ticker must equal this message, so every call expects the newest
		// notification under id 0; it returns the intent that the notification's PendingIntent
		// would start.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.syromex.vinews")
				.putExtra("message", mensagem).putExtra("screenid", ecra));
		Anfitriao.idle();
		Notification n = shadowOf(notificacoes).getNotification(0);
		assertNotNull(n);
		assertEquals(mensagem, n.tickerText.toString());
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/** Do arranque aos classificados pelo menu lateral: o Homepage. */
	private Activity classificados() {
		// Starts the app, opens the classifieds from the side menu and asserts that the screen
		// reached is Homepage.
		Activity ecra = Anfitriao.arranca(servidor.url());
		((MainActivity) ecra).goMenu(MainActivity.A_PESQUISAR);
		Activity home = Anfitriao.segue(ESPERA);
		assertEquals(Homepage.class, home.getClass());
		return home;
	}

	/** Como Anfitriao.segue, mas devolve o controlador para levar o ecrã a onPause. */
	private static ActivityController<? extends Activity> controla() {
		// Polls until a started intent is recorded, resolves it to its class through the package
		// manager and builds and sets that screen up with Robolectric.
		Application app = RuntimeEnvironment.getApplication();
		Intent[] proximo = new Intent[1];
		assertTrue(Anfitriao.espera(() -> (proximo[0] = shadowOf(app).getNextStartedActivity()) != null, ESPERA));
		try {
			// resolveActivity maps implicit actions to the class name declared in the manifest.
			Class<? extends Activity> classe = Class.forName(app.getPackageManager().resolveActivity(proximo[0], 0).activityInfo.name)
					.asSubclass(Activity.class);
			ActivityController<? extends Activity> controlo = Robolectric.buildActivity(classe, proximo[0]).setup();
			Anfitriao.idle();
			return controlo;
		} catch (ClassNotFoundException e) {
			// A class named in the manifest that cannot be loaded fails the test with the cause
			// attached.
			throw new IllegalStateException(e);
		}
	}

	private static void clicaSim() {
		// Presses the positive button of the latest alert and lets the work it triggers run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Anfitriao.idle();
	}

	private static String mensagem() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null unless an alert is showing and it is not a ProgressDialog; the message is
		// passed through String.valueOf, so a null message comes back as "null".
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? String.valueOf(shadowOf(d).getMessage()) : null;
	}

	private static String config() {
		try {
			// Reads config.xml from the files directory as UTF-8; any failure, a missing file
			// included, gives "", so polls on its content keep waiting instead of throwing.
			return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "config.xml").toPath()),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}
}
