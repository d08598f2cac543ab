package com.syromex.vinews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.syromex.vinews.Noticias.Favorites.FavoritesNews;
import com.syromex.vinews.Noticias.Favorites.FavoritesNewsDetails;

import standin.StandInServer;

/** Notícias favoritas: marcadas no botão da notícia, listadas por data e por secção, abertas, apagadas e enviadas. */
@RunWith(RobolectricTestRunner.class)
public class NoticiasFavoritasTest {

	private StandInServer servidor;
	private Activity destaques;

	@Before
	public void arranca() {
		servidor = StandInServer.start();
		// Every test starts with the app on the highlights, fully loaded, from a fresh server.
		destaques = arrancaNosDestaques(servidor.url());
	}

	@After
	public void para() {
		servidor.stop();
	}

	@Test
	public void favoritasMarcadasNaNoticiaListadasAbertasEnviadasEApagadas() {
		// Nacional items 0 and 1 are marked in one article screen.
		marcaFavoritas("Nacional", 0, 1);
		// the user goes on once the first article's favourites are kept (two saves at once share one database)
		assertTrue(Anfitriao.espera(() -> favoritosGuardados().size() == 2, 30000));
		marcaFavoritas("Desporto", 0);
		assertTrue(Anfitriao.espera(() -> favoritosGuardados().size() == 3, 30000));

		FavoritesNews favoritos = (FavoritesNews) abreMenu(destaques, R.id.bt_news_favorites).get();
		String mostrado = Anfitriao.mostra(favoritos);
		assertTrue(mostrado, mostrado.contains("3 favoritos"));
		for (String titulo : favoritosGuardados())
			assertTrue(mostrado, mostrado.contains(titulo));

		// por secção: um grupo por secção, com o número de notícias
		favoritos.findViewById(R.id.favorites_news_bt_section).performClick();
		Anfitriao.idle();
		mostrado = Anfitriao.mostra(favoritos);
		assertTrue(mostrado, mostrado.contains("Nacional (2)") && mostrado.contains("Desporto (1)"));

		// abre a de Desporto (2.º grupo): a FavoritesNewsDetails mostra-a, sem o botão de favorito
		ExpandableListView porSeccao = (ExpandableListView) favoritos.findViewById(R.id.favorites_news_list_by_section);
		// Flat position 4: Nacional header 0, its two rows 1 and 2, Desporto header 3, and its row
		// 4. This assumes both groups are expanded.
		porSeccao.performItemClick(porSeccao.getChildAt(4), 4, 0);
		Activity detalhe = Anfitriao.segue(10000);
		assertEquals(FavoritesNewsDetails.class, detalhe.getClass());
		assertTrue(Anfitriao.mostra(detalhe).contains("Selecção apurada para o Europeu"));
		assertEquals("2/3", ((TextView) detalhe.findViewById(R.id.noticia_field_current_news)).getText().toString());
		assertEquals(View.GONE, detalhe.findViewById(R.id.noticia_bt_favorite).getVisibility());

		// por data, em modo de edição: selecciona duas, envia-as por e-mail e apaga-as depois de confirmar
		ListView porData = (ListView) favoritos.findViewById(R.id.favorites_news_list_by_date);
		// Date view, then edit mode; the first two rows are selected.
		favoritos.findViewById(R.id.favorites_news_bt_date).performClick();
		favoritos.findViewById(R.id.favorites_news_bt_options).performClick();
		porData.performItemClick(null, 0, 0);
		porData.performItemClick(null, 1, 1);
		Anfitriao.idle();
		assertTrue(Anfitriao.mostra(favoritos).contains("2 favoritos seleccionados"));
		// The test takes rows 0 and 1 of the date list to be the two oldest by pubdate, the same
		// order favoritosGuardados() uses.
		List<String> escolhidas = favoritosGuardados().subList(0, 2);
		favoritos.findViewById(R.id.favorites_news_bt_enviar).performClick();
		String email = textoEnviado();
		assertTrue(email, email.contains(escolhidas.get(0)) && email.contains(escolhidas.get(1)));

		favoritos.findViewById(R.id.favorites_news_bt_delete).performClick();
		AlertDialog confirma = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tem a certeza que quer apagar estes 2 favoritos?", shadowOf(confirma).getMessage().toString());
		confirma.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete finishes asynchronously, so the row count is polled.
		assertTrue(Anfitriao.espera(() -> favoritosGuardados().size() == 1, 10000));
		Anfitriao.idle();
		mostrado = Anfitriao.mostra(favoritos);
		// The singular "1 favorito" is used for a single item.
		assertTrue(mostrado, mostrado.contains("1 favorito") && mostrado.contains(favoritosGuardados().get(0)));
		assertFalse(mostrado, mostrado.contains(escolhidas.get(0)));
	}

	@Test
	public void menuDoToqueLongoAbreEnviaEApaga() {
		marcaFavoritas("Desporto", 0, 1, 2);
		assertTrue(Anfitriao.espera(() -> favoritosGuardados().size() == 3, 10000));
		List<String> titulos = favoritosGuardados();
		// The controller is kept so this screen can be paused and resumed around the dialogs it
		// opens.
		ActivityController<? extends Activity> controlador = abreMenu(destaques, R.id.bt_news_favorites);
		Activity favoritos = controlador.get();
		ListView porData = (ListView) favoritos.findViewById(R.id.favorites_news_list_by_date);

		// abrir
		AlertDialog menu = toqueLongo(porData, 1);
		assertEquals("O que quer fazer?", shadowOf(menu).getTitle().toString());
		// Item indexes used below: 0 deletes, 1 opens, 2 sends.
		assertEquals(Arrays.asList("Apagar", "Abrir anúncio", "Enviar"), itens(menu));
		// Paused as if the user had left for the next screen, then resumed on return.
		controlador.pause();
		shadowOf(menu).clickOnItem(1);
		Activity detalhe = controla(proximo()).get();
		assertTrue(Anfitriao.mostra(detalhe).contains(titulos.get(1)));
		controlador.resume();

		// enviar: só a notícia do menu
		menu = toqueLongo(porData, 2);
		controlador.pause();
		shadowOf(menu).clickOnItem(2);
		String email = textoEnviado();
		assertTrue(email, email.contains(titulos.get(2)) && !email.contains(titulos.get(0)) && !email.contains(titulos.get(1)));
		controlador.resume();

		// apagar: "Não" guarda-a; "Sim" apaga só a do menu
		toqueLongo(porData, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog confirma = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tem a certeza que quer apagar este favorito?", shadowOf(confirma).getMessage().toString());
		// "Não" must keep the row. Row 1 is still the same article for the next long press.
		confirma.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		toqueLongo(porData, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Anfitriao.espera(() -> Anfitriao.mostra(favoritos).contains("2 favoritos"), 10000));
		// Only the middle article is gone; the other two remain in pubdate order.
		assertEquals(Arrays.asList(titulos.get(0), titulos.get(2)), favoritosGuardados());
	}

	@Test
	public void semFavoritosMostraOVazioESemSeleccaoAvisa() {
		ActivityController<? extends Activity> controlador = abreMenu(destaques, R.id.bt_news_favorites);
		Activity favoritos = controlador.get();
		String mostrado = Anfitriao.mostra(favoritos);
		assertTrue(mostrado, mostrado.contains("Não tem notícias favoritas") && mostrado.contains("Ainda não tem favoritos."));
		assertEquals(View.GONE, favoritos.findViewById(R.id.favorites_news_holder_bts_right).getVisibility());

		// o utilizador marca uma nos destaques e volta aos favoritos
		controlador.pause();
		marcaFavoritas("Nacional", 0);
		assertTrue(Anfitriao.espera(() -> favoritosGuardados().size() == 1, 10000));
		controlador.resume();
		Anfitriao.idle();
		assertTrue(Anfitriao.mostra(favoritos).contains("1 favorito"));

		// modo de edição sem nenhuma seleccionada: apagar e enviar pedem uma
		favoritos.findViewById(R.id.favorites_news_bt_options).performClick();
		favoritos.findViewById(R.id.favorites_news_bt_delete).performClick();
		// With nothing selected, delete shows a message and send shows an "Enviar favoritos"
		// alert. Nothing is removed.
		assertEquals("Seleccione pelo menos uma notícia.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		favoritos.findViewById(R.id.favorites_news_bt_enviar).performClick();
		assertEquals("Enviar favoritos", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(1, favoritosGuardados().size());

		// voltar atrás sai do modo de edição; seleccionar todas e apagar deixa o ecrã vazio
		favoritos.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, favoritos.findViewById(R.id.favorito_layout_barra_remover).getVisibility());
		assertFalse(favoritos.isFinishing());
		favoritos.findViewById(R.id.favorites_news_bt_options).performClick();
		((ListView) favoritos.findViewById(R.id.favorites_news_list_by_date)).performItemClick(null, 0, 0);
		// Selecting the only row counts as selecting all.
		assertTrue(Anfitriao.mostra(favoritos).contains("Todos os"));
		favoritos.findViewById(R.id.favorites_news_bt_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Anfitriao.espera(() -> Anfitriao.mostra(favoritos).contains("Não tem notícias favoritas"), 10000));
		assertEquals(0, favoritosGuardados().size());
	}

	static List<String> itens(AlertDialog dialogo) {
		List<String> itens = new ArrayList<String>();
		for (int i = 0; i < dialogo.getListView().getAdapter().getCount(); i++)
			itens.add(dialogo.getListView().getAdapter().getItem(i).toString());
		return itens;
	}

	/** Toque longo na linha da lista: o menu de contexto que a app monta */
	static AlertDialog toqueLongo(ListView lista, int posicao) {
		// getChildAt indexes visible rows, so the first visible position is subtracted.
		lista.getChildAt(posicao - lista.getFirstVisiblePosition()).performLongClick();
		Anfitriao.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Arranca a app e espera, como o utilizador, que os destaques acabem de carregar todas as secções */
	static Activity arrancaNosDestaques(String ambiente) {
		Activity destaques = Anfitriao.arranca(ambiente);
		// Waits until the layout is no longer VISIBLE, for up to 60 s.
		assertTrue(Anfitriao.espera(() -> destaques.findViewById(R.id.highlights_layout_checking_updates).getVisibility() != View.VISIBLE, 60000));
		return destaques;
	}

	/** Abre a notícia da secção dos destaques na posição dada e marca-a e às seguintes como favoritas, deslizando; sai. */
	private void marcaFavoritas(String seccao, int... posicoes) {
		List<View> listas = new ArrayList<View>();
		procura(destaques.getWindow().getDecorView(), R.id.noticias_list_view_list, listas);
		Intent abre = null;
		// Clicks the same position in every section list and keeps the intent whose "section"
		// matches. Intents from the other lists are consumed and dropped.
		for (View lista : listas) {
			((ListView) lista).performItemClick(null, posicoes[0], 0);
			abre = proximo();
			if (seccao.equals(abre.getBundleExtra(Intent.EXTRA_INTENT).getString("section")))
				break;
		}
		ActivityController<? extends Activity> noticia = controla(abre);
		for (int p : posicoes) {
			((ViewPager) noticia.get().findViewById(R.id.noticia_myfivepanelpager)).setCurrentItem(p);
			Anfitriao.idle();
			noticia.get().findViewById(R.id.noticia_bt_favorite).performClick();
		}
		// pause() runs the save, as when the user leaves the article.
		noticia.pause().stop().destroy();
	}

	static void procura(View view, int id, List<View> achadas) {
		if (view.getId() == id)
			achadas.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				procura(((ViewGroup) view).getChildAt(i), id, achadas);
	}

	/** O próximo ecrã que a app pede */
	static Intent proximo() {
		Intent[] intent = new Intent[1];
		// Listens on the application, so a screen started by any activity is seen. It returns null
		// after 30 s.
		Anfitriao.espera(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 30000);
		return intent[0];
	}

	/** Como Anfitriao.abre, mas com o controlador, para o ecrã passar por onPause quando o utilizador sai */
	static ActivityController<? extends Activity> controla(Intent intent) {
		try {
			// Resolves the intent to its activity class; setup() takes the screen through create,
			// start and resume.
			String classe = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
			ActivityController<? extends Activity> ecra = Robolectric.buildActivity(Class.forName(classe).asSubclass(Activity.class), intent).setup();
			Anfitriao.idle();
			return ecra;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Escolhe a opção do menu do ecrã e abre o ecrã que ela pede */
	static ActivityController<? extends Activity> abreMenu(Activity ecra, int opcao) {
		shadowOf(ecra).clickMenuItem(opcao);
		return controla(proximo());
	}

	/** Títulos na tabela favoritos, do mais antigo ao mais recente */
	static List<String> favoritosGuardados() {
		List<String> titulos = new ArrayList<String>();
		// Reads the app's "syromex" database directly and read-only, apart from the app's own
		// handler.
		String base = RuntimeEnvironment.getApplication().getDatabasePath("syromex").getPath();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(base, null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT title FROM favoritos ORDER BY pubdate", null);
		while (c.moveToNext())
			titulos.add(c.getString(0));
		c.close();
		db.close();
		return titulos;
	}

	/** O texto do e-mail que a app entrega ao escolher com que app partilhar */
	static String textoEnviado() {
		// The app wraps the send intent in a chooser.
		Intent escolha = proximo();
		assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
		Intent envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, envio.getAction());
		return envio.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
	}
}
