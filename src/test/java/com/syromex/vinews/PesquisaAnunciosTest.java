/*
 * Walks the classified ads screens against data served by StandInServer: homepage grids with
 * counts, manual and GPS location, category results with paging, ordering and filters. Each next
 * screen is taken from the application shadow's next started intent and opened with Anfitriao.abre
 * through seguinte. aguarda advances the main looper in 100 ms steps for up to 30 s so background
 * loads can land. linhas flattens every adapter row into "a b | c d | " text, which most
 * assertions compare. Static state is shared across tests: SearchResults.idOrderBy is reset before
 * each one, and Adapter_HomePage.images is read directly.
 */
package com.syromex.vinews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Adapters.Adapter_HomePage;
import com.syromex.vinews.Anuncios.Pesquisar.CategoryList;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Pesquisar.HomepageVertical;
import com.syromex.vinews.Anuncios.Pesquisar.SearchResults;

import standin.StandInServer;
import standin.Store;

/** Classificados: categorias e contagens, localização, resultados, ordem e filtros, contra o servidor substituto. */
@RunWith(RobolectricTestRunner.class)
public class PesquisaAnunciosTest {

	/**
	 * Expected row text for the two stored car ads as linhas prints them: title, field values,
	 * location, price.
	 */
	private static final String CLIO = "Renault Clio 1.5 dCi de 2015 Renault, Clio, Ar condicionado, GPS, 120000 Sintra, Lisboa 8 500,00 €";
	private static final String PEUGEOT = "Peugeot 308 SW com GPS Peugeot, 308, GPS, Tecto de abrir, 65000 Porto, Porto 14 500,00 €";

	private StandInServer servidor;

	@Before
	public void arranca() {
		servidor = StandInServer.start();
		// idOrderBy is static, so without this reset a test's ordering would carry into the next
		// one.
		SearchResults.idOrderBy = ""; // a ordem escolhida noutro teste fica no processo, como na app
	}

	@After
	public void para() {
		servidor.stop();
	}

	@Test
	public void menuDeNivelAbreOsAgregadoresComAsContagensDoServidor() {
		// a outra homepage, pela sua acção: as categorias com as contagens
		Anfitriao.escreveConfig(servidor.url());
		// The action name is the str_package resource plus ".HOMEPAGEVERTICAL"; escreveConfig runs
		// first so the screen loads from this test's server.
		Activity vertical = Anfitriao.abre(new Intent(RuntimeEnvironment.getApplication().getString(R.string.str_package) + ".HOMEPAGEVERTICAL"));
		AdapterView<?> categorias = (AdapterView<?>) vertical.findViewById(R.id.homepage_grid);
		// The grid fills after creation, so the test waits until its adapter has rows.
		aguarda(() -> categorias.getAdapter() != null && categorias.getAdapter().getCount() > 0);
		assertEquals(HomepageVertical.class, vertical.getClass());
		// A category with a count of 0 is still listed; each row ends in " | " from linhas.
		assertEquals("Carros 2 | Motos 0 | ", linhas(categorias));
		// The first icon's description is kept so it can be compared after Homepage refills the
		// same static images list.
		String iconeCarros = shadowOf(Adapter_HomePage.images.get(0)).getDescription();
		// depois dela, o arranque da app volta a levar o menu à homepage que show_aggregators diz
		Activity ecra = homepage();
		assertEquals(Homepage.class, ecra.getClass());
		assertEquals("Veículos 2 | Imobiliário 1 | ", linhas((AdapterView<?>) ecra.findViewById(R.id.homepage_grid)));
		// One image per group on Homepage: two groups, two images.
		assertEquals(2, Adapter_HomePage.images.size());
		for (Object icone : Adapter_HomePage.images)
			assertNotNull(icone);
		// the groups' icons are their own, not the categories' cached before them
		assertNotEquals(iconeCarros, shadowOf(Adapter_HomePage.images.get(0)).getDescription());
		assertEquals("Portugal", ((TextView) ecra.findViewById(R.id.homepage_bt_location)).getText().toString());
	}

	@Test
	public void localizacaoManualEPorCoordenadasMudaAsContagensEFicaNoConfig() throws Exception {
		Homepage ecra = (Homepage) classificados();
		ecra.findViewById(R.id.homepage_bt_location).performClick();
		// The manual option opens the location list screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_location_bt_manual).performClick();
		Activity locais = seguinte();
		AdapterView<?> lista = (AdapterView<?>) locais.findViewById(R.id.manual_location_list);
		assertEquals("Tudo em Portugal | Lisboa | Porto | ", linhas(lista));
		// Tapping Porto (row 2) reloads the same list with Porto's places instead of closing it.
		toca(lista, 2);
		aguarda(() -> linhas(lista).startsWith("Tudo em Porto"));
		assertEquals("Tudo em Porto | Porto | Vila Nova de Gaia | ", linhas(lista));
		// Row 0, "Tudo em Porto", picks the whole of Porto and finishes the list screen.
		toca(lista, 0);
		assertTrue(locais.isFinishing());
		// The homepage is paused and resumed so it reloads its counts for the new location.
		retoma(ecra);
		AdapterView<?> grelha = (AdapterView<?>) ecra.findViewById(R.id.homepage_grid);
		aguarda(() -> linhas(grelha).equals("Veículos 1 | Imobiliário 0 | "));
		assertEquals("Veículos 1 | Imobiliário 0 | ", linhas(grelha));
		assertEquals("Porto", ((TextView) ecra.findViewById(R.id.homepage_bt_location)).getText().toString());
		// The choice reaches config.xml as idLoc and nomeLoc; the test waits until the file holds
		// it.
		aguarda(() -> config().contains("<idLoc>13</idLoc>"));
		assertTrue(config(), config().contains("<nomeLoc>Porto</nomeLoc>"));

		// sem GPS ligado, o aviso; com GPS, as coordenadas de Lisboa dão a freguesia e as suas contagens
		LocationManager gps = (LocationManager) ecra.getSystemService(Context.LOCATION_SERVICE);
		// With the GPS provider disabled, goLocationAutomatic shows the error_gps alert instead of
		// looking for a fix.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ecra.goLocationAutomatic();
		assertEquals(ecra.getString(R.string.error_gps), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ecra.findViewById(R.id.homepage_bt_location).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_location_bt_automatico).performClick();
		Location lisboa = new Location(LocationManager.GPS_PROVIDER);
		lisboa.setLatitude(38.72);
		lisboa.setLongitude(-9.14);
		// The simulated fix is delivered to the app's location listener, which then asks for the
		// place and its counts.
		shadowOf(gps).simulateLocation(lisboa);
		aguarda(() -> linhas(grelha).equals("Veículos 0 | Imobiliário 1 | "));
		assertEquals("Veículos 0 | Imobiliário 1 | ", linhas(grelha));
		assertEquals("Lisboa", ((TextView) ecra.findViewById(R.id.homepage_bt_location)).getText().toString());
		aguarda(() -> config().contains("<idLoc>111</idLoc>"));
		assertTrue(config(), config().contains("<idLoc>111</idLoc>"));
	}

	@Test
	public void categoriaDaOsAnunciosComContadorPaginaSeguinteEPesquisaDeTexto() throws Exception {
		Activity resultados = carros();
		assertEquals("Carros", ((TextView) resultados.findViewById(R.id.search_results_text_tag)).getText().toString());
		AdapterView<?> lista = (AdapterView<?>) resultados.findViewById(R.id.search_results_list_results);
		assertEquals(CLIO + " | " + PEUGEOT + " | ", linhas(lista));
		// Counter format is first-last of total, here 1-2 of 2.
		assertEquals("1-2 de 2 resultados", ((TextView) resultados.findViewById(R.id.search_results_text_num_results)).getText().toString());

		// mais 10 carros: a primeira página traz 10 e o fim da lista pede a seguinte
		for (int i = 0; i < 10; i++)
			novoCarro("AD3" + i, "Carro de teste " + i);
		// A new results screen so the query runs again over the enlarged store.
		Activity outra = carros();
		AdapterView<?> lista2 = (AdapterView<?>) outra.findViewById(R.id.search_results_list_results);
		// PEUGEOT only appears once the second page has been appended.
		aguarda(() -> linhas(lista2).contains(PEUGEOT));
		assertTrue(linhas(lista2), linhas(lista2).startsWith(CLIO + " | Carro de teste 0 "));
		// The final " | | " is the footer row, which contributes no visible text of its own.
		assertTrue(linhas(lista2), linhas(lista2).contains("Carro de teste 9 Renault") && linhas(lista2).endsWith(PEUGEOT + " | | "));
		assertTrue(Anfitriao.mostra(outra), Anfitriao.mostra(outra).contains(" de 12 resultados"));
		// um toque no rodapé da lista não abre anúncio nenhum
		toca(lista2, lista2.getCount() - 1);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// pesquisa de texto na homepage; e uma que nada encontra
		assertEquals(PEUGEOT + " | ", linhas((AdapterView<?>) pesquisa("peugeot").findViewById(R.id.search_results_list_results)));
		Activity nada = pesquisa("xyzzy");
		// With no match the counter quotes the searched text.
		assertEquals("0 resultados para 'xyzzy'", ((TextView) nada.findViewById(R.id.search_results_text_num_results)).getText().toString());
		assertEquals(View.VISIBLE, nada.findViewById(R.id.search_results_layout_noresults).getVisibility());
	}

	private Activity pesquisa(String texto) {
		// A fresh homepage each call, so the search box starts empty.
		Activity ecra = classificados();
		((TextView) ecra.findViewById(R.id.homepage_edit_search)).setText(texto);
		ecra.findViewById(R.id.homepage_bt_procurar).performClick();
		return seguinte();
	}

	/** Um carro activo como AD1001, com outra chave e outro título. */
	private void novoCarro(String chave, String titulo) throws Exception {
		// The String constructor is reached by reflection with setAccessible, so this works
		// whatever its access level.
		java.lang.reflect.Constructor<Store.Ad> c = Store.Ad.class.getDeclaredConstructor(String.class);
		c.setAccessible(true);
		// Owner, category, country, expiry and fields are copied from AD1001 so the copy matches
		// the same Carros query.
		Store.Ad modelo = servidor.store().ad("AD1001"), a = c.newInstance(chave);
		a.owner = modelo.owner;
		a.category = modelo.category;
		a.country = modelo.country;
		a.status = 1;
		// 1000 below the model's modified time, placing the copies just older than the model.
		a.created = a.modified = modelo.modified - 1000;
		a.expires = modelo.expires;
		a.fields.putAll(modelo.fields);
		// Field "102" carries the title, which is why rows read "Carro de teste 0 ..." first.
		a.fields.put("102", titulo);
		// Put straight into the server store's map, so later requests see it.
		servidor.store().ads.put(chave, a);
	}

	@Test
	public void ordemEscolhidaReordenaOsMesmosResultados() {
		Activity resultados = carros();
		resultados.findViewById(R.id.search_results_bt_opcoes).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_options_bt_order).performClick();
		Activity ordem = seguinte();
		AdapterView<?> opcoes = (AdapterView<?>) ordem.findViewById(R.id.order_lista);
		assertEquals("Mais recentes | Preço mais baixo | Preço mais alto | Título (A-Z) | ", linhas(opcoes));
		// Row 2 is "Preço mais alto", which puts the 14 500 PEUGEOT ahead of the 8 500 CLIO.
		toca(opcoes, 2);
		ordem.findViewById(R.id.order_bt_done).performClick();
		AdapterView<?> lista = (AdapterView<?>) resultados.findViewById(R.id.search_results_list_results);
		aguarda(() -> linhas(lista).startsWith(PEUGEOT));
		assertEquals(PEUGEOT + " | " + CLIO + " | ", linhas(lista));
		// The choice persists in the static idOrderBy, which arranca resets.
		assertEquals("3", SearchResults.idOrderBy);
	}

	@Test
	public void filtrosEstreitamResultadosEContadorELimparDevolveOsTodos() {
		Activity resultados = carros();
		resultados.findViewById(R.id.search_results_bt_opcoes).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_options_bt_filter).performClick();
		Activity filtros = seguinte();
		Button ver = (Button) filtros.findViewById(R.id.filter_and_sort_layout_search_ads);
		// The filter screen counts the results before any filter is applied.
		aguarda(() -> ver.getText().toString().equals("Ver 2 resultados"));
		assertEquals("Ver 2 resultados", ver.getText().toString());
		// Marca: Renault
		filtro(filtros, R.id.filter_and_sort_recipiente_filter_principal, "Marca").performClick();
		Activity marca = seguinte();
		AdapterView<?> valores = (AdapterView<?>) marca.findViewById(R.id.filtrar_multiselection_lista);
		assertEquals("Renault | Peugeot | ", linhas(valores));
		toca(valores, 0);
		marca.findViewById(R.id.filtrar_multiselection_bt_done).performClick();
		// Paused and resumed so the filter screen recomputes its count after the multi-selection
		// screen closes.
		retoma(filtros);
		aguarda(() -> ver.getText().toString().equals("Ver 1 resultado"));
		assertEquals("Ver 1 resultado", ver.getText().toString());
		ver.performClick();
		// Only onPause is delivered to the filter screen; the test then waits on the results list,
		// which updates in place.
		pausa(filtros);
		AdapterView<?> lista = (AdapterView<?>) resultados.findViewById(R.id.search_results_list_results);
		aguarda(() -> linhas(lista).equals(CLIO + " | "));
		assertEquals(CLIO + " | ", linhas(lista));
		// With a filter set, the counter quotes the filter's value.
		assertEquals("1-1 de 1 resultado para 'Renault'", ((TextView) resultados.findViewById(R.id.search_results_text_num_results)).getText().toString());

		// Modelo depende da Marca: os valores vêm agrupados pela marca escolhida; Preço é um intervalo
		resultados.findViewById(R.id.search_results_bt_opcoes).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_options_bt_filter).performClick();
		Activity filtros2 = seguinte();
		Button ver2 = (Button) filtros2.findViewById(R.id.filter_and_sort_layout_search_ads);
		filtro(filtros2, R.id.filter_and_sort_recipiente_filter_secundario, "Modelo").performClick();
		Activity modelo = seguinte();
		ExpandableListView modelos = (ExpandableListView) modelo.findViewById(R.id.filtrar_multiselection_dep_lista);
		// The dependent list groups models under the chosen brand: header Renault, then Clio and
		// Mégane.
		assertEquals("Renault | Clio | Mégane | ", linhas(modelos));
		// Flat position 2 is Mégane (0 Renault, 1 Clio), and no stored ad is a Renault Mégane.
		modelos.performItemClick(null, 2, 0);
		modelo.findViewById(R.id.filtrar_multiselection_dep_bt_done).performClick();
		retoma(filtros2);
		aguarda(() -> ver2.getText().toString().equals(filtros2.getString(R.string.no_results)));
		assertEquals(filtros2.getString(R.string.no_results), ver2.getText().toString());
		// Clear drops both Marca and Modelo, so the count returns to 2.
		filtros2.findViewById(R.id.filter_and_sort_bt_clear).performClick();
		aguarda(() -> ver2.getText().toString().equals("Ver 2 resultados"));
		filtro(filtros2, R.id.filter_and_sort_recipiente_filter_principal, "Preço").performClick();
		Activity preco = seguinte();
		((TextView) preco.findViewById(R.id.filtrar_numeric_field_minimo)).setText("10000");
		preco.findViewById(R.id.filtrar_numeric_bt_done).performClick();
		retoma(filtros2);
		aguarda(() -> ver2.getText().toString().equals("Ver 1 resultado"));
		// voltar atrás no Preço guarda o intervalo que tinha
		filtro(filtros2, R.id.filter_and_sort_recipiente_filter_principal, "Preço").performClick();
		// Back on the price screen leaves the range already set, shown as "(>10000)".
		seguinte().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		retoma(filtros2);
		assertEquals("(>10000)", ((TextView) filtro(filtros2, R.id.filter_and_sort_recipiente_filter_principal, "Preço").findViewById(R.id.row_filtro_option_selected)).getText().toString());
		ver2.performClick();
		pausa(filtros2);
		aguarda(() -> linhas(lista).equals(PEUGEOT + " | "));
		assertEquals(PEUGEOT + " | ", linhas(lista));

		// só anúncios com fotos; limpar os filtros devolve todos, e o contador deixa de citar o filtro
		resultados.findViewById(R.id.search_results_bt_opcoes).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_options_bt_filter).performClick();
		Activity filtros3 = seguinte();
		// This row is a toggle on the filter screen itself and opens no further screen.
		filtro(filtros3, R.id.filter_and_sort_recipiente_filter_secundario, "Só anúncios com fotos").performClick();
		((Button) filtros3.findViewById(R.id.filter_and_sort_layout_search_ads)).performClick();
		pausa(filtros3);
		TextView contador = (TextView) resultados.findViewById(R.id.search_results_text_num_results);
		// The counter ends by quoting the photo filter's name.
		aguarda(() -> contador.getText().toString().endsWith("Só anúncios com fotos'"));
		assertTrue(contador.getText().toString(), contador.getText().toString().endsWith("Só anúncios com fotos'"));
		resultados.findViewById(R.id.search_results_bt_opcoes).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_options_bt_filter).performClick();
		Activity filtros4 = seguinte();
		filtros4.findViewById(R.id.filter_and_sort_bt_clear).performClick();
		Button ver4 = (Button) filtros4.findViewById(R.id.filter_and_sort_layout_search_ads);
		aguarda(() -> ver4.getText().toString().equals("Ver 2 resultados"));
		ver4.performClick();
		pausa(filtros4);
		aguarda(() -> linhas(lista).equals(CLIO + " | " + PEUGEOT + " | "));
		assertEquals(CLIO + " | " + PEUGEOT + " | ", linhas(lista));
		// After clearing, the counter returns to the plain form without a quoted filter.
		assertEquals("1-2 de 2 resultados", contador.getText().toString());
	}

	private static void pausa(Activity ecra) {
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnPause(ecra);
		Anfitriao.idle();
	}

	private static View filtro(Activity ecra, int recipiente, String nome) {
		ViewGroup grupo = (ViewGroup) ecra.findViewById(recipiente);
		for (int i = 0; i < grupo.getChildCount(); i++) {
			StringBuilder s = new StringBuilder();
			textos(grupo.getChildAt(i), s);
			if (s.toString().startsWith(nome + " "))
				return grupo.getChildAt(i);
		}
		// Fails the test when no row of the container starts with the name.
		throw new AssertionError("sem filtro " + nome);
	}

	// ---- o caminho do utilizador

	/**
	 * Arranca Main e abre os classificados pelo intent que Main deixa ao menu (Homepage.intent), sem abrir as notícias: a
	 * espera activa de MainNoticias.CheckUpdatesTask pode prender o executor das AsyncTasks deste processo.
	 */
	private Activity classificados() {
		// The config is written before launch so the app talks to this test's server.
		Anfitriao.escreveConfig(servidor.url());
		Anfitriao.abre(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
		// Taking the MAINNOTICIAS intent here consumes it, so seguinte never opens the news screen
		// by mistake.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction().endsWith(".MAINNOTICIAS"));
		// Homepage.intent is the static value Main leaves for the menu.
		Activity ecra = Anfitriao.abre(new Intent(Homepage.intent));
		AdapterView<?> grelha = (AdapterView<?>) ecra.findViewById(R.id.homepage_grid);
		aguarda(() -> grelha.getAdapter() != null && grelha.getAdapter().getCount() > 0);
		return ecra;
	}

	/** Da grelha a Veículos, e de Veículos a Carros. */
	private Activity carros() {
		Activity ecra = classificados();
		toca((AdapterView<?>) ecra.findViewById(R.id.homepage_grid), 0);
		Activity categorias = seguinte();
		assertEquals(CategoryList.class, categorias.getClass());
		String contagens = linhas((AdapterView<?>) categorias.findViewById(R.id.category_list_list));
		// A pattern, not an exact value, because the car count is 2 or 12 depending on novoCarro.
		assertTrue(contagens, contagens.matches("Carros anúncios \\d+ \\| Motos anúncios 0 \\| "));
		toca((AdapterView<?>) categorias.findViewById(R.id.category_list_list), 0);
		Activity resultados = seguinte();
		assertEquals(SearchResults.class, resultados.getClass());
		View lista = resultados.findViewById(R.id.search_results_list_results);
		// An exact 480x8000 size lays the rows out in one pass, down to the footer.
		lista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		lista.layout(0, 0, 480, 8000);
		Anfitriao.idle();
		return resultados;
	}

	// ---- o caminho do utilizador

	private static String config() {
		try {
			// A missing file gives an empty string, so the waits on its content keep polling.
			return new String(java.nio.file.Files.readAllBytes(new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "config.xml").toPath()), "UTF-8");
		} catch (java.io.IOException e) {
			return "";
		}
	}

	private static void toca(AdapterView<?> lista, int posicao) {
		// The row view comes from the adapter's getView, and the position doubles as the id.
		lista.performItemClick(lista.getAdapter().getView(posicao, null, lista), posicao, posicao);
		Anfitriao.idle();
	}

	private static void retoma(Activity ecra) {
		Instrumentation inst = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		// Pause then resume runs the activity's onResume logic again, which is how these screens
		// reload after a child screen returns.
		inst.callActivityOnPause(ecra);
		inst.callActivityOnResume(ecra);
		Anfitriao.idle();
	}


	/** Arranca a app, abre os classificados pelo menu de nível e espera pela grelha. */
	private Activity homepage() {
		Activity noticias = Anfitriao.arranca(servidor.url());
		ExpandableListView menu = (ExpandableListView) noticias.findViewById(R.id.level_menu_list);
		// The packed position of group 1, child 0 is converted to the flat position the click
		// needs.
		menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		Activity ecra = seguinte();
		AdapterView<?> grelha = (AdapterView<?>) ecra.findViewById(R.id.homepage_grid);
		aguarda(() -> grelha.getAdapter() != null && grelha.getAdapter().getCount() > 0);
		return ecra;
	}

	/** Espera pelo ecrã seguinte que a app abre, com o relógio da app a andar. */
	private static Activity seguinte() {
		Application app = RuntimeEnvironment.getApplication();
		// A one-slot array lets the lambda store the intent it finds.
		Intent[] proximo = new Intent[1];
		aguarda(() -> (proximo[0] = shadowOf(app).getNextStartedActivity()) != null);
		// If 30 s pass with no new intent, this fails with a clear message.
		assertNotNull("nenhum ecrã seguinte", proximo[0]);
		return Anfitriao.abre(proximo[0]);
	}

	private static void aguarda(BooleanSupplier condicao) {
		// The deadline is 30 s of wall time; on timeout the loop just returns, so callers assert
		// afterwards.
		long fim = System.currentTimeMillis() + 30000;
		while (!condicao.getAsBoolean() && System.currentTimeMillis() < fim) {
			// Each pass moves the main looper's clock 100 ms, firing posted and delayed work, then
			// sleeps 20 ms so background threads can progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Os textos de cada linha da lista, como o adaptador os mostra: "a b | c d | ". */
	private static String linhas(AdapterView<?> lista) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			// Each row is built fresh through getView, so rows not on screen are included.
			textos(lista.getAdapter().getView(i, null, lista), s);
			s.append("| ");
		}
		return s.toString();
	}

	private static void textos(View v, StringBuilder s) {
		// A view that is not VISIBLE is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Blank texts are skipped, and each text is followed by a space, giving rows such as
		// "Carros 2 | ".
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0)
			s.append(((TextView) v).getText()).append(' ');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				textos(((ViewGroup) v).getChildAt(i), s);
	}
}
