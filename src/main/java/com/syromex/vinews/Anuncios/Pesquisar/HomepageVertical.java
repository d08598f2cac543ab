/*
 * Shows ad categories as a grid with an ad count per category for the current location, and starts
 * ad searches either from a grid cell or from the search box. getAgregators fetches the counts and
 * the category data in one blocking pass, initAgregators hands them to the grid through static
 * adapter fields, and UpdateCountersTask later refreshes only the counts. search fills the shared
 * getAds request and runs SearchTask, which passes the results to SearchResults through static
 * fields before starting the results screen. selectCategory runs CategoryTask to learn whether the
 * typed expression matches exactly one category. Each task depends on the request fields set just
 * before it is executed.
 */
package com.syromex.vinews.Anuncios.Pesquisar;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.syromex.vinews.Anuncios.Adapters.Adapter_HomePage;
import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Webservices.GetCategories;
import com.syromex.vinews.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class HomepageVertical extends Homepage {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isVertical = true;
		appClosed = false;
		name = ".HOMEPAGEVERTICAL";
	}

	@Override
	protected void onResume() {
		// The intent action is the package string followed by the inherited Homepage name, which
		// onCreate sets to ".HOMEPAGEVERTICAL".
		intent = new Intent(getString(R.string.str_package) + Homepage.name);
		Order.lastChecked = -1;
		// When the chosen location id differs from the previous one, the location is reloaded.
		// Otherwise the previous location object is put back as the current one, so both fields
		// refer to the same object.
		if (!localizacao.getId().equals(prevLocalizacao.getId())) {
			updateLocalizacao();
		} else {
			localizacao = prevLocalizacao;
		}
		super.onResume();
	}

	@Override
	public void updateCounters() {
		UpdateCountersTask updateCountersTask = new UpdateCountersTask();
		updateCountersTask.execute();
	}

	@Override
	public void getAgregators() {
		// An empty search expression asks for counts over all ads in the location. These counts
		// are the input to GetCategories below.
		getSearchCategoryCount.setLocalizacao(localizacao.getId());
		getSearchCategoryCount.setApplicationKey(getString(R.string.ws_applicationKey));
		getSearchCategoryCount.setSearchExpression("");
		getSearchCategoryCount.setEmailUserOwnerAds(emailUserOwnerAds);
		results = new ArrayList<HashMap<String, String>>();

		results = getSearchCategoryCount.execute();
		getCategories = new GetCategories(this);
		getCategories.setApplicationKey(getString(R.string.ws_applicationKey));
		getCategories.setBmp(bmp);
		getCategories.setResults(results);
		getCategories.setImage_number(getString(R.string.hcilibrary));
		getCategories.setCachePath(getCacheDir().toString());
		getCategories.executeVertical();

		// ready is set in both branches, so code that waits on it goes on even after a failure. On
		// failure the error message is prepared here and shown later, when showAlerta is checked.
		if (!getCategories.getShowAlerta()) {
			arrayCategories = getCategories.getArrayCategories();
			ids = getCategories.getIds();
			imagens = getCategories.getImagens();
			quantidades = getCategories.getQuantidades();
			titulos = getCategories.getTitulos();

			ready = true;
		} else {
			alertDialog.setMessage(getString(R.string.erro_webservices));
			showAlerta = true;
			ready = true;
		}
	}

	@Override
	public void initAgregators() {

		// The adapter reads static lists, so these must be set before the grid is bound. The lists
		// are shared with UpdateCountersTask, which changes quantidades in place and then calls
		// notifyDataSetChanged.
		Adapter_HomePage.images = imagens;
		Adapter_HomePage.quantities = quantidades;
		Adapter_HomePage.titles = titulos;
		Adapter_HomePage.ids = ids;

		GridView gridview = (GridView) findViewById(R.id.homepage_grid);
		gridview.setAdapter(adapter_HomePage);

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// A grid tap always searches by category. The position indexes ids and titulos
				// directly, so the grid order must match the order of those lists.
				search(1, position);
			}
		});
	}

	/**
	 * 
	 * Faz a requisição dos anúncios.
	 * 
	 * @param from
	 *            = 0 significa que a pesquisa foi efetuada pelo botão
	 *            search, logo utiliza o campo searchExpression. from = 1
	 *            significa que a pesquisa foi efetuada pelos agregadores,
	 *            logo utiliza a variável selectedCategoria
	 * @param position
	 *            = posição na grid de categorias.
	 */
	private void search(int from, int position) {
		String selectedCategoria;
		if (from == 0) {
			EditText edit_search = (EditText) findViewById(R.id.homepage_edit_search);
			searchExpression = edit_search.getText().toString();
			selectedCategoria = "";
			SearchResults.selectedCategoria = "";
		} else {
			searchExpression = "";
			selectedCategoria = ids.get(position);
			SearchResults.title = titulos.get(position);
			SearchResults.hasCategoria = true;
			SearchResults.selectedCategoria = selectedCategoria;
		}
		// Each search asks for the first page of 10 results with no ordering and no filters. The
		// total number of matches is read back from getAds once the task ends.
		getAds.setSearchExpression(searchExpression);
		getAds.setCategoryList(selectedCategoria);
		getAds.setIdOrderBy("");
		getAds.setPage("1");
		getAds.setResultsPerPage("10");
		getAds.setEmailUserOwnerAds(emailUserOwnerAds);
		getAds.setJsonFilters("");
		getAds.setLocalizacao(localizacao.getId());
		getAds.setApplicationKey(getString(R.string.ws_applicationKey));
		num_anuncios = 0;
		anuncios = new ArrayList<Anuncio>();
		SearchTask searchTask = new SearchTask();
		searchTask.execute();
		// The listener is added after execute has returned, and onPreExecute has already shown the
		// dialog by then. Cancelling the dialog stops the task and closes the dialog.
		searchTask.progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						searchTask.cancel(true);
						searchTask.progressDialog.dismiss();
					}
				});
	}

	/**
	 * 
	 * Obtém o nº de anúncios por categoria para a expressão pesquisada e
	 * verifica se os resultados pertencem a uma única categoria.
	 * 
	 */
	@Override
	public void selectCategory() {
		EditText edit_search = (EditText) findViewById(R.id.homepage_edit_search);
		searchExpression = edit_search.getText().toString();

		getSearchCategoryCount.setLocalizacao(localizacao.getId());
		getSearchCategoryCount.setApplicationKey(getString(R.string.ws_applicationKey));
		getSearchCategoryCount.setSearchExpression(searchExpression);
		getSearchCategoryCount.setEmailUserOwnerAds(emailUserOwnerAds);
		CategoryTask categoryTask = new CategoryTask();
		// The returned result is not used here. onPostExecute stores it in static fields of
		// SearchResults or SelectCategory.
		categoryTask.execute();
		categoryTask.progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						categoryTask.cancel(true);
						categoryTask.progressDialog.dismiss();
					}
				});
	}

	private class CategoryTask extends AsyncTask<Object, Object, Object> {
		private ProgressDialog progressDialog = new ProgressDialog(
				HomepageVertical.this);
		protected ArrayList<HashMap<String, String>> results_aux = new ArrayList<HashMap<String, String>>();
		private ArrayList<String> categorias = new ArrayList<String>();
		private ArrayList<String> idsCategorias = new ArrayList<String>();

		@Override
		protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(HomepageVertical.this)) {
				results_aux = getSearchCategoryCount.execute();
				// Each entry of arrayCategories holds a "Categories" array. Only categories that
				// appear both there and in the count results are collected, and the break keeps
				// each category to one entry even if several maps share its id. An exception stops
				// the rest of that entry only.
				for (int i = 0; i < arrayCategories.length(); i++) {
					try {
						JSONArray arrayCategorias = arrayCategories.getJSONObject(i).getJSONArray("Categories");
						for (int j = 0; j < arrayCategorias.length(); j++) {
							String IdCategory = arrayCategorias.getJSONObject(j).getString("IdCategory");
							for (HashMap<String, String> map : results_aux) {
								if (IdCategory
										.equals(map.get("idCategory"))) {
									categorias.add(arrayCategorias
											.getJSONObject(j).getString("Name"));
									idsCategorias.add(arrayCategorias
											.getJSONObject(j).getString(
													"IdCategory"));
									break;
								}
							}
						}
					} catch (Exception e) {
					}
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			categorias = new ArrayList<String>();
			idsCategorias = new ArrayList<String>();
		}

		@Override
		protected void onPostExecute(Object result) {
			// Exactly one match picks that category for the results screen. For example, if the
			// counts name categories that match two grid categories, the size is 2 and the full
			// count list goes to SelectCategory.results instead. Zero matches take the same
			// branch.
			if (categorias.size() == 1) {
				SearchResults.title = categorias.get(0);
				SearchResults.hasCategoria = true;
				SearchResults.selectedCategoria = idsCategorias.get(0);
			} else {
				SelectCategory.results = new ArrayList<HashMap<String, String>>();
				SelectCategory.results = results_aux;
			}
		}
	}

	private class SearchTask extends AsyncTask<Object, Object, Object> {
		private ArrayList<Anuncio> arrayAnuncios = new ArrayList<Anuncio>();
		private ProgressDialog progressDialog = new ProgressDialog(
				HomepageVertical.this);

		@Override
		protected Object doInBackground(Object... params) {
			// With no connection, arrayAnuncios stays empty and the flag tells onPostExecute to
			// show connectionDialog and skip the results screen.
			if (Utils.checkConnection(HomepageVertical.this))
				arrayAnuncios = getAds.execute();
			else
				noConnection = true;
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
		}

		@Override
		protected void onPostExecute(Object result) {
			progressDialog.dismiss();
			// Each flag is reset after its dialog is shown, so the next search starts clean. A
			// no-connection error is checked before the web service alert.
			if (noConnection) {
				connectionDialog.show();
				noConnection = false;
			} else {
				if (showAlerta) {
					alertDialog.show();
					showAlerta = false;
				} else {
					num_anuncios = getAds.getNumResultados();
					// anuncios was replaced with a new list in search, so after addAll it holds
					// only this search's page. The bundle always sends "from" as 0, together with
					// the total number of matches and the typed expression, which is empty for a
					// grid search.
					anuncios.addAll(arrayAnuncios);
					SearchResults.anuncios = anuncios;
					Intent itemintent = new Intent(
							getString(R.string.str_package) + ".SEARCHRESULTS");
					Bundle b = new Bundle();
					b.putInt("from", 0);
					b.putInt("total", num_anuncios);
					b.putString("pesquisa", searchExpression);
					itemintent.putExtra(Intent.EXTRA_INTENT, b);
					startActivity(itemintent);
				}
			}
		}
	}

	private class UpdateCountersTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {

			getSearchCategoryCount.setLocalizacao(localizacao.getId());
			getSearchCategoryCount.setApplicationKey(getString(R.string.ws_applicationKey));
			getSearchCategoryCount.setSearchExpression("");
			getSearchCategoryCount.setEmailUserOwnerAds(emailUserOwnerAds);
			results = new ArrayList<HashMap<String, String>>();

			results = getSearchCategoryCount.execute();
			return null;
		}

		@Override
		protected void onPreExecute() {
			// The counts are blanked with a space before the request starts, so old numbers are
			// not shown while the update runs.
			agregators.clear();
			for (int i = 0; i < quantidades.size(); i++) {
				quantidades.set(i, " ");
			}
			adapter_HomePage.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Object result) {
			int total = 0;
			int i;
			// Each grid id takes the "resultsFound" value of the first map with the same
			// "idCategory", or "0" if none matches. For example, with ids [A, B] and results
			// holding only A→5, quantidades becomes ["5", "0"] and total is 5. Each value must be
			// an integer string for parseInt.
			for (i = 0; i < ids.size(); i++) {
				String quantidade = "0";
				for (HashMap<String, String> res : results) {
					if (ids.get(i).equals(res.get("idCategory"))) {
						quantidade = res.get("resultsFound");
						break;
					}
				}
				quantidades.set(i, quantidade);
				adapter_HomePage.notifyDataSetChanged();
				total += Integer.parseInt(quantidade);

			}
			// A total of zero over all categories means the location has no ads, so the dead-end
			// dialog names the location.
			if (total == 0) {
				deadEndRegionDialog.setMessage(getString(R.string.dead_end_region1) + " "
						+ HomepageVertical.localizacao.getNome()
						+ getString(R.string.dead_end_region2));
				deadEndRegionDialog.show();
			}
		}
	}
}
