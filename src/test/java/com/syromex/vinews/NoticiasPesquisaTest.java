/*
 * Drives the news search screen with Robolectric. Each test starts StandInServer, waits on the
 * highlights screen through the NoticiasFavoritasTest helpers, and opens Search from the menu,
 * keeping its controller. The pesquisa helper types a term, submits it by button or keyboard
 * action, and builds the results screen from the next started intent. Assertions read the result
 * rows, the opened article, and pesquisas.json in the app's files dir, which holds past terms
 * newest first and is polled with Anfitriao.espera until it matches.
 */
package com.syromex.vinews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.syromex.vinews.Noticias.Favorites.FavoritesNewsDetails;
import com.syromex.vinews.Noticias.Search.Search;
import com.syromex.vinews.Noticias.Search.SearchesResults;

import standin.StandInServer;

/** Pesquisa de notícias: resultados das notícias guardadas, abrir uma, pesquisas passadas em pesquisas.json. */
@RunWith(RobolectricTestRunner.class)
public class NoticiasPesquisaTest {

	private StandInServer servidor;
	/**
	 * The controller, not just the activity, so tests can pause, resume and finally destroy the
	 * search screen around the screens it opens.
	 */
	private ActivityController<? extends Activity> pesquisa;

	@Before
	public void arranca() {
		servidor = StandInServer.start();
		Activity destaques = NoticiasFavoritasTest.arrancaNosDestaques(servidor.url());
		// abreMenu clicks the menu item and builds the next started intent's screen;
		// arrancaNosDestaques has already waited up to 60 s for the highlights to finish loading.
		pesquisa = NoticiasFavoritasTest.abreMenu(destaques, R.id.bt_news_search);
	}

	@After
	public void para() {
		servidor.stop();
	}

	@Test
	public void pesquisaMostraResultadosGuardaAsPesquisasEAbreUma() {
		Activity ecra = pesquisa.get();
		assertEquals(Search.class, ecra.getClass());
		assertTrue(Anfitriao.mostra(ecra).contains("Sem pesquisas"));

		// escreve e carrega no botão de pesquisar
		Activity resultados = pesquisa(ecra, "Lisboa", false);
		assertEquals(SearchesResults.class, resultados.getClass());
		ListView lista = (ListView) resultados.findViewById(R.id.searches_results_list);
		List<String> titulos = new ArrayList<String>();
		// Only rows laid out as children of the list are checked here.
		for (int i = 0; i < lista.getChildCount(); i++) {
			View linha = lista.getChildAt(i);
			titulos.add(texto(linha, R.id.row_pesquisa_field_title));
			assertTrue(texto(linha, R.id.row_pesquisa_field_date).matches("\\d\\d/\\d\\d/\\d{4}"));
			assertTrue(texto(linha, R.id.row_pesquisa_field_hour).matches("\\d\\d:\\d\\d"));
			assertTrue(Arrays.asList("Nacional", "Desporto", "Última hora").contains(texto(linha, R.id.row_pesquisa_field_section)));
		}
		// The display order is not asserted, so the titles are sorted with natural String order
		// before comparing.
		titulos.sort(null);
		assertEquals(Arrays.asList("Bolsa de Lisboa abre em alta", "Maratona de Lisboa bate recorde de inscritos",
				"Metro de Lisboa prolonga horário aos fins-de-semana"), titulos);
		// Compared as exact text, so the JSON layout and the Expression key must match character
		// for character.
		assertTrue(Anfitriao.espera(() -> pesquisasGuardadas().equals("[{\"Expression\":\"Lisboa\"}]"), 10000));

		// abre uma: a notícia inteira, com o botão de favorito
		int maratona = 0;
		while (!texto(lista.getChildAt(maratona), R.id.row_pesquisa_field_title).startsWith("Maratona"))
			maratona++;
		// The same index is passed as position and as id.
		lista.performItemClick(lista.getChildAt(maratona), maratona, maratona);
		Activity noticia = Anfitriao.segue(10000);
		assertEquals(FavoritesNewsDetails.class, noticia.getClass());
		String mostrado = Anfitriao.mostra(noticia);
		assertTrue(mostrado, mostrado.contains("A prova do próximo domingo conta com atletas de 90 países."));
		assertEquals(View.VISIBLE, noticia.findViewById(R.id.noticia_bt_favorite).getVisibility());

		// volta e pesquisa outra vez, pela tecla "pesquisar" do teclado
		pesquisa.pause().resume();
		resultados = pesquisa(ecra, "chuva", true);
		assertTrue(Anfitriao.mostra(resultados).contains("Chuva forte esperada no Norte até quinta-feira"));
		// The newer term comes first: chuva is ahead of Lisboa.
		assertTrue(Anfitriao.espera(() -> pesquisasGuardadas().equals("[{\"Expression\":\"chuva\"},{\"Expression\":\"Lisboa\"}]"), 10000));

		// noutra visita à pesquisa as passadas vêm de pesquisas.json; tocar numa repete-a
		pesquisa.pause().stop().destroy();
		Activity outra = NoticiasFavoritasTest.abreMenu(resultados, R.id.bt_news_search).get();
		ListView passadas = (ListView) outra.findViewById(R.id.search_news_list_pesquisas);
		assertEquals("chuva", texto(passadas.getChildAt(0), R.id.row_last_searches_field_title));
		assertEquals("Lisboa", texto(passadas.getChildAt(1), R.id.row_last_searches_field_title));
		// The autocomplete field offers the same two past terms.
		assertEquals(2, ((AutoCompleteTextView) outra.findViewById(R.id.search_news_field_search)).getAdapter().getCount());
		// Row 1 is Lisboa, so repeating it gives the three Lisboa results seen above.
		passadas.performItemClick(passadas.getChildAt(1), 1, 1);
		resultados = NoticiasFavoritasTest.controla(NoticiasFavoritasTest.proximo()).get();
		assertEquals(3, ((ListView) resultados.findViewById(R.id.searches_results_list)).getCount());
	}

	@Test
	public void termoSemResultadosMostraOVazioEAsPesquisasLimpamSe() {
		Activity ecra = pesquisa.get();
		Activity resultados = pesquisa(ecra, "xyzzy", false);
		String mostrado = Anfitriao.mostra(resultados);
		assertTrue(mostrado, mostrado.contains("Sem resultados") && mostrado.contains("Experimente outras palavras."));
		// With no results the results layout is hidden and only the empty message shows.
		assertEquals(View.GONE, resultados.findViewById(R.id.searches_results_layout_results).getVisibility());

		// uma plica fica dentro da pesquisa; um termo repetido sobe ao topo sem se duplicar
		pesquisa.pause().resume();
		// A term with an apostrophe still runs and is saved unchanged.
		assertTrue(Anfitriao.mostra(pesquisa(ecra, "d'Ouro", false)).contains("Sem resultados"));
		pesquisa.pause().resume();
		// Repeating xyzzy moves it back to the top while the file keeps two entries.
		pesquisa(ecra, "xyzzy", true);
		assertTrue(Anfitriao.espera(() -> pesquisasGuardadas().equals("[{\"Expression\":\"xyzzy\"},{\"Expression\":\"d'Ouro\"}]"), 10000));

		// opções: cancelar não muda nada; limpar apaga as pesquisas passadas
		pesquisa.pause().resume();
		ecra.findViewById(R.id.search_news_bt_options).performClick();
		Dialog opcoes = ShadowDialog.getLatestDialog();
		opcoes.findViewById(R.id.dialog_options_search_bt_cancel).performClick();
		assertEquals(2, ((ListView) ecra.findViewById(R.id.search_news_list_pesquisas)).getCount());
		ecra.findViewById(R.id.search_news_bt_options).performClick();
		opcoes.findViewById(R.id.dialog_options_search_bt_clear).performClick();
		Anfitriao.idle();
		assertTrue(Anfitriao.mostra(ecra).contains("Sem pesquisas"));
		// Clearing leaves an empty JSON array, not a missing file.
		assertTrue(Anfitriao.espera(() -> pesquisasGuardadas().equals("[]"), 10000));
	}

	/** Escreve o termo e pesquisa (botão ou tecla do teclado); devolve o ecrã de resultados */
	private static Activity pesquisa(Activity ecra, String termo, boolean tecla) {
		AutoCompleteTextView campo = (AutoCompleteTextView) ecra.findViewById(R.id.search_news_field_search);
		campo.setText(termo);
		// The keyboard path goes through onEditorAction with IME_ACTION_SEARCH instead of the
		// button's click listener.
		if (tecla)
			campo.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		else
			ecra.findViewById(R.id.search_news_bt_search).performClick();
		// controla resolves the intent to its activity class and runs setup, so the results screen
		// is created, started and resumed.
		return NoticiasFavoritasTest.controla(NoticiasFavoritasTest.proximo()).get();
	}

	private static String texto(View linha, int id) {
		return ((TextView) linha.findViewById(id)).getText().toString();
	}

	private static String pesquisasGuardadas() {
		try {
			File ficheiro = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pesquisas.json");
			// A missing file or any read error gives an empty string, so the polled conditions
			// simply stay false.
			return ficheiro.exists() ? new String(Files.readAllBytes(ficheiro.toPath()), StandardCharsets.UTF_8) : "";
		} catch (Exception e) {
			return "";
		}
	}
}
