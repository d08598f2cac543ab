/*
 * Runs the ad-posting wizard end to end under Robolectric against a StandInServer that is started
 * before each test and stopped after it. The first test goes through the screens: menu, camera and
 * gallery photos, category list, the field rows, one refused insert, then checks the stored ad.
 * The other two tests create the ad directly with InsertAd, open the activation step, and activate
 * it either with the PIN or by logging in. The helpers act as the host: pedido takes the next
 * started intent, abreFilho and devolve run a child screen for a result, and Galeria serves as the
 * media provider so camera and gallery Uris map to files.
 */
package com.syromex.vinews.anunciar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.syromex.vinews.Anfitriao;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;
import com.syromex.vinews.Anuncios.Anunciar.NewAd_Step6;
import com.syromex.vinews.Anuncios.Anunciar.NewAd_Step6A;
import com.syromex.vinews.Anuncios.Anunciar.NewAd_Step6C;
import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Webservices.GetAds;
import com.syromex.vinews.Anuncios.Webservices.InsertAd;

import standin.StandInServer;
import standin.Store;

/** Posting an ad: the wizard from NewAd_Step1 to InsertAd, then its activation with the PIN the stand-in issued. */
@RunWith(RobolectricTestRunner.class)
public class NovoAnuncioTest {

	/**
	 * A new server per test, so the store starts with only what that test puts in it.
	 */
	private StandInServer servidor;

	@Before
	public void antes() {
		Robolectric.setupContentProvider(Galeria.class, MediaStore.AUTHORITY);
		Galeria.ficheiros.clear();
		// The token is static and survives between tests; the login test relies on it starting
		// empty and checks that it becomes non-empty.
		Homepage.userToken = "";
		servidor = StandInServer.start();
	}

	@After
	public void depois() {
		servidor.stop();
	}

	@Test
	public void publicaUmAnuncioComFotosCamposEContacto() throws Exception {
		Activity home = abreMenu(Anfitriao.arranca(servidor.url()), MainActivity.A_PESQUISAR);
		// The home screen must have loaded its categories before the menu is used again.
		Anfitriao.espera(() -> procura(home.getWindow().getDecorView(), "Veículos") != null, 30000);
		Activity step1 = abreMenu(home, MainActivity.A_ANUNCIAR);
		fotoDaCamara(step1, R.id.new_ad_step1_bt_attach);
		step1.findViewById(R.id.new_ad_step1_bt_next).performClick();
		Activity step2 = Anfitriao.segue(30000);
		ListView lista = (ListView) step2.findViewById(R.id.new_ad_step2_list);
		assertTrue(Anfitriao.mostra(step2), Anfitriao.mostra(step2).contains("Imobiliário"));
		// The first tap on row 0 shows that category's subcategories (the list then contains
		// "Motos"); the second tap on row 0 picks one and opens step 5.
		lista.performItemClick(null, 0, 0);
		Anfitriao.espera(() -> Anfitriao.mostra(step2).contains("Motos"), 10000);
		lista.performItemClick(null, 0, 0);
		Activity step5 = Anfitriao.segue(30000);
		assertTrue(Anfitriao.mostra(step5).contains("Veículos > Carros"));

		// a second photo from the gallery, through EditFotos
		step5.findViewById(R.id.new_ad_step5_layout_photos).performClick();
		// This intent is kept because devolve needs it to deliver EditFotos' result back to step
		// 5.
		Intent pedido = pedido();
		Activity fotos = abreFilho(step5, pedido);
		fotos.findViewById(R.id.new_ad_step1_bt_attach).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_attach_photo_bt_albuns).performClick();
		Intent galeria = pedido();
		assertEquals(Intent.ACTION_GET_CONTENT, galeria.getAction());
		// The gallery answers with a content Uri, and Galeria's query resolves it to the JPEG
		// written by imagem.
		shadowOf(fotos).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(Galeria.guarda(imagem(0x993366))));
		// Two photos: the camera one from step 1 and this gallery one.
		assertEquals(2, ((android.widget.GridView) fotos.findViewById(R.id.new_ad_step1_grid)).getAdapter().getCount());
		fotos.findViewById(R.id.new_ad_step1_bt_next).performClick();
		devolve(step5, pedido, fotos);

		escreve(step5, "Descrição", "Bom estado, revisões feitas");
		// The field keeps at most two decimals, so the final typed 5 is dropped rather than
		// rounded (12500.755 shows as 12500.75, not 12500.76).
		escreve(step5, "Preço", "12500.755");
		assertEquals("12500.75", campo(step5, "Preço").getText().toString());
		escolhe(step5, linha(step5, "Distrito"), "Lisboa");
		escolhe(step5, linha(step5, "Concelho"), "Sintra");
		escolhe(step5, linha(step5, "Marca"), "Renault");
		escolhe(step5, linha(step5, "Modelo"), "Clio");
		escolhe(step5, linha(step5, "Extras"), "GPS", "Ar condicionado");
		// The advertiser-type row is reached by its id instead of by its label.
		escolhe(step5, step5.findViewById(R.id.new_ad_step5_row_type_advertiser), "Particular");
		step5.findViewById(R.id.new_ad_step5_layout_owner).performClick();
		step5.findViewById(R.id.new_ad_step5_layout_concorda).performClick();
		((EditText) step5.findViewById(R.id.new_ad_step5_row_email).findViewById(R.id.row_activar_conta_option_selected))
				.setText("ana.silva@example.com");
		// The ad count is taken before the refused insert so the test can show that no ad was
		// added.
		int anuncios = servidor.store().ads.size();

		// the title, required, was left empty: refused
		step5.findViewById(R.id.new_ad_step5_bt_insert).performClick();
		// An empty required field gives a toast and turns its label red, and nothing reaches the
		// server.
		assertEquals(step5.getString(R.string.vermelhos_obrigatorio), ShadowToast.getTextOfLatestToast());
		assertEquals(android.graphics.Color.RED, ((TextView) linha(step5, "Título").findViewById(R.id.row_activar_conta_text)).getCurrentTextColor());
		assertEquals(anuncios, servidor.store().ads.size());

		escreve(step5, "Título", "Renault Clio 2015");
		step5.findViewById(R.id.new_ad_step5_bt_insert).performClick();
		Activity step6 = Anfitriao.segue(60000);
		assertEquals(NewAd_Step6.class, step6.getClass());
		assertTrue(Anfitriao.mostra(step6).contains("Passo 5 - Activação"));
		// Both earlier wizard screens are finishing once step 6 is open.
		assertTrue(step5.isFinishing() && step1.isFinishing());
		// The app leaves the new ad's public key in the static NewAd_Step6C.adPublicKey, and that
		// key is used to look up what the server stored.
		Store.Ad ad = servidor.store().ad(NewAd_Step6C.adPublicKey);
		assertEquals("ana.silva@example.com", ad.owner);
		assertEquals("11", ad.category);
		// The ad stays at status 0 until it is activated.
		assertEquals(0, ad.status);
		assertEquals("Renault Clio 2015", ad.fields.get("102"));
		assertEquals("12500.75", ad.fields.get("104"));
		assertEquals("32", ad.fields.get("100"));
		assertEquals("112", ad.fields.get("121"));
		assertEquals("11", ad.fields.get("131"));
		assertEquals("2, 1", ad.fields.get("132"));
		assertFalse(ad.fields.containsKey("133"));
		assertEquals(2, ad.photos.size());
		// The server issues a four-character PIN for the new ad.
		assertEquals(4, servidor.store().adPin(ad.key).length());
	}

	@Test
	public void activaComOPinPartilhaEAparecerNaPesquisa() throws Exception {
		Activity step6 = anuncioPorActivar("Moto Honda CBR");
		String chave = NewAd_Step6C.adPublicKey;
		step6.findViewById(R.id.new_ad_step6_bt_activate_pin).performClick();
		assertTrue(Anfitriao.mostra(step6).contains("Activar com PIN\nEntrar\n"));
		Activity step6a = Anfitriao.segue(30000);
		assertEquals(NewAd_Step6A.class, step6a.getClass());

		String pin = servidor.store().adPin(chave);
		// Typing 2222 when the real PIN is 1111, and 1111 otherwise, makes the first attempt wrong
		// for certain.
		pin(step6a, pin.equals("1111") ? "2222" : "1111");
		step6a.findViewById(R.id.new_ad_step6a_bt_activate).performClick();
		assertEquals("PIN errado. Restam 2 tentativas.", mensagem());

		step6a.findViewById(R.id.new_ad_step6a_bt_resend).performClick();
		assertEquals("Um novo PIN para activar o anúncio foi enviado para ana.silva@example.com", mensagem());
		// The PIN is read from the store again after the resend, so the current one is typed.
		pin(step6a, servidor.store().adPin(chave));
		step6a.findViewById(R.id.new_ad_step6a_bt_activate).performClick();
		Activity step6c = Anfitriao.segue(30000);
		assertEquals(NewAd_Step6C.class, step6c.getClass());
		assertTrue(Anfitriao.mostra(step6c).contains("Anúncio publicado"));
		// Activation moves the ad to status 1.
		assertEquals(1, servidor.store().ad(chave).status());

		assertTrue(Anfitriao.mostra(step6c).contains("Enviar para o Twitter"));
		step6c.findViewById(R.id.new_ad_step6c_bt_twitter).performClick();
		// The share request is an implicit action, the app package plus ".TWITTER"; its
		// EXTRA_INTENT bundle holds a message that starts with the title and the server's /s/
		// link.
		Intent twitter = pedido();
		assertEquals(step6c.getString(R.string.str_package) + ".TWITTER", twitter.getAction());
		assertTrue(twitter.getBundleExtra(Intent.EXTRA_INTENT).getString("message").startsWith("Moto Honda CBR - " + servidor.url() + "/s/"));

		// A search in region "1" for "Honda" must return exactly the one new ad, so the list holds
		// a single "key title" entry.
		GetAds getAds = new GetAds(step6c);
		getAds.setApplicationKey(step6c.getString(R.string.ws_applicationKey));
		getAds.setLocalizacao("1");
		getAds.setSearchExpression("Honda");
		List<String> encontrados = new ArrayList<String>();
		for (Anuncio a : getAds.execute())
			encontrados.add(a.getAdPubKey() + " " + a.getShortTitle());
		assertEquals("[" + chave + " Moto Honda CBR]", encontrados.toString());
	}

	@Test
	public void entrarNaContaNoPasso6BPublicaOAnuncio() throws Exception {
		Activity step6 = anuncioPorActivar("Scooter Vespa");
		String chave = NewAd_Step6C.adPublicKey;
		step6.findViewById(R.id.new_ad_step6_bt_login).performClick();
		Activity step6b = Anfitriao.segue(30000);
		// Step 6B shows the e-mail that came in step 6's bundle.
		assertEquals("ana.silva@example.com", ((TextView) step6b.findViewById(R.id.new_ad_step6b_field_email)).getText().toString());
		((EditText) step6b.findViewById(R.id.new_ad_step6b_field_password)).setText("errada");
		step6b.findViewById(R.id.new_ad_step6b_bt_login).performClick();
		// A wrong password leaves the ad at status 0.
		assertEquals(step6b.getString(R.string.error_code_18), mensagem()); // the stand-in's code for a wrong password
		assertEquals(0, servidor.store().ad(chave).status());

		((EditText) step6b.findViewById(R.id.new_ad_step6b_field_password)).setText("segredo123");
		step6b.findViewById(R.id.new_ad_step6b_bt_login).performClick();
		Activity step6c = Anfitriao.segue(30000);
		assertEquals(NewAd_Step6C.class, step6c.getClass());
		assertTrue(Homepage.userToken.length() > 0);
		// NewAd_Step6C plays the ad with the owner's session
		assertTrue(Anfitriao.espera(() -> servidor.store().ad(chave).status() == 1, 30000));
	}

	// ---- the app's ways in

	/** InsertAd as NewAd_Step5 sends it for an e-mail already registered, then the step it opens. */
	private Activity anuncioPorActivar(String titulo) throws Exception {
		// No MainActivity was started, so the app config is pointed at the server here.
		Anfitriao.escreveConfig(servidor.url());
		// A bare Activity serves only as the Context for InsertAd.
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();
		InsertAd insertAd = new InsertAd(app);
		insertAd.setApplicationKey(app.getString(R.string.ws_applicationKey));
		insertAd.setTypeOfActivation(app.getString(R.string.ws_type_of_activation));
		insertAd.setEmail("ana.silva@example.com");
		// An empty AdPublicKey asks for a new ad; field 102 carries the title, the same field the
		// first test reads it from.
		insertAd.setAd(new JSONObject().put("AdPublicKey", "").put("IdRegion", "1").put("IdCategory", "12").put("IsTrade", "false")
				.put("CategoryFields", new org.json.JSONArray().put(new JSONObject().put("IdField", "102").put("ValueField", titulo))
						.put(new JSONObject().put("IdField", "120").put("ValueField", "13"))));
		assertTrue(insertAd.execute());
		// Set the way the wizard would, because step 6C and the test both read the key from this
		// static.
		NewAd_Step6C.adPublicKey = insertAd.getAdPublicKey();
		Bundle b = new Bundle();
		b.putString("email", "ana.silva@example.com");
		// Step 6 is opened through its action name, with the e-mail passed in a bundle under
		// EXTRA_INTENT.
		return Anfitriao.abre(new Intent(app.getString(R.string.str_package) + ".NEWADSTEP6").putExtra(Intent.EXTRA_INTENT, b));
	}

	/** A choice in the level menu, and the screen it opens. */
	private static Activity abreMenu(Activity ecra, int id) {
		ExpandableListView l = (ExpandableListView) ecra.findViewById(R.id.level_menu_list);
		int[] sitio = new int[2];
		// Polls for up to 10 s for a child whose map has "id" equal to id; its group and child
		// indexes go into sitio because a lambda cannot assign locals.
		Anfitriao.espera(() -> {
			try {
				for (int g = 0; g < l.getExpandableListAdapter().getGroupCount(); g++)
					for (int c = 0; c < l.getExpandableListAdapter().getChildrenCount(g); c++)
						if (((java.util.Map<?, ?>) l.getExpandableListAdapter().getChild(g, c)).get("id").equals(id)) {
							sitio[0] = g;
							sitio[1] = c;
							return true;
						}
			} catch (RuntimeException e) {
				// the menu is still being built
			}
			return false;
		}, 10000);
		ecra.findViewById(R.id.bt_level_menu).performClick();
		// The group must be expanded for the child to have a flat list position to click.
		l.expandGroup(sitio[0]);
		l.performItemClick(null, l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(sitio[0], sitio[1])), 0);
		return Anfitriao.segue(30000);
	}

	private static Intent pedido() {
		// getNextStartedActivity removes the intent it returns, so each call yields the next
		// started screen in order; the array lets the lambda pass it out.
		Intent[] i = new Intent[1];
		Anfitriao.espera(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 30000);
		assertNotNull("no screen started", i[0]);
		return i[0];
	}

	/** The host pauses the caller and opens the screen it started for a result. */
	private static Activity abreFilho(Activity pai, Intent pedido) {
		((Instrumentation) ReflectionHelpers.getField(pai, "mInstrumentation")).callActivityOnPause(pai);
		// A copy is opened so the original stays intact for receiveResult.
		return Anfitriao.abre(new Intent(pedido));
	}

	/** The host hands the finished screen's result to its caller and resumes it. */
	private static void devolve(Activity pai, Intent pedido, Activity filho) {
		assertTrue(filho.isFinishing());
		// The child's own result code and intent are delivered, then the caller is resumed and the
		// looper idled so onActivityResult's effects are visible.
		shadowOf(pai).receiveResult(pedido, shadowOf(filho).getResultCode(), shadowOf(filho).getResultIntent());
		((Instrumentation) ReflectionHelpers.getField(pai, "mInstrumentation")).callActivityOnResume(pai);
		Anfitriao.idle();
	}

	/** The phone's media provider: scans a file to a content Uri and answers its DATA column (camera and gallery). */
	public static class Galeria extends ContentProvider {
		/**
		 * Uri number n maps to list index n-1: the first guarda returns .../media/1, and ficheiro
		 * reads index 0 for it.
		 */
		static final List<String> ficheiros = new ArrayList<String>();

		static Uri guarda(String caminho) {
			ficheiros.add(caminho);
			return Uri.parse("content://media/external/images/media/" + ficheiros.size());
		}

		static String ficheiro(Uri uri) {
			return ficheiros.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			// The path given as arg is registered, and its new Uri is returned under EXTRA_STREAM.
			b.putParcelable(Intent.EXTRA_STREAM, guarda(arg));
			return b;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Projection, selection and order are ignored; the cursor has a single row holding the
			// file path in the DATA column.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			c.addRow(new Object[] { ficheiro(uri) });
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private static String imagem(int cor) throws Exception {
		// The file name comes from the colour, so 0x993366 gives galeria10040166.jpg in the cache
		// dir.
		return imagem(new File(RuntimeEnvironment.getApplication().getCacheDir(), "galeria" + cor + ".jpg").getPath(), cor);
	}

	private static String imagem(String caminho, int cor) throws Exception {
		BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 640; x++)
			for (int y = 0; y < 480; y++)
				img.setRGB(x, y, cor + x * y);
		File f = new File(caminho);
		// The parent folder is created first because ImageIO.write needs it to exist.
		f.getParentFile().mkdirs();
		ImageIO.write(img, "jpg", f);
		return caminho;
	}

	/** Attach, camera: the camera app writes its picture where EXTRA_OUTPUT says and answers RESULT_OK. */
	private static void fotoDaCamara(Activity ecra, int idAnexar) throws Exception {
		ecra.findViewById(idAnexar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_attach_photo_bt_camara).performClick();
		Intent camara = pedido();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
		// The camera request carries an EXTRA_OUTPUT Uri from Galeria; the JPEG is written at that
		// Uri's path before RESULT_OK is returned with no data, so the screen finds the picture
		// only at that location.
		imagem(Galeria.ficheiro((Uri) camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 0x336699);
		shadowOf(ecra).receiveResult(camara, Activity.RESULT_OK, null);
		Anfitriao.idle();
	}

	// ---- NewAd_Step5's rows

	private static View procura(View v, String texto) {
		// Depth-first search returning the first view whose text matches exactly; EditTexts are
		// skipped so a typed value cannot be mistaken for a label.
		if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().equals(texto))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = procura(((ViewGroup) v).getChildAt(i), texto);
			if (r != null)
				return r;
		}
		return null;
	}

	private static View linha(Activity ecra, String nome) {
		View v = procura(ecra.getWindow().getDecorView(), nome);
		// Climbs from the label to the ancestor that is a direct child of the "outros" or location
		// container, which is the whole row; a label that is not found throws.
		while (((View) v.getParent()).getId() != R.id.new_ad_step5_layout_outros && ((View) v.getParent()).getId() != R.id.new_ad_step5_layout_location)
			v = (View) v.getParent();
		return v;
	}

	private static EditText campo(Activity ecra, String nome) {
		return (EditText) linha(ecra, nome).findViewById(R.id.row_activar_conta_option_selected);
	}

	/** Taps the field and types, one key at a time. */
	private static void escreve(Activity ecra, String nome, String texto) {
		EditText e = campo(ecra, nome);
		// The field gets focus and the looper is idled before typing; characters are appended one
		// at a time so per-key text listeners run on each one, as with the price limit above.
		e.requestFocus();
		Anfitriao.idle();
		for (char c : texto.toCharArray())
			e.getText().append(c);
	}

	/** Taps a list row, ticks the labels in Detalhes_Lista / Detalhes_MultiLista, Done. */
	private static void escolhe(Activity step5, View row, String... labels) {
		row.performClick();
		Intent pedido = pedido();
		Activity lista = abreFilho(step5, pedido);
		ListView l = (ListView) lista.findViewById(R.id.filtrar_multiselection_lista);
		// For each label in order, every adapter row is built and any row containing it is
		// clicked, so the row's summary must equal the labels joined by ", " in the given order.
		for (String label : labels)
			for (int i = 0; i < l.getAdapter().getCount(); i++) {
				View item = l.getAdapter().getView(i, null, l);
				if (procura(item, label) != null)
					l.performItemClick(item, i, i);
			}
		lista.findViewById(R.id.filtrar_multiselection_bt_done).performClick();
		devolve(step5, pedido, lista);
		assertEquals(String.join(", ", labels), ((TextView) row.findViewById(R.id.row_filtro_option_selected)).getText().toString());
	}

	private static void pin(Activity a, String pin) {
		// Four PIN boxes get one character each, so the PIN must have at least four characters.
		int[] ids = { R.id.new_ad_step6a_pin1, R.id.new_ad_step6a_pin2, R.id.new_ad_step6a_pin3, R.id.new_ad_step6a_pin4 };
		for (int i = 0; i < 4; i++)
			((EditText) a.findViewById(ids[i])).setText(pin.substring(i, i + 1));
	}

	/** The message of the next alert the screen shows (after its progress dialog). */
	private static String mensagem() {
		AlertDialog[] d = new AlertDialog[1];
		// ProgressDialog is a subclass of AlertDialog, so progress dialogs are skipped and only a
		// showing, plain alert is accepted; it is dismissed before its message is returned.
		assertTrue(Anfitriao.espera(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0].isShowing() && !(d[0] instanceof ProgressDialog), 30000));
		d[0].dismiss();
		return shadowOf(d[0]).getMessage().toString();
	}
}
