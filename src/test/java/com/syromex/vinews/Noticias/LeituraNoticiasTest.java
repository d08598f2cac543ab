/*
 * Robolectric tests of the news side: highlights in list, mosaic and photo views, latest news, an
 * article's pages, text size, favourites, picture and video, link options, sharing, front pages,
 * and the menus. A server is started before each test and stopped after it. destaques() starts the
 * app at the server's URL, expects Highlights, and waits for its update check to end. Some tests
 * change the news JSON inside the server's Store through reflection and raise its "Version", then
 * start again to see the app show the change. Touches are built from MotionEvents, and private
 * fields of NewsDetails and TouchActivity are read through reflection.
 */
package com.syromex.vinews.Noticias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.buuuk.android.ui.touch.TouchActivity;
import com.syromex.vinews.Anfitriao;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Pesquisar.Twitter;
import com.syromex.vinews.Noticias.Highlights.Frontpage;
import com.syromex.vinews.Noticias.Highlights.FullPictureView;
import com.syromex.vinews.Noticias.Highlights.Highlights;
import com.syromex.vinews.Noticias.Highlights.NewsDetails;
import com.syromex.vinews.Noticias.Latest.Latest;
import com.syromex.vinews.Noticias.Objects.DataBaseHandler;

import standin.StandInServer;
import standin.Store;

/** Reading the news: highlights, latest, an article, its picture, sharing, front pages and the menus. */
@RunWith(RobolectricTestRunner.class)
public class LeituraNoticiasTest {

	private StandInServer servidor;

	@Before
	public void liga() {
		// o telefone tem o cartão de memória montado (MainActivity.path, onde as imagens ficam)
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		servidor = StandInServer.start();
	}

	@After
	public void desliga() {
		servidor.stop();
	}

	@Test
	public void destaquesEmListaMosaicoEFotos() {
		Activity ecra = destaques();
		String mostrado = Anfitriao.mostra(ecra);
		// The screen's text begins with the bar, the menus and the section tabs in order: Nacional
		// before Desporto.
		assertTrue(mostrado, mostrado.startsWith("vinews\nMenu\nDestaques\nVista\nCapas\nNacional\nDesporto\n"));
		for (String titulo : new String[] {"Metro de Lisboa", "Chuva forte", "Escolas vão ter", "Selecção apurada", "Maratona de Lisboa", "Surfista portuguesa"})
			assertTrue(titulo, mostrado.contains(titulo));
		// o separador de secções
		ViewPager pager = (ViewPager) ecra.findViewById(R.id.highlights_myfivepanelpager);
		// On the first section the left arrow is hidden; one step right reaches item 1 and hides
		// the right arrow, so there are two section pages.
		assertEquals(View.INVISIBLE, ecra.findViewById(R.id.highlights_scroll_left).getVisibility());
		ecra.findViewById(R.id.highlights_scroll_right).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.INVISIBLE, ecra.findViewById(R.id.highlights_scroll_right).getVisibility());
		// mosaico: um grupo por secção; o segundo quadrado abre a segunda notícia
		vista(ecra, R.id.highlights_bt_vista_mosaic_view);
		ExpandableListView mosaicos = (ExpandableListView) ecra.findViewById(R.id.highlights_mosaic_view_lista);
		assertEquals(2, mosaicos.getExpandableListAdapter().getGroupCount());
		mosaicos.findViewById(R.id.mosaic_row_mosaic2).performClick();
		// The started intent carries, under EXTRA_INTENT, a bundle with position 1, and the static
		// NewsDetails.noticias already holds the articles in order.
		Intent noticia = espera(ecra);
		assertEquals("com.syromex.vinews.NEWSDETAILS", noticia.getAction());
		assertEquals(1, noticia.getBundleExtra(Intent.EXTRA_INTENT).getInt("position"));
		assertEquals("Chuva forte esperada no Norte até quinta-feira", NewsDetails.noticias.get(1).getTitle());
		// fotos: contador, data, secção e título; anterior/seguinte
		vista(ecra, R.id.highlights_bt_vista_photos_view);
		// Six articles across both sections, three from each.
		assertEquals("1/6", texto(ecra, R.id.highlights_photos_view_field_counter));
		assertEquals("Metro de Lisboa prolonga horário aos fins-de-semana", texto(ecra, R.id.highlights_photos_view_field_titulo));
		assertEquals("Nacional", texto(ecra, R.id.highlights_photos_view_field_section));
		assertTrue(texto(ecra, R.id.highlights_photos_view_field_date).matches("\\d\\d/\\d\\d \\d\\d:\\d\\d"));
		// Previous on the first photo keeps 1/6, with no wrap to the end.
		ecra.findViewById(R.id.highlights_photos_view_bt_prev).performClick();
		assertEquals("1/6", texto(ecra, R.id.highlights_photos_view_field_counter));
		for (int i = 0; i < 3; i++)
			ecra.findViewById(R.id.highlights_photos_view_bt_next).performClick();
		Anfitriao.idle();
		// Three nexts from 1/6 reach 4/6, the first Desporto article.
		assertEquals("4/6", texto(ecra, R.id.highlights_photos_view_field_counter));
		assertEquals("Desporto", texto(ecra, R.id.highlights_photos_view_field_section));
		assertEquals("Selecção apurada para o Europeu", texto(ecra, R.id.highlights_photos_view_field_titulo));
	}

	@Test
	public void destaquesMostramAsNovidadesDoServidorAoVoltarAVerificar() throws Exception {
		destaques();
		JSONObject noticias = noticias();
		JSONObject nacional = noticias.getJSONArray("Modules").getJSONObject(0).getJSONArray("Sections").getJSONObject(0);
		// The first Nacional article is copied through its text, so changing Id and Title leaves
		// the original untouched; the copy goes first, then the rest.
		JSONArray artigos = new JSONArray().put(new JSONObject(nacional.getJSONArray("Articles").getJSONObject(0).toString()).put("Id", "N104").put("Title", "Ponte 25 de Abril fecha para obras"));
		for (int i = 0; i < nacional.getJSONArray("Articles").length(); i++)
			artigos.put(nacional.getJSONArray("Articles").get(i));
		nacional.put("Articles", artigos);
		// A new Version makes the next start fetch the changed news.
		noticias.put("Version", "2");
		Activity ecra = destaques();
		assertEquals(View.GONE, ecra.findViewById(R.id.highlights_layout_checking_updates).getVisibility());
		assertTrue(Anfitriao.mostra(ecra).contains("Ponte 25 de Abril fecha para obras"));
	}

	@Test
	public void ultimasPeloMenuESemNoticiasQuandoASeccaoEstaVazia() throws Exception {
		// Level menu group 0, child 1 opens Latest.
		Activity ultimas = menuNivel(destaques(), 0, 1);
		assertEquals(Latest.class, ultimas.getClass());
		String mostrado = Anfitriao.mostra(ultimas);
		assertTrue(mostrado, mostrado.startsWith("vinews\nMenu\nÚltimas\n"));
		assertTrue(mostrado, mostrado.contains("Greve dos comboios") && mostrado.contains("Bolsa de Lisboa abre em alta") && mostrado.contains("Incêndio em Sintra"));
		// o servidor esvazia a secção "Última hora"
		JSONObject noticias = noticias();
		// Modules[1] holds the "Última hora" section; its articles become an empty array and the
		// version goes to 3.
		noticias.getJSONArray("Modules").getJSONObject(1).getJSONArray("Sections").getJSONObject(0).put("Articles", new JSONArray());
		noticias.put("Version", "3");
		ultimas = menuNivel(destaques(), 0, 1);
		// A condition that never holds, so the call runs out its whole limit of 1000 before the
		// checks.
		Anfitriao.espera(() -> false, 1000);
		assertEquals(View.VISIBLE, ultimas.findViewById(R.id.highlights_layout_no_results).getVisibility());
		assertEquals("Sem notícias recentes", texto(ultimas, R.id.highlights_no_results_field1));
		assertEquals("Volte a tentar mais tarde.", texto(ultimas, R.id.highlights_no_results_field2));
		// With no news, the front pages button is also gone.
		assertEquals(View.GONE, ultimas.findViewById(R.id.highlights_bt_frontpage).getVisibility());
	}

	@Test
	public void artigoDeslizaMudaOTextoGuardaFavoritoEAbreAFoto() throws Exception {
		Activity destaques = destaques();
		Activity artigo = artigo(destaques);
		String mostrado = Anfitriao.mostra(artigo);
		for (String parte : new String[] {"vinews\nMenu\nNacional\n2/3\nOpções\n", "\nTempo\nChuva forte esperada no Norte até quinta-feira\nAviso amarelo em seis distritos\n", " - João Matos\nRibeira do Porto num dia de chuva\nFoto: Arquivo\nO IPMA prevê",
				"Previsão para a semana\n", "A Protecção Civil pede cuidado"})
			assertTrue(mostrado, mostrado.contains(parte));
		ViewPager paginas = (ViewPager) artigo.findViewById(R.id.noticia_myfivepanelpager);
		// Pager children are not in item order, so the page is found by its text.
		View pagina = pagina(paginas, "Chuva forte");
		// o vídeo
		pagina.findViewById(R.id.noticia_youtube_layout_cell).performClick();
		// The video cell starts an activity whose data ends with the article's video path on the
		// server.
		assertTrue(shadowOf(artigo).getNextStartedActivity().getDataString().endsWith("/news/videos/video_n102.mp4"));
		// deslizar
		paginas.setCurrentItem(2, false);
		assertEquals("3/3", texto(artigo, R.id.noticia_field_current_news));
		// o artigo seguinte não tem vídeo e não fica com o do anterior
		assertEquals(View.GONE, pagina(paginas, "Escolas vão ter").findViewById(R.id.noticia_youtube_layout_cell).getVisibility());
		paginas.setCurrentItem(0, false);
		assertEquals("1/3", texto(artigo, R.id.noticia_field_current_news));
		paginas.setCurrentItem(1, false);
		// tamanho do texto: maior, menor, e o botão deixa de responder no limite
		TextView corpo = (TextView) pagina.findViewById(R.id.noticia_field_encoded);
		assertEquals("A Protecção Civil pede cuidado nas estradas junto à costa.", corpo.getText().toString());
		float tamanho = corpo.getTextSize();
		// The decrease button is disabled through isClickable rather than hidden.
		artigo.findViewById(R.id.noticia_bt_increase).performClick();
		assertTrue(corpo.getTextSize() > tamanho);
		for (int i = 0; i < 4; i++)
			artigo.findViewById(R.id.noticia_bt_decrease).performClick();
		assertTrue(corpo.getTextSize() < tamanho);
		assertFalse(artigo.findViewById(R.id.noticia_bt_decrease).isClickable());
		// favorito: marca, desmarca, marca; guardado ao sair
		for (int i = 0; i < 3; i++)
			artigo.findViewById(R.id.noticia_bt_favorite).performClick();
		// Favourites are written when the screen pauses, so the wait follows onPause; three clicks
		// leave the article marked, and one row, N102.
		new Instrumentation().callActivityOnPause(artigo);
		assertTrue(Anfitriao.espera(() -> favoritos(artigo).contains("N102"), 10000));
		assertEquals(1, favoritos(artigo).size());
		// a primeira notícia abre com o contador e a estrela; marcada, ao voltar a abri-la está marcada
		Activity primeira = noticia(destaques, 0);
		assertEquals("1/3", texto(primeira, R.id.noticia_field_current_news));
		assertFalse(estrela(primeira));
		primeira.findViewById(R.id.noticia_bt_favorite).performClick();
		new Instrumentation().callActivityOnPause(primeira);
		assertTrue(Anfitriao.espera(() -> favoritos(primeira).contains("N101"), 10000));
		Activity outraVez = noticia(destaques, 0);
		assertEquals("1/3", texto(outraVez, R.id.noticia_field_current_news));
		assertTrue(estrela(outraVez));
		// a imagem abre a FullPictureView, que grava e envia a foto
		File foto = new File(MainActivity.path + "/noticias/N102.jpg");
		assertTrue(Anfitriao.espera(() -> foto.length() > 0 && pagina.findViewById(R.id.noticia_image).getVisibility() == View.VISIBLE, 15000));
		toca(artigo, pagina.findViewById(R.id.noticia_image));
		Activity ecraFoto = Anfitriao.segue(5000);
		assertEquals(FullPictureView.class, ecraFoto.getClass());
		assertTrue(Anfitriao.mostra(ecraFoto).startsWith("vinews\nNacional\n"));
		ecraFoto.findViewById(R.id.full_picture_view_bt_options).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_full_pic_view_options_bt_save_to_album).performClick();
		assertEquals("Imagem guardada.", ShadowToast.getTextOfLatestToast());
		// Save to album writes into a folder named after app_short_name on external storage.
		assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), ecraFoto.getString(R.string.app_short_name) + "/N102.jpg").length() > 0);
		ecraFoto.findViewById(R.id.full_picture_view_bt_options).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_full_pic_view_options_bt_send).performClick();
		// Send goes through a chooser; the real intent is in EXTRA_INTENT, typed image/jpg, with
		// the saved file as its stream.
		Intent envio = shadowOf(ecraFoto).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpg", envio.getType());
		assertTrue(envio.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/noticias/N102.jpg"));
	}

	@Test
	public void maisOpcoesAbremNoBrowserECopiamOEndereco() {
		Activity artigo = artigo(destaques());
		// The article link is built from the server's own URL.
		String endereco = servidor.url() + "/news/articles/N102";
		artigo.findViewById(R.id.noticia_bt_options).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_more_options_bt_browser).performClick();
		Intent browser = shadowOf(artigo).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(endereco, browser.getDataString());
		artigo.findViewById(R.id.noticia_bt_options).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_more_options_bt_copy).performClick();
		ClipboardManager copia = (ClipboardManager) artigo.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(endereco, copia.getPrimaryClip().getItemAt(0).getText().toString());
		// Copying also closes the options dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void partilhaPorEmailSmsTwitterEFacebook() {
		Activity artigo = artigo(destaques());
		String endereco = servidor.url() + "/news/articles/N102";
		partilha(artigo, R.id.dialog_share_bt_email);
		Intent escolha = shadowOf(artigo).getNextStartedActivity();
		// Email goes through a chooser; the ACTION_SEND intent is inside it under EXTRA_INTENT.
		Intent email = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("Chuva forte esperada no Norte até quinta-feira", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Recomendo esta notícia:\n" + endereco + "\n\nEnviado pela aplicação vinews para Android.",
				email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
		partilha(artigo, R.id.dialog_share_bt_sms);
		Intent sms = shadowOf(artigo).getNextStartedActivity();
		assertEquals("sms:", sms.getDataString());
		// The SMS intent has data "sms:" and carries the text in the sms_body extra.
		assertEquals("Recomendo esta notícia: " + endereco + " (enviado pela aplicação vinews para Android)", sms.getStringExtra("sms_body"));
		// Twitter: o ecrã recebe título e link curto; twitter.com não responde e volta com erro
		partilha(artigo, R.id.dialog_share_bt_twitter);
		Activity twitter = Anfitriao.segue(5000);
		assertEquals(Twitter.class, twitter.getClass());
		String mensagem = twitter.getIntent().getBundleExtra(Intent.EXTRA_INTENT).getString("message");
		// The message is the title, " - ", and a short link under the server's /s/ path.
		assertTrue(mensagem, mensagem.startsWith("Chuva forte esperada no Norte até quinta-feira - " + servidor.url() + "/s/"));
		// The server's links map holds the full article address, so the short link was made there.
		assertTrue(servidor.store().links.containsValue(endereco));
		assertTrue(twitter.isFinishing());
		// a caixa do Twitter cabe no ecrã, ao alto
		ViewGroup.LayoutParams caixa = ((ViewGroup) twitter.findViewById(android.R.id.content)).getChildAt(1).getLayoutParams();
		assertTrue(caixa.width + "x" + caixa.height, caixa.width <= twitter.getResources().getDisplayMetrics().widthPixels
				&& caixa.height <= twitter.getResources().getDisplayMetrics().heightPixels && caixa.width < caixa.height);
		// Resuming the article makes it show the Twitter error alert once the Twitter screen has
		// finished.
		new Instrumentation().callActivityOnResume(artigo);
		assertEquals("Não foi possível publicar no Twitter.", mensagemAlerta());
		// Facebook: a sessão não abre
		partilha(artigo, R.id.dialog_share_bt_facebook);
		assertEquals("Não foi possível publicar no Facebook.", mensagemAlerta());
		// sem rede, o Twitter nem abre
		shadowOf((android.net.ConnectivityManager) artigo.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		partilha(artigo, R.id.dialog_share_bt_twitter);
		assertEquals(artigo.getString(R.string.twitter_error_net), mensagemAlerta());
		assertEquals(null, shadowOf(artigo).getNextStartedActivity());
	}

	@Test
	public void capasDeslizamEAmpliam() {
		Activity ecra = destaques();
		ecra.findViewById(R.id.highlights_bt_frontpage).performClick();
		Frontpage capas = (Frontpage) Anfitriao.segue(5000);
		// Window focus is given by hand before the checks.
		capas.onWindowFocusChanged(true);
		assertTrue(Anfitriao.mostra(capas).startsWith("vinews\nCapas\n"));
		String hoje = texto(capas, R.id.frontpage_field_data);
		assertTrue(hoje, hoje.matches("\\d\\d/\\d\\d/\\d{4}"));
		assertTrue(Anfitriao.espera(() -> new File(MainActivity.path + "/noticias/capas/capa1.jpg").length() > 0, 15000));
		// A swipe from x 300 to 20 shows a different date; the swipe back returns to today's.
		desliza(capas, 300, 20);
		String ontem = texto(capas, R.id.frontpage_field_data);
		assertNotEquals(hoje, ontem);
		desliza(capas, 20, 300);
		assertEquals(hoje, texto(capas, R.id.frontpage_field_data));
		// toque duplo: tamanho real, e de novo a imagem inteira
		float inteira = capas.getMinZoomScale();
		tocaDuasVezes(capas);
		assertEquals(1f, escala(capas), 0.001f);
		tocaDuasVezes(capas);
		assertEquals(inteira, escala(capas), 0.001f);
	}

	@Test
	public void menusPassamEntreOsEcransEAosClassificados() {
		Activity ecra = destaques();
		int[] botoes = {R.id.bt_news_latest, R.id.bt_news_favorites, R.id.bt_news_search, R.id.bt_news_highlights};
		String[] accoes = {".LATEST", ".FAVORITESNEWS", ".SEARCH", ".HIGHLIGHTS"};
		for (int i = 0; i < botoes.length; i++) {
			// Each options item starts an activity whose action is the package name plus the
			// matching suffix.
			ecra.onOptionsItemSelected(new RoboMenuItem(botoes[i]));
			assertEquals("com.syromex.vinews" + accoes[i], shadowOf(ecra).getNextStartedActivity().getAction());
		}
		// menu de nível: classificados, e de volta às notícias
		Activity classificados = menuNivel(ecra, 1, 0);
		assertTrue(classificados instanceof Homepage);
		classificados.findViewById(R.id.bt_level_menu).performClick();
		ExpandableListView menu = (ExpandableListView) classificados.findViewById(R.id.level_menu_list);
		menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		Activity noticias = Anfitriao.segue(5000);
		assertEquals(MainNoticias.class, noticias.getClass());
		Activity volta = Anfitriao.segue(10000);
		assertEquals(Highlights.class, volta.getClass());
		assertTrue(Anfitriao.mostra(volta).contains("Chuva forte esperada no Norte até quinta-feira"));
	}

	/****************************** helpers ******************************/

	private Activity destaques() {
		Activity ecra = Anfitriao.arranca(servidor.url());
		assertEquals(Highlights.class, ecra.getClass());
		// The update check ends when its layout is GONE; the result is asserted so a timeout fails
		// here.
		assertTrue(Anfitriao.espera(() -> ecra.findViewById(R.id.highlights_layout_checking_updates).getVisibility() == View.GONE, 30000));
		return ecra;
	}

	/** Abre a segunda notícia de "Nacional" a partir da lista */
	private Activity artigo(Activity ecra) {
		return noticia(ecra, 1);
	}

	/** Abre a notícia de "Nacional" na posição dada, a partir da lista */
	private Activity noticia(Activity ecra, int posicao) {
		ViewPager pager = (ViewPager) ecra.findViewById(R.id.highlights_myfivepanelpager);
		ListView lista = (ListView) pagina(pager, "Metro de Lisboa").findViewById(R.id.noticias_list_view_list);
		// The list on the page showing "Metro de Lisboa" is Nacional's; its child view at the
		// position is passed along with position and id.
		lista.performItemClick(lista.getChildAt(posicao), posicao, posicao);
		Activity artigo = Anfitriao.segue(5000);
		assertEquals(NewsDetails.class, artigo.getClass());
		return artigo;
	}

	private static Activity menuNivel(Activity ecra, int grupo, int item) {
		ecra.findViewById(R.id.bt_level_menu).performClick();
		ExpandableListView menu = (ExpandableListView) ecra.findViewById(R.id.level_menu_list);
		// Group and child are turned into a packed position and then into the flat position that
		// performItemClick expects.
		menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(grupo, item)), 0);
		return Anfitriao.segue(5000);
	}

	private static void vista(Activity ecra, int botao) {
		ecra.findViewById(R.id.highlights_bt_vista).performClick();
		ecra.findViewById(botao).performClick();
		Anfitriao.idle();
	}

	private static void partilha(Activity artigo, int botao) {
		artigo.findViewById(R.id.noticia_bt_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(botao).performClick();
		Anfitriao.idle();
	}

	private static String mensagemAlerta() {
		AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alerta.isShowing());
		return shadowOf(alerta).getMessage().toString();
	}

	private static Intent espera(Activity ecra) {
		Intent[] seguinte = new Intent[1];
		// A one-element array lets the lambda keep the intent; getNextStartedActivity removes it
		// from the queue.
		Anfitriao.espera(() -> (seguinte[0] = shadowOf(ecra).getNextStartedActivity()) != null, 5000);
		return seguinte[0];
	}

	private static String texto(Activity ecra, int id) {
		return ((TextView) ecra.findViewById(id)).getText().toString();
	}

	/** A página do ViewPager que mostra o texto */
	private static View pagina(ViewPager pager, String texto) {
		for (int i = 0; i < pager.getChildCount(); i++)
			if (textos(pager.getChildAt(i)).contains(texto))
				return pager.getChildAt(i);
		// Fails the test when no page shows the text.
		throw new AssertionError("sem página com " + texto);
	}

	private static String textos(View v) {
		// Text of every TextView, depth-first, one per line.
		StringBuilder t = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				t.append(textos(((ViewGroup) v).getChildAt(i)));
		return t.toString();
	}

	private static ArrayList<String> favoritos(Context contexto) {
		ArrayList<String> ids = new ArrayList<String>();
		DataBaseHandler base = new DataBaseHandler(contexto);
		base.openDataBase();
		// Reads the favourites table through the app's own DataBaseHandler, closing the cursor and
		// the database afterwards.
		Cursor c = base.getData("SELECT id_noticia FROM favoritos", null);
		while (c.moveToNext())
			ids.add(c.getString(0));
		c.close();
		base.close();
		return ids;
	}

	/** Se o botão dos favoritos da notícia mostra a estrela marcada */
	private static boolean estrela(Activity artigo) throws Exception {
		Field marcada = NewsDetails.class.getDeclaredField("ic_favorito_on");
		marcada.setAccessible(true);
		Drawable icone = ((ImageButton) artigo.findViewById(R.id.noticia_bt_favorite)).getDrawable();
		// A star counts as marked only if the button shows the very Bitmap held in the screen's
		// private ic_favorito_on field.
		return icone instanceof BitmapDrawable && ((BitmapDrawable) icone).getBitmap() == marcada.get(artigo);
	}

	private JSONObject noticias() throws Exception {
		Field campo = Store.class.getDeclaredField("news");
		campo.setAccessible(true);
		// The private news field of Store is returned as that same object, so changes made to it
		// are what the server sends on later requests.
		return (JSONObject) campo.get(servidor.store());
	}

	/** Um toque no centro da vista, como o dedo o dá: desce, sobe e passa o tempo do toque duplo */
	private static void toca(Activity ecra, View vista) {
		int[] xy = new int[2];
		vista.getLocationInWindow(xy);
		// Centre in window coordinates: a 320x200 view at (0, 100) gives (160, 200).
		float x = xy[0] + vista.getWidth() / 2f, y = xy[1] + vista.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		ecra.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		ecra.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// 500 ms pass on the main looper, so a single tap is handled once the wait for a second
		// tap is over.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
	}

	private static void desliza(Activity ecra, float de, float para) {
		long t = SystemClock.uptimeMillis();
		// Down, one move at the midpoint, then up, 10 ms apart at y 200; 300 to 20 moves through x
		// 160.
		ecra.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, de, 200, 0));
		ecra.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (de + para) / 2, 200, 0));
		ecra.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, para, 200, 0));
		Anfitriao.idle();
	}

	private static void tocaDuasVezes(Activity ecra) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++) {
			// Two taps 100 ms apart at (160, 200), each lifted 30 ms after it goes down.
			ecra.onTouchEvent(MotionEvent.obtain(t + i * 100, t + i * 100, MotionEvent.ACTION_DOWN, 160, 200, 0));
			ecra.onTouchEvent(MotionEvent.obtain(t + i * 100, t + i * 100 + 30, MotionEvent.ACTION_UP, 160, 200, 0));
		}
		Anfitriao.idle();
	}

	private static float escala(TouchActivity ecra) {
		try {
			// actualScale is private in TouchActivity; any failure to read it fails the test as an
			// AssertionError.
			Field campo = TouchActivity.class.getDeclaredField("actualScale");
			campo.setAccessible(true);
			return campo.getFloat(ecra);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
