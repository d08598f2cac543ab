/*
 * Robolectric tests drive the "my ads" area from login to server-side results, against a
 * StandInServer started before each test and stopped after it. Each test logs in with entra() and
 * usually reaches the ad list with meusAnuncios(). A screen started for a result is fetched with
 * proximoParaResultado(), opened with Anfitriao.abre, and its result is fed back to the asking
 * screen by devolve(). The tests then check what the screens show, and what the app sent, by
 * reading the server's store(). Some tests also read static state in the app directly, such as
 * MyClassifiedAds.grupos and EditAd.paths.
 */
package com.syromex.vinews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Login.MyAds.EditAd;
import com.syromex.vinews.Anuncios.Login.MyAds.MyClassifiedAds;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;

import standin.StandInServer;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class MeusAnunciosTest {

	/**
	 * Server for the current test; tests both read its store() to check what the app sent and
	 * change it to set up server-side conditions.
	 */
	private StandInServer servidor;

	@Before
	public void arranca() {
		servidor = StandInServer.start();
	}

	@After
	public void para() {
		servidor.stop();
	}

	@Test
	public void painelContaAnunciosPorEstadoEPorCategoria() {
		// myads is kept because its details button is used again after the list has been opened.
		Activity myads = entra();
		assertTrue(Anfitriao.mostra(myads).contains("Olá Ana"));
		Activity lista = meusAnuncios(myads);
		String mostrado = Anfitriao.mostra(lista);
		// Six results in all, matching the group counts 1 + 3 + 1 + 1.
		for (String s : new String[] {"6 resultados", "Pendentes (1)", "Activos (3)", "Expirados (1)", "Em pausa (1)", "Renault Mégane 1.6 de 2018"})
			assertTrue(mostrado, mostrado.contains(s));
		// The order option with no category chosen goes through the alert's positive button to the
		// category screen.
		Activity categoria = escolheCategoria(lista, R.id.dialog_list_options_bt_order);
		Spinner grupos = (Spinner) categoria.findViewById(R.id.select_category_spinner_grupos);
		// Three entries in the groups spinner; the one at index 2 is "Imobiliário".
		assertEquals(3, grupos.getCount());
		assertEquals("Imobiliário", grupos.getItemAtPosition(2));
		myads.findViewById(R.id.myads_bt_details).performClick();
		// The details button on the first screen still works after the list was opened, and the
		// personal details show the account holder's full name.
		assertTrue(Anfitriao.mostra(Anfitriao.segue(5000)).contains("Ana Silva"));
	}

	@Test
	public void listaOrdenadaFiltradaPorEstadoEPesquisada() {
		Activity lista = meusAnuncios(entra());
		Activity categoria = escolheCategoria(lista, R.id.dialog_list_options_bt_order);
		Spinner grupos = (Spinner) categoria.findViewById(R.id.select_category_spinner_grupos);
		// Picking group 1 makes the screen load that group's categories, so the categories spinner
		// has more than one entry only after the wait.
		grupos.setSelection(1);
		Spinner categorias = (Spinner) categoria.findViewById(R.id.select_category_spinner_categorias);
		Anfitriao.espera(() -> categorias.getCount() > 1, 10000);
		assertEquals("Carros", categorias.getItemAtPosition(1));
		categorias.setSelection(1);
		Anfitriao.idle();
		categoria.findViewById(R.id.select_category_bt_select).performClick();
		// Selecting the category returns to the list, which then starts the ORDER screen for a
		// result.
		IntentForResult ordem = proximoParaResultado(lista, ".ORDER");
		Activity ecraOrdem = Anfitriao.abre(ordem.intent);
		assertTrue(Anfitriao.mostra(ecraOrdem).contains("Preço mais alto"));
		((ListView) ecraOrdem.findViewById(R.id.order_lista)).performItemClick(null, 3, 0);
		ecraOrdem.findViewById(R.id.order_bt_done).performClick();
		devolve(lista, ordem, ecraOrdem);
		ExpandableListView ads = (ExpandableListView) lista.findViewById(R.id.my_classified_ads_list);
		// Short-circuit on purpose: expandGroup(1) runs only while group 1 is still collapsed, and
		// the wait also lasts until "Renault Clio" is drawn.
		Anfitriao.espera(() -> (ads.isGroupExpanded(1) || ads.expandGroup(1)) && Anfitriao.mostra(lista).contains("Renault Clio"), 10000);
		String mostrado = Anfitriao.mostra(lista);
		// Three ads in category Carros, and the header names the category in quotes.
		assertTrue(mostrado, mostrado.contains("3 resultados para 'Carros'"));
		assertTrue(mostrado, mostrado.indexOf("Peugeot 308") < mostrado.indexOf("Renault Clio"));

		lista.findViewById(R.id.my_classified_ads_bt_opcoes).performClick();
		Anfitriao.idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_options_bt_filter).performClick();
		IntentForResult filtro = proximoParaResultado(lista, ".FILTERMYADS");
		Activity filtros = Anfitriao.abre(filtro.intent);
		((ViewGroup) filtros.findViewById(R.id.filter_and_sort_layout_estados)).getChildAt(0).performClick();
		IntentForResult pedidoEstados = proximoParaResultado(filtros, ".DIALOGOESTADOS");
		Activity estados = Anfitriao.abre(pedidoEstados.intent);
		// Clearing every status and pressing done is refused: the alert asks for at least one
		// status and the screen does not finish.
		estados.findViewById(R.id.filtrar_multiselection_bt_clear).performClick();
		estados.findViewById(R.id.filtrar_multiselection_bt_done).performClick();
		assertEquals("Seleccione pelo menos um estado.", alerta());
		assertFalse(estados.isFinishing());
		((ListView) estados.findViewById(R.id.filtrar_multiselection_lista)).performItemClick(null, 2, 0);
		estados.findViewById(R.id.filtrar_multiselection_bt_done).performClick();
		devolve(filtros, pedidoEstados, estados);
		EditText palavras = (EditText) filtros.findViewById(R.id.filter_and_sort_field_palavras);
		palavras.setText("Peugeot");
		// Sending IME_ACTION_DONE to the field runs the keyword count as the keyboard's done key
		// would, so the screen's button text becomes "Ver 1 resultado".
		palavras.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		Anfitriao.espera(() -> Anfitriao.mostra(filtros).contains("Ver 1 resultado"), 10000);
		assertTrue(Anfitriao.mostra(filtros).contains("Activos"));
		filtros.findViewById(R.id.filter_and_sort_layout_search_ads).performClick();
		// The search button finishes the filter screen; its result goes back to the list, whose
		// header then joins category and keyword: 'Carros, Peugeot'.
		devolve(lista, filtro, filtros);
		Anfitriao.espera(() -> Anfitriao.mostra(lista).contains("1 resultado para 'Carros, Peugeot'"), 10000);
		mostrado = Anfitriao.mostra(lista);
		// Only the Activos group is left, holding the one Peugeot ad.
		assertTrue(mostrado, mostrado.contains("Activos (1)") && mostrado.contains("Peugeot 308") && !mostrado.contains("Pendentes"));

		// a search that no ad matches: the list says so
		lista.findViewById(R.id.my_classified_ads_bt_opcoes).performClick();
		Anfitriao.idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_options_bt_filter).performClick();
		IntentForResult outroFiltro = proximoParaResultado(lista, ".FILTERMYADS");
		Activity outrosFiltros = Anfitriao.abre(outroFiltro.intent);
		EditText outrasPalavras = (EditText) outrosFiltros.findViewById(R.id.filter_and_sort_field_palavras);
		outrasPalavras.setText("xyzzy");
		outrasPalavras.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		// Only the keyword changes here; the statuses chosen before are not touched.
		outrosFiltros.findViewById(R.id.filter_and_sort_layout_search_ads).performClick();
		devolve(lista, outroFiltro, outrosFiltros);
		Anfitriao.espera(() -> Anfitriao.mostra(lista).contains("Nenhum anúncio com estes filtros"), 10000);
		assertTrue(Anfitriao.mostra(lista), Anfitriao.mostra(lista).contains("Nenhum anúncio com estes filtros"));
	}

	@Test
	public void detalhesAutorizamFornecedorPausamEPartilham() {
		Activity lista = meusAnuncios(entra());
		// With group 0 collapsed, flat position 2 is the first ad of group 1 (0 is group 0's
		// header, 1 is group 1's).
		Activity activo = abreAnuncio(lista, 1, 2);
		String mostrado = Anfitriao.mostra(activo);
		assertTrue(mostrado, mostrado.contains("Apartamento T2") && mostrado.contains("Pausa") && mostrado.contains("Lisboa, Lisboa, Portugal"));
		activo.findViewById(R.id.row_enviar).performClick();
		// The send row starts an activity with the SENDBYMAIL action.
		assertEquals("com.syromex.vinews.SENDBYMAIL", shadowOf(activo).getNextStartedActivity().getAction());
		// bt_0 is the button labelled "Pausa" on this active ad; the wait ends once the server
		// holds status 3 and an alert starting "O estado" is up.
		activo.findViewById(R.id.my_classified_ad_bt_0).performClick();
		Anfitriao.espera(() -> servidor.store().ad("AD1003").status == 3 && alerta().startsWith("O estado"), 20000);
		assertEquals(3, servidor.store().ad("AD1003").status);

		Activity pendente = abreAnuncio(lista, 0, 1);
		assertTrue(Anfitriao.mostra(pendente).contains("Autorizar fornecedor de conteúdos"));
		// bt_2 on the pending ad authorizes the content provider: the server sets status 1 and
		// providerStatus "1".
		pendente.findViewById(R.id.my_classified_ad_bt_2).performClick();
		Anfitriao.espera(() -> "O estado dos anúncios foi alterado.".equals(alerta()), 20000);
		assertEquals(1, servidor.store().ad("AD1005").status);
		assertEquals("1", servidor.store().ad("AD1005").providerStatus);
		// back on the list, its groups are counted again for the user's country
		Instrumentation instrumentacao = new Instrumentation();
		instrumentacao.callActivityOnPause(lista);
		// Pausing and resuming the list makes it count its groups again: Activos 3 - 1 paused + 1
		// authorized = 3, Em pausa 1 + 1 = 2, and no Pendentes group.
		instrumentacao.callActivityOnResume(lista);
		Anfitriao.idle();
		String grupos = grupos(lista);
		assertTrue(grupos, grupos.contains("Activos (3)") && grupos.contains("Em pausa (2)") && !grupos.contains("Pendentes"));
	}

	/** Twenty more active ads: their details page on past the second page after the user has left for another screen and come back. */
	@Test
	public void detalhesContinuamAPaginarDepoisDeVoltarDeOutroEcra() throws Exception {
		// Store.Ad's String constructor is not public, so reflection with setAccessible builds the
		// extra ads.
		java.lang.reflect.Constructor<Store.Ad> novo = Store.Ad.class.getDeclaredConstructor(String.class);
		novo.setAccessible(true);
		Store.Ad modelo = servidor.store().ad("AD1001");
		// i from 10 to 29 gives twenty keys, AD4010 to AD4029, each copying AD1001's owner,
		// category, country, expiry and fields, with status 1 and its own title.
		for (int i = 10; i < 30; i++) {
			Store.Ad a = novo.newInstance("AD40" + i);
			a.owner = modelo.owner;
			a.category = modelo.category;
			a.country = modelo.country;
			a.status = 1;
			// Times are spaced 1000 apart below the model's: i = 10 gives modified - 10000, i = 29
			// gives modified - 29000.
			a.created = a.modified = modelo.modified - 1000 * i;
			a.expires = modelo.expires;
			a.fields.putAll(modelo.fields);
			a.fields.put("102", "Carro de teste " + i);
			servidor.store().ads.put(a.key, a);
		}
		Activity detalhes = abreAnuncio(meusAnuncios(entra()), 1, 2);
		TextView contador = (TextView) detalhes.findViewById(R.id.my_classified_ad_tag);
		// 23 active ads: the 3 there before plus the 20 added.
		assertEquals("1/23", contador.getText().toString());
		// The wait lasts until group 1 in the static MyClassifiedAds.grupos holds 20 ads, three
		// short of 23.
		Anfitriao.espera(() -> MyClassifiedAds.grupos.get(1).getAnuncios().size() == 20, 20000);
		Instrumentation instrumentacao = new Instrumentation();
		instrumentacao.callActivityOnPause(detalhes);
		instrumentacao.callActivityOnResume(detalhes);
		// Clicking up to 21/23 needs at least one ad past the 20 held, so more must be loaded
		// after the pause and resume.
		for (int n = 2; n <= 21; n++) {
			detalhes.findViewById(R.id.my_classified_ad_bt_seguinte).performClick();
			// A new final string each pass, so the lambda can capture it.
			String esperado = n + "/23";
			Anfitriao.espera(() -> esperado.equals(contador.getText().toString()), 20000);
			assertEquals(esperado, contador.getText().toString());
		}
	}

	@Test
	public void mudancaDeEstadoRecusadaMostraOErroDoServidor() {
		Activity lista = meusAnuncios(entra());
		Activity pendente = abreAnuncio(lista, 0, 1);
		// Kept so the check below shows that a refused change leaves providerStatus alone.
		String fornecedor = servidor.store().ad("AD1005").providerStatus;
		// The server's copy turns to status 1 while the screen still shows the ad as pending, so
		// the change from bt_3 is refused with error 24.
		servidor.store().ad("AD1005").status = 1;
		pendente.findViewById(R.id.my_classified_ad_bt_3).performClick();
		String erro24 = pendente.getString(R.string.error_code_24);
		Anfitriao.espera(() -> erro24.equals(alerta()), 20000);
		assertEquals(erro24, alerta());
		assertEquals(fornecedor, servidor.store().ad("AD1005").providerStatus);
		servidor.store().ad("AD1005").status = 6;

		Activity activo = abreAnuncio(lista, 1, 2);
		// Status 5 on the server makes the pause from bt_0 come back as error 26, and the status
		// stays 5.
		servidor.store().ad("AD1003").status = 5;
		activo.findViewById(R.id.my_classified_ad_bt_0).performClick();
		String erro26 = activo.getString(R.string.error_code_26);
		Anfitriao.espera(() -> erro26.equals(alerta()), 20000);
		assertEquals(erro26, alerta());
		assertEquals(5, servidor.store().ad("AD1003").status);
	}

	@Test
	public void editarAnuncioGuardaCamposEFotosEOsDetalhesMostram() {
		Activity lista = meusAnuncios(entra());
		Activity detalhes = abreAnuncio(lista, 1, 2);
		detalhes.findViewById(R.id.my_classified_ad_bt_3).performClick();
		// bt_3 on the details opens the edit screen.
		Activity editar = Anfitriao.segue(30000);
		assertTrue(Anfitriao.mostra(editar).contains("Editar anúncio"));
		// EditAd.paths is static; the photos screen is opened only once it holds two entries and
		// the first is not empty.
		Anfitriao.espera(() -> EditAd.paths.size() == 2 && !EditAd.paths.get(0).isEmpty(), 20000);
		editar.findViewById(R.id.new_ad_step5_layout_photos).performClick();
		IntentForResult pedidoFotos = proximoParaResultado(editar, ".EDITFOTOS");
		Activity fotos = Anfitriao.abre(pedidoFotos.intent);
		((GridView) fotos.findViewById(R.id.new_ad_step1_grid)).performItemClick(null, 0, 0);
		Anfitriao.idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_options_photo_bt_delete).performClick();
		fotos.findViewById(R.id.new_ad_step1_bt_next).performClick();
		devolve(editar, pedidoFotos, fotos);
		// The fields are found by their current text, walking every EditText in the window with
		// campos().
		for (EditText campo : campos(editar.getWindow().getDecorView(), new ArrayList<>())) {
			if (campo.getText().toString().startsWith("Apartamento T2"))
				campo.setText("Apartamento T2 renovado em Alvalade");
			if (campo.getText().toString().equals("250000.00"))
				campo.setText("245000");
		}
		editar.findViewById(R.id.new_ad_step5_bt_insert).performClick();
		assertTrue(Anfitriao.espera(editar::isFinishing, 30000));
		Store.Ad ad = servidor.store().ad("AD1003");
		assertEquals("Apartamento T2 renovado em Alvalade", ad.fields.get("102"));
		assertEquals("245000", ad.fields.get("104"));
		assertEquals("2, 3", ad.fields.get("142"));
		assertEquals(1, ad.photos.size());
		assertEquals("AD1003-2005", ad.photos.get(0).id);
		assertTrue(ad.photos.get(0).main);
		Instrumentation instrumentacao = new Instrumentation();
		instrumentacao.callActivityOnPause(detalhes);
		// Pausing and resuming the details makes it show the saved values; 245000 is shown as "245
		// 000,00 €".
		instrumentacao.callActivityOnResume(detalhes);
		String mostrado = Anfitriao.mostra(detalhes);
		assertTrue(mostrado, mostrado.contains("245 000,00 €") && mostrado.contains("Elevador, Varanda") && mostrado.contains("1/1"));
	}

	@Test
	public void dadosPessoaisMostramEGuardam() {
		Activity myads = entra();
		myads.findViewById(R.id.myads_bt_details).performClick();
		Activity dados = Anfitriao.segue(5000);
		String mostrado = Anfitriao.mostra(dados);
		for (String s : new String[] {"Ana Silva", "14/03/1985", "Feminino", "Euro", "Português"})
			assertTrue(mostrado, mostrado.contains(s));
		dados.findViewById(R.id.personal_details_bt_edit).performClick();
		Activity editar = Anfitriao.segue(5000);
		((EditText) editar.findViewById(R.id.edit_personal_details_row_name).findViewById(R.id.row_activar_conta_option_selected)).setText("Ana Maria Silva");
		editar.findViewById(R.id.edit_personal_details_row_currency).performClick();
		IntentForResult pedido = proximoParaResultado(editar, ".INFORMACAOCONTA");
		Activity moedas = Anfitriao.abre(pedido.intent);
		assertTrue(Anfitriao.mostra(moedas).contains("Libra esterlina"));
		((ListView) moedas.findViewById(R.id.informacao_conta_lista)).performItemClick(null, 2, 0);
		devolve(editar, pedido, moedas);
		assertTrue(Anfitriao.mostra(editar).contains("Libra esterlina"));
		editar.findViewById(R.id.edit_personal_details_bt_save).performClick();
		Anfitriao.espera(() -> "Dados pessoais guardados.".equals(alerta()), 20000);
		Store.User ana = servidor.store().user("ana.silva@example.com");
		assertEquals("Ana Maria Silva", ana.details.optString("Name"));
		assertEquals("12", ana.details.optString("IdCurrency"));
		// Birthdate and time zone were not edited, yet the server still holds them after the save.
		assertEquals("14/03/1985", ana.details.optString("Birthdate"));
		assertEquals("GMT Standard Time", ana.details.optString("IdTimeZone"));
	}

	// ---- helpers

	/** From the app's start, the level menu's Login, which the classifieds home opens; logged in as Ana: My ads. */
	private Activity entra() {
		// Homepage.userToken is static, so it is cleared to keep a login made in an earlier test
		// from carrying over.
		Homepage.userToken = "";
		((MainActivity) Anfitriao.arranca(servidor.url())).goMenu(MainActivity.A_LOGIN);
		Activity login = Anfitriao.segueHomepage(30000);
		((EditText) login.findViewById(R.id.login_field_email)).setText("ana.silva@example.com");
		((EditText) login.findViewById(R.id.login_field_password)).setText("segredo123");
		login.findViewById(R.id.login_bt_login).performClick();
		// A successful login leads to the My ads screen, which is returned.
		return Anfitriao.segue(30000);
	}

	private static Activity meusAnuncios(Activity myads) {
		myads.findViewById(R.id.myads_bt_ads).performClick();
		Activity lista = Anfitriao.segue(30000);
		// The list header, containing "resultado", appears only once the ads have been loaded.
		Anfitriao.espera(() -> Anfitriao.mostra(lista).contains("resultado"), 10000);
		return lista;
	}

	/** Options, then filter or order without a category: the dialog's "select" opens SelectCategory. */
	private static Activity escolheCategoria(Activity lista, int opcao) {
		lista.findViewById(R.id.my_classified_ads_bt_opcoes).performClick();
		Anfitriao.idle();
		// Idling between clicks lets each dialog show before ShadowDialog or ShadowAlertDialog
		// fetches the latest one.
		ShadowDialog.getLatestDialog().findViewById(opcao).performClick();
		Anfitriao.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return Anfitriao.segue(5000);
	}

	/** Expands the group and opens its first ad (flat position in the list). */
	private static Activity abreAnuncio(Activity lista, int grupo, int posicao) {
		ExpandableListView ads = (ExpandableListView) lista.findViewById(R.id.my_classified_ads_list);
		if (!ads.isGroupExpanded(grupo))
			ads.expandGroup(grupo);
		// A flat position reaches a child only after the group has expanded and has children,
		// hence the wait.
		Anfitriao.espera(() -> ads.getExpandableListAdapter().getChildrenCount(grupo) > 0, 10000);
		// With no other group expanded, position 1 is group 0's first ad and position 2 is group
		// 1's first ad.
		ads.performItemClick(null, posicao, 0);
		return Anfitriao.segue(30000);
	}

	/** The next screen the given one starts for a result with that action (screens started without one are passed over). */
	private static IntentForResult proximoParaResultado(Activity ecra, String acao) {
		// A one-element array lets the lambda keep the intent it took; each poll takes one intent
		// off Robolectric's queue, so the ones with other actions are lost.
		IntentForResult[] proximo = new IntentForResult[1];
		Anfitriao.espera(() -> (proximo[0] = shadowOf(ecra).getNextStartedActivityForResult()) != null
				&& proximo[0].intent.getAction().endsWith(acao), 30000);
		return proximo[0];
	}

	/** Hands the finished screen's result back to the screen that asked for it. */
	private static void devolve(Activity quemPediu, IntentForResult pedido, Activity respondeu) {
		// Only a finished screen has a final result; its code and intent go back under the
		// original request code.
		assertTrue(respondeu.isFinishing());
		shadowOf(quemPediu).callOnActivityResult(pedido.requestCode, shadowOf(respondeu).getResultCode(), shadowOf(respondeu).getResultIntent());
		Anfitriao.idle();
	}

	private static String alerta() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Gives "" when no alert is showing, so waits that compare or call startsWith keep polling
		// instead of failing.
		return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
	}

	/** The headers of the list's groups, as the user scrolls past them. */
	private static String grupos(Activity lista) {
		ExpandableListView ads = (ExpandableListView) lista.findViewById(R.id.my_classified_ads_list);
		StringBuilder s = new StringBuilder();
		// getGroupView with a null convertView builds a new header view for each group, and each
		// TextView inside adds one line.
		for (int g = 0; g < ads.getExpandableListAdapter().getGroupCount(); g++)
			for (View v : textos(ads.getExpandableListAdapter().getGroupView(g, false, null, ads), new ArrayList<>()))
				s.append(((android.widget.TextView) v).getText()).append('\n');
		return s.toString();
	}

	/**
	 * Depth-first, so texts come in layout order; EditTexts count too, being TextViews.
	 */
	private static List<View> textos(View v, List<View> l) {
		if (v instanceof android.widget.TextView)
			l.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				textos(((ViewGroup) v).getChildAt(i), l);
		return l;
	}

	/**
	 * Same walk as textos, keeping only EditTexts.
	 */
	private static List<EditText> campos(View v, List<EditText> l) {
		if (v instanceof EditText)
			l.add((EditText) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				campos(((ViewGroup) v).getChildAt(i), l);
		return l;
	}
}
