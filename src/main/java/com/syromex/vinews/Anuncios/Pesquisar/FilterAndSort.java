/*
 * Shows a search-filter screen. It builds one row for each primary and secondary Filtro, lets the
 * user toggle checkbox filters or open a selection activity for each other filter, and shows a
 * live count of matching results. On create it deep-copies the shared static filter lists and the
 * SearchResults strings, so goBack can restore them if the user leaves without searching. Each
 * resume redraws the row summaries, clears filters that depend on the last edited one, rebuilds
 * SearchResults.filtros and starts a background counter request. A Handler then writes the count
 * onto the search button. Filters pass between activities through public static fields, not intent
 * extras.
 */
package com.syromex.vinews.Anuncios.Pesquisar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Adapters.Adapter_Filtrar_Multiselection;
import com.syromex.vinews.Anuncios.Adapters.ExpandableListAdapter_Filtrar_Multiselection;
import com.syromex.vinews.Anuncios.Objects.Filtro;
import com.syromex.vinews.Anuncios.Objects.IconLoader;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Objects.Value;
import com.syromex.vinews.Anuncios.Webservices.GetFieldValues;
import com.syromex.vinews.Anuncios.Webservices.GetSearchCounter;
import com.syromex.vinews.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterAndSort extends Activity {

	private IconLoader			iconLoader;
	private Bitmap 				bmp;
	/**
	 * Primary and secondary filter lists, shared as statics with SearchResults and the selection
	 * activities. Those activities edit the same Filtro objects by reference.
	 */
	public static ArrayList<Filtro>		filtrosPri 						= new ArrayList<Filtro>();
	public static ArrayList<Filtro>		filtrosSec 						= new ArrayList<Filtro>();
	/**
	 * Parallel lists of row views, one entry per non-checkbox filter in list order.
	 * actualizaSelectedOptions walks them with an index that skips "C" filters, so their order
	 * must match addFiltos.
	 */
	private ArrayList<LinearLayout>		fieldsPri						= new ArrayList<LinearLayout>();
	private ArrayList<LinearLayout>		fieldsSec						= new ArrayList<LinearLayout>();
	private ArrayList<TextView>			fieldsOptionsPri				= new ArrayList<TextView>();
	private ArrayList<TextView>			fieldsOptionsSec				= new ArrayList<TextView>();
	private ArrayList<TextView>			fieldsSelectedOptionsPri		= new ArrayList<TextView>();
	private ArrayList<TextView>			fieldsSelectedOptionsSec		= new ArrayList<TextView>();
	/**
	 * Id passed to limpaDependentes on the next resume. It is reset to this initial value after
	 * every resume, so a filter is only treated as edited once.
	 */
	public static String				idFiltroEditado 				= "m4n3k4s@wow";
	/**
	 * All checkbox rows from both lists, kept so clear() can untick them.
	 */
	private	ArrayList<CheckBox>			checkBoxes 						= new ArrayList<CheckBox>();
	private GetFieldValues 				getFieldValues;
	private	GetSearchCounter			getSearchCounter;
	/**
	 * Written by the counter thread and read by the UI Handler once the thread posts its message.
	 */
	private String 						num_results						= "";
	private Button						bt_search;
	private EditText					field_palavras;
	/**
	 * When true, goBack re-runs the search after restoring the backed-up state, and then resets
	 * the flag.
	 */
	public static Boolean				fromSelectCategory				= false;
	/**
	 * Labels of ticked checkbox filters, each prefixed with ", ". For example ", Parking, Garden".
	 * onPause appends this to SearchResults.filtros.
	 */
	public static String				checksFiltros					= "";	
	/**
	 * Deep copies taken in onCreate. goBack puts them back into the static lists when the user
	 * leaves without searching.
	 */
	private ArrayList<Filtro> 			backup_filtrosPri;
	private ArrayList<Filtro> 			backup_filtrosSec;
	private String						backupFiltros, backupExpression, backupJsonFilters;
	/**
	 * Guards against opening two FiltersTasks from repeated taps. It is set when a row is tapped
	 * and cleared on cancel or resume.
	 */
	private Boolean						show_dialogo 					= false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	  

		setContentView(R.layout.filter_and_sort);

		iconLoader = new IconLoader(getApplicationContext());
		bmp = Utils.getImage(this, "icone_website");

		//Guardar os filtros recebidos e as palavras pesquisadas
		backup_filtrosPri = new ArrayList<Filtro>(); backup_filtrosSec = new ArrayList<Filtro>();
		// Saves the current search expression, summary text and JSON filters, so goBack can
		// restore them exactly.
		backupExpression = SearchResults.extra_expresion; backupFiltros = SearchResults.filtros; backupJsonFilters = SearchResults.jsonFilters;

		// Builds a deep copy of each Filtro. The constructor gets the live values list, but
		// setValues then swaps in fresh Value copies with their selected flags. The selected-value
		// strings are copied as well, so later edits to the originals don't reach the backup.
		for(Filtro f : filtrosPri) {
			backup_filtrosPri.add(new Filtro(f.getDefaultValue(), f.getFilterType(), f.getLabel(), f.getDependsOn(), f.getAdField(), f.getId(), f.getSuggestions(), f.getValues(), f.getImageUrl()));
			backup_filtrosPri.get(backup_filtrosPri.size() - 1).setUtilizado(f.isUtilizado());
			ArrayList<Value> values = new ArrayList<Value>(); 
			for(Value v : f.getValues()) { values.add(new Value(v.getValue(), v.getFather(), v.getLabel())); values.get(values.size() - 1).setSelected(v.isSelected()); }
			backup_filtrosPri.get(backup_filtrosPri.size() - 1).setValues(values);			
			ArrayList<String> selectedValues = new ArrayList<String>(); 
			for(String s : f.getSelectedValues()) { selectedValues.add(s); }
			backup_filtrosPri.get(backup_filtrosPri.size() - 1).setSelectedValues(selectedValues);			
		}
		for(Filtro f : filtrosSec) {
			backup_filtrosSec.add(new Filtro(f.getDefaultValue(), f.getFilterType(), f.getLabel(), f.getDependsOn(), f.getAdField(), f.getId(), f.getSuggestions(), f.getValues(), f.getImageUrl()));
			backup_filtrosSec.get(backup_filtrosSec.size() - 1).setUtilizado(f.isUtilizado());
			ArrayList<Value> values = new ArrayList<Value>(); 
			for(Value v : f.getValues()) { values.add(new Value(v.getValue(), v.getFather(), v.getLabel())); values.get(values.size() - 1).setSelected(v.isSelected()); }
			backup_filtrosSec.get(backup_filtrosSec.size() - 1).setValues(values);
			ArrayList<String> selectedValues = new ArrayList<String>(); 
			for(String s : f.getSelectedValues()) { selectedValues.add(s); }
			backup_filtrosSec.get(backup_filtrosSec.size() - 1).setSelectedValues(selectedValues);
		}

		//-------- Ecra ---------
		//- Principal -
		LinearLayout layout = (LinearLayout) findViewById(R.id.filter_and_sort_recipiente_filter_principal);
		// Adds rows for the primary filters and fills the three parallel view lists used later to
		// update row text and enabled state.
		addFiltos(layout, filtrosPri, fieldsSelectedOptionsPri, fieldsOptionsPri, fieldsPri);

		//- Expanded -			
		LinearLayout layout1 = (LinearLayout) findViewById(R.id.filter_and_sort_recipiente_filter_secundario); 
		// A grey separator line sits above the secondary rows. addFiltos only adds separators
		// between rows, not before the first one.
		ImageView linha = new ImageView(FilterAndSort.this); linha.setImageResource(R.drawable.grey_line); linha.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); layout1.addView(linha);
		addFiltos(layout1, filtrosSec, fieldsSelectedOptionsSec, fieldsOptionsSec, fieldsSec);

		//- Collapsed -
		LinearLayout bt_collapsed = (LinearLayout) findViewById(R.id.row_collapsed);
		//resto do botao
		bt_collapsed.findViewById(R.id.row_filtro_layout_final).setVisibility(View.VISIBLE);
		//simbolo
		ImageView icon = (ImageView) bt_collapsed.findViewById(R.id.row_filtro_img); icon.setVisibility(View.VISIBLE);	icon.setImageResource(R.drawable.expander_ic_minimized);  
		//texto
		TextView tag = ((TextView) bt_collapsed.findViewById(R.id.row_filtro_text)); tag.setText(getString(R.string.outros_filtros));
		//evento
		bt_collapsed.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Tapping the collapsed header hides it and shows the expanded block with the
				// secondary filters; the expanded header's click reverses this.
				findViewById(R.id.filter_and_sort_layout_collapsed).setVisibility(View.GONE);
				findViewById(R.id.filter_and_sort_layout_expanded).setVisibility(View.VISIBLE);
			}
		});

		//- Expanded - 
		LinearLayout bt_expanded = (LinearLayout) findViewById(R.id.row_expanded);	bt_expanded.findViewById(R.id.row_filtro_layout_final).setVisibility(View.VISIBLE);
		//simbolo
		((ImageView) bt_expanded.findViewById(R.id.row_filtro_img)).setImageResource(R.drawable.expander_ic_maximized);
		//texto
		TextView tag1 = ((TextView) bt_expanded.findViewById(R.id.row_filtro_text)); tag1.setText(getString(R.string.outros_filtros));
		//evento
		bt_expanded.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				findViewById(R.id.filter_and_sort_layout_collapsed).setVisibility(View.VISIBLE);
				findViewById(R.id.filter_and_sort_layout_expanded).setVisibility(View.GONE);
			}
		});

		//se algum filtro no "expander" estiver a ser utilizado vai directamente para o "expanded"
		for(Filtro filtro : filtrosSec) {
			if(filtro.isUtilizado()) {
				findViewById(R.id.filter_and_sort_layout_collapsed).setVisibility(View.GONE);
				findViewById(R.id.filter_and_sort_layout_expanded).setVisibility(View.VISIBLE);
				break;
			}
		}

		//-- Botoes --
		//"Limpar Filtros"
		findViewById(R.id.filter_and_sort_bt_clear).setOnClickListener(new View.OnClickListener() {public void onClick(View v) { clear(); }});
		//procurar + voltar ao ecra de resultados	
		bt_search = (Button) findViewById(R.id.filter_and_sort_layout_search_ads); 
		// The screen is closed and the typed words are copied into SearchResults before the search
		// is triggered. Message 0 to handlerSearch makes SearchResults run the search again.
		bt_search.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
			finish();
			//procurar de novo
			SearchResults.extra_expresion = field_palavras.getText().toString();
			SearchResults.handlerSearch.sendEmptyMessage(0);
		}});
		//"Palavras"
		field_palavras = (EditText) findViewById(R.id.filter_and_sort_field_palavras);
		field_palavras.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Fires on the IME Done action, or on Enter or KEYCODE_9 in a key event. Returning
				// true consumes every editor action, including ones that don't match.
				if(actionId == EditorInfo.IME_ACTION_DONE || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_9))) {	

					//Esconder teclado
					InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden first, then the result count is refreshed with the
					// new words.
					in.hideSoftInputFromWindow(field_palavras.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					actualizaContadores();

				}return true;
			}});
		// Pressing Back while the field has focus refreshes the count. Returning false lets the
		// key go on to onKeyDown, which then calls goBack.
		field_palavras.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
					actualizaContadores();
				}return false;
			}});
		// Pre-fills the field with the words from the current search. This runs before onResume,
		// so the first counter request already includes them.
		field_palavras.setText(SearchResults.extra_expresion);
		//------------------------

		//inicializar servicos
		getFieldValues = new GetFieldValues(FilterAndSort.this); 
		// The field-values service is scoped by country id, while the counter service uses the
		// location id and the current search settings from SearchResults and Homepage.
		getFieldValues.setLocalizacao(Homepage.localizacao.getIdPais());
		getSearchCounter = new GetSearchCounter(FilterAndSort.this);
		getSearchCounter.setLocalizacao(Homepage.localizacao.getId());
		getSearchCounter.setApplicationKey(getString(R.string.ws_applicationKey));
		getSearchCounter.setIdOrderBy(SearchResults.idOrderBy);
		getSearchCounter.setCategoryList(SearchResults.selectedCategoria);
		getSearchCounter.setEmailUserOwnerAds(Homepage.emailUserOwnerAds);

	}

	//clicar na seta de voltar no telemovel
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press, with no repeats, is handled. It restores the saved state
		// instead of keeping the edits.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			goBack();
			return true;
		}return super.onKeyDown(keyCode, event);
	}

	//Voltar para o ecra "Search Results"(trazer de novo para a frente, mas não actualiza a pesquisa)
	//so e utilizado no caso de quer voltar sem realizar alguma procura com base na seleccao de filtros
	public void goBack() {
		//voltar a meter os filtros das procuras dadas
		filtrosPri.clear(); filtrosPri.addAll(backup_filtrosPri); 
		filtrosSec.clear(); filtrosSec.addAll(backup_filtrosSec);
		//voltar ao ecra de resultados
		Intent itemintent = new Intent(getString(R.string.str_package) + ".SEARCHRESULTS");
		// REORDER_TO_FRONT brings the existing results activity forward instead of creating a new
		// one. Its search is only re-run when fromSelectCategory is set.
		itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); startActivity(itemintent); 
		SearchResults.filtros = backupFiltros; SearchResults.extra_expresion = backupExpression; SearchResults.jsonFilters = backupJsonFilters;
		if(fromSelectCategory) {
			//voltar a procurar como tinha sido inicialmente
			fromSelectCategory = false;
			SearchResults.handlerSearch.sendEmptyMessage(0);
		}
		finish();
	}

	@Override
	protected void onPause() {
		// Adds the checkbox labels to the summary, then drops the first two characters. Every
		// entry is prefixed with ", ", so ", Red, Parking" becomes "Red, Parking". If the combined
		// string is empty, nothing is cut.
		SearchResults.filtros += checksFiltros; if(SearchResults.filtros.length() > 0) { SearchResults.filtros = SearchResults.filtros.substring(2); }super.onPause();
	}

	//async task que prepara os valores do filtro e depois abre a activity respetiva
	private class FiltersTask extends AsyncTask<Object, Object, Object> { 

		/**
		 * The progress dialog is created with the task, so each tap gets its own dialog.
		 * reencaminhaFiltro adds a cancel listener after execute.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(FilterAndSort.this);  
		private Filtro filtro;

		/**
		 * preparaFiltro may make blocking web-service calls through getDependentes, so it runs off
		 * the UI thread. The result value is not used.
		 */
		protected Object doInBackground(Object... params) { preparaFiltro(filtro); return 1; }

		protected void onPreExecute() { progressDialog.setMessage(getString(R.string.loading_wait)); progressDialog.show(); progressDialog.setCancelable(true); }

		/**
		 * Runs on the UI thread after preparation and starts the selection activity for this
		 * filter.
		 */
		protected void onPostExecute(Object result) { progressDialog.dismiss(); goFiltro(filtro); }

	}	
	private void reencaminhaFiltro(final ArrayList<Filtro> filtros, final int position) {
		// The filter is picked by position in the given list, the same index captured by the row's
		// click listener.
		final FiltersTask filterTask = new FiltersTask(); filterTask.filtro = filtros.get(position); filterTask.execute();
		// Cancelling the dialog cancels the task and clears show_dialogo, so the row can be tapped
		// again.
		filterTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {public void onCancel(DialogInterface dialog) { filterTask.cancel(true); filterTask.progressDialog.dismiss(); show_dialogo = false; }});
	}
	private void preparaFiltro(Filtro filtro) {

		// Types "L", "M" and "R" use a list of selectable values, "D" uses a min and max pair, and
		// "C" rows never reach here because they are checkboxes.
		if(filtro.getFilterType().equals("L") || filtro.getFilterType().equals("M") || filtro.getFilterType().equals("R")) {

			//se o filtro depende de outro preenche-o com os seu valores
			if(filtro.getDependsOn().length() > 0) {
				//se não houver records é porque ainda não foi populado
				if(filtro.getValues().size() == 0) { getDependentes(filtro); }
				//se houver records apenas colocar os records no adaptador
				else { ExpandableListAdapter_Filtrar_Multiselection.groups = filtro.getGroups(); ExpandableListAdapter_Filtrar_Multiselection.children = filtro.getChildren(); }
			}
			// The plain multiselect adapter gets the filter's values through a static field. This
			// is set even for dependent filters, after their values were fetched.
			Adapter_Filtrar_Multiselection.values = filtro.getValues();

		}
		else if(filtro.getFilterType().equals("D")) {

			// Seeds two empty strings as min and max, so index 0 and index 1 exist for the numeric
			// screen and for the range text built in actualizaSelectedOptions.
			if(filtro.getSelectedValues().size() == 0) { filtro.addSelectedValue(""); filtro.addSelectedValue(""); }

		}
	}
	/**
	 * Passes the Filtro to the next activity through a static field, so that activity edits the
	 * same object this screen later reads.
	 */
	private void goFiltro(Filtro filtro) {

		if(filtro.getFilterType().equals("L") || filtro.getFilterType().equals("M") || filtro.getFilterType().equals("R")) {

			//selecionar o valores que podem ser escolhidos  (se depender de outro filtro vai para a activity *Dep)
			if(filtro.getDependsOn().length() > 0) {
				// A filter with a dependsOn id opens the dependent multiselect screen, which uses
				// the grouped children prepared by getDependentes.
				Filtrar_Multiselection_Dep.filtro = filtro; Intent intent = new Intent(getString(R.string.str_package) + ".FILTRARMULTISELECTIONDEP"); startActivity(intent);
			}
			else { 
				Filtrar_Multiselection.filtro = filtro; Intent intent = new Intent(getString(R.string.str_package) + ".FILTRARMULTISELECTION"); startActivity(intent);
			}

		}
		else if(filtro.getFilterType().equals("D")) {

			//selecionar o "mínimo" e "máximo"
			Filtrar_Numeric.filtro = filtro; Intent intent = new Intent(getString(R.string.str_package) + ".FILTRARNUMERIC"); startActivity(intent);

		}
	}

	/**
	 * Rebuilds a dependent filter's values from its parent's selected values, one server call per
	 * selected parent value. For example, with a parent that has two values selected, the
	 * dependent filter ends up with two groups, each named after a parent label and holding the
	 * values fetched for it.
	 */
	private void getDependentes(Filtro filtro) {

		//procurar o filtro "father" nos principais filtros
		Filtro filtroFather = null;
		// The parent is looked up by id in both lists. If an id matches in both, the match in the
		// secondary list is the one kept.
		for(Filtro f : filtrosPri) { if(filtro.getDependsOn().equals(f.getId())) { filtroFather = f; break; } }
		//procurar o filtro "father" nos secundarios filtros
		for(Filtro f : filtrosSec) { if(filtro.getDependsOn().equals(f.getId())) { filtroFather = f; break; } }
		//se encontrou o filtro father, apaga os valores do filtro dependente e vai buscar os que estao relacionados
		//com os valores em que o filtro father esta selecionado
		if(filtroFather != null) {
			// Old values, children and groups are cleared first, so values from a parent selection
			// that changed don't remain.
			filtro.clearValues(); filtro.clearChildren(); filtro.clearGroups();
			//se exist algum valor selecionado
			if(filtroFather.getSelectedValues().size() > 0) {
				//percorre os valores do filtro father
				for(int i = 0; i < filtroFather.getValues().size(); i++) {
					//se o valor em questão estiver selecionado
					if(filtroFather.getValues().get(i).isSelected()) {
						//vai buscar os valores deste pai ao servidor
						getFieldValues.setFieldID(filtro.getId()); getFieldValues.setParentID(filtro.getDependsOn()); getFieldValues.setParentValue(filtroFather.getValues().get(i).getValue());
						// A blocking call. This method is only reached from
						// FiltersTask.doInBackground, so it runs off the UI thread.
						ArrayList<Value> values = getFieldValues.execute();
						// Values are added both to the flat list and as a child list, and the
						// group label is added in the same step, so groups and children stay
						// aligned by index.
						filtro.addValues(values); filtro.addChildren(values); filtro.addGroup(filtroFather.getValues().get(i).getLabel());
					}
				}
			}
			//colocar os valores no adaptador
			ExpandableListAdapter_Filtrar_Multiselection.children = filtro.getChildren();
			// A parent with nothing selected leaves both lists empty, and these empty lists are
			// still handed to the adapter.
			ExpandableListAdapter_Filtrar_Multiselection.groups = filtro.getGroups();
		}
	}

	protected void onResume() {
		// Uses the id of the last edited filter to clear its dependents, then resets it. Focus on
		// the words field is restored because tapping a row turns it off.
		updateEcra(idFiltroEditado); idFiltroEditado = "m4n3k4s@wow"; show_dialogo = false; field_palavras.setFocusable(true); field_palavras.setFocusableInTouchMode(true); super.onResume(); 
	}

	/**
	 * lastUpdated is the id of the filter whose dependents must be cleared. A value that matches
	 * no dependsOn clears nothing.
	 */
	private void updateEcra(final String lastUpdated) {
		//actualizar os filtros selecionados e colocar as respetivas descrições
		new Thread() { public void run() { 
			// run() is called directly, not start(), so this body runs on the calling thread and
			// finishes before actualizaContadores reads the filters. The summary string is rebuilt
			// from empty on each call.
			SearchResults.filtros = "";
			limpaDependentes(lastUpdated);
			actualizaSelectedOptions(filtrosPri, fieldsSelectedOptionsPri, fieldsOptionsPri, fieldsPri, lastUpdated); 
			actualizaSelectedOptions(filtrosSec, fieldsSelectedOptionsSec, fieldsOptionsSec, fieldsSec, lastUpdated);  
		} }.run();
		//actualizar o numero de resultados dos filtrados atuais
		actualizaContadores();
	}

	/**
	 * Recursive. A filter depending on idPai is cleared, and then every filter depending on that
	 * filter is cleared too. For a chain such as region to district to street, a change to region
	 * clears both district and street. Only list types "L", "M" and "R" are cleared.
	 */
	private void limpaDependentes(String idPai) {
		//limpar os filtros que dependem do filtro alterado e os que dependem destes
		ArrayList<Filtro> todos = new ArrayList<Filtro>(filtrosPri); todos.addAll(filtrosSec);
		for(Filtro f : todos) {
			if(f.getDependsOn().equals(idPai) && (f.getFilterType().equals("L") || f.getFilterType().equals("M") || f.getFilterType().equals("R"))) { f.clearSelectedValue(); f.clearValues(); f.clearChildren(); f.clearGroups(); limpaDependentes(f.getId()); }
		}
	}

	/**
	 * Refreshes each non-checkbox row. It enables or greys out rows whose parent filter is used or
	 * unused, writes the row's selection summary, and adds each label to SearchResults.filtros
	 * with a ", " prefix.
	 */
	private void actualizaSelectedOptions(ArrayList<Filtro> filtros, ArrayList<TextView> fieldsSelectedOptions, ArrayList<TextView> fieldsOptions, ArrayList<LinearLayout> fields, String lastUpdated) {
		String str = ""; 
		// i walks all filters, while j walks only the row views. Checkbox filters have no row
		// view, so they skip before j is increased.
		for(int i = 0, j = 0; i < filtros.size(); i++) {			
			if(filtros.get(i).getFilterType().equals("C")) { continue; }
			// The parent is only searched for in the same list, so a parent in the other list
			// leaves the row's enabled state as it was.
			if(filtros.get(i).getDependsOn().length() > 0) {
				for(Filtro f : filtros) {
					if(f.getId().equals(filtros.get(i).getDependsOn())) {
						if(f.isUtilizado()) {								
							// Full alpha (255) marks a row with a used parent as active, and alpha
							// 125 greys out a row whose parent is unused, together with disabling
							// clicks.
							fieldsSelectedOptions.get(j).setTextColor(Color.argb(255, 0, 0, 0));
							fieldsOptions.get(j).setTextColor(Color.argb(255, 0, 0, 0));;
							fields.get(j).setClickable(true); fields.get(j).setFocusable(true); fields.get(j).setEnabled(true);
						}
						else {								
							fieldsSelectedOptions.get(j).setTextColor(Color.argb(125, 0, 0, 0));
							fieldsOptions.get(j).setTextColor(Color.argb(125, 0, 0, 0));;
							fields.get(j).setClickable(false); fields.get(j).setFocusable(false); fields.get(j).setEnabled(false);
						}
						break;
					}
				}
			}
			//se o filtro e multiselecao
			if(filtros.get(i).getFilterType().equals("L") || filtros.get(i).getFilterType().equals("M") || filtros.get(i).getFilterType().equals("R")) {
				//se este filtro depende do filtro que foi alterado, limpa os seus valores
				if(filtros.get(i).getDependsOn().equals(lastUpdated)) { filtros.get(i).clearSelectedValue(); filtros.get(i).clearValues(); filtros.get(i).clearChildren(); filtros.get(i).clearGroups(); str = ""; limpaDependentes(filtros.get(i).getId()); }
				else if(filtros.get(i).isUtilizado()) {
					//percorre todos os valores selecionados neste filtro
					str = ""; Boolean first_str = true;
					// For each selected value string, the matching Value's label is found.
					// Selected strings with no matching Value add nothing. Example: selected
					// ["3","7"] with labels "Red" and "Blue" gives the row text "Red, Blue".
					for(int k = 0; k < filtros.get(i).getSelectedValues().size(); k++) {
						//percorre os valores que estao no filtro
						for(Value value : filtros.get(i).getValues())
							//se o valor do filtro for igual ao valor selecionado
							if(value.getValue().equals(filtros.get(i).getSelectedValues().get(k))) {
								//mostra a descrição deste valor (nome)
								SearchResults.filtros += ", " + value.getLabel();
								str += first_str?value.getLabel():", " + value.getLabel();
								first_str = false;
								break;
							}
					}
				}				
			}
			//se o filtro e intervalo
			else if(filtros.get(i).getFilterType().equals("D")) {				
				if(filtros.get(i).isUtilizado()) {
					// Range text depends on which end is empty. ["", "500"] gives "(<500)",
					// ["100", ""] gives "(>100)", and any other pair gives "(100 to 500)" using
					// the localised word.
					if(filtros.get(i).getSelectedValues().get(0).length() == 0 && filtros.get(i).getSelectedValues().get(1).length() > 0) { str = "(<" + filtros.get(i).getSelectedValues().get(1) + ")"; }
					else if(filtros.get(i).getSelectedValues().get(0).length() > 0 && filtros.get(i).getSelectedValues().get(1).length() == 0) { str = "(>" + filtros.get(i).getSelectedValues().get(0) + ")"; }
					else { str = "(" + filtros.get(i).getSelectedValues().get(0) + " " + getString(R.string.to) + " " + filtros.get(i).getSelectedValues().get(1) + ")"; }
					// Ranges are added to the summary with the same ", " prefix, which onPause
					// later removes.
					SearchResults.filtros = str.length() > 0 ? SearchResults.filtros + ", " + str : SearchResults.filtros; }
			}
			//se nao houver nada selecionado
			if(str.equals("")) { str = "..."; }

			// str is reset after each row, so a later row never shows an earlier row's text.
			fieldsSelectedOptions.get(j).setText(str); str = ""; j++;

		}
	}

	/**
	 * Shows a loading state at once, then counts matching results on a worker thread. A Handler
	 * created here on the UI thread applies the result to the search button.
	 */
	private void actualizaContadores() {
		//dar inicio a procura
		findViewById(R.id.filter_and_sort_loading).setVisibility(View.VISIBLE);
		findViewById(R.id.filter_and_sort_img_search).setVisibility(View.INVISIBLE);
		//actualizar texto do botao
		String res = getString(R.string.loading); res = res.substring(0, res.length() - 3);
		res += " " + getResources().getQuantityString(R.plurals.numberOfResultados, 0, 0);
		bt_search.setText(res);
		//depois de obter os resultados
		final Handler handler = new Handler() {public void handleMessage(Message msg) {
			//num de resultados
			String res; 
			// A count of "0" gives a grey button with black text. Any other count gives a green
			// button with white text and a plural chosen from the integer value.
			if(num_results.equals("0")) {
				res = getString(R.string.no_results);
				//colocar o botão cinzento como indicação de que não há resultados
				bt_search.setBackgroundResource(R.drawable.btn_default_small_normal_grey); 
				bt_search.setTextColor(Color.BLACK);
			}
			else {
				// If the count can't be parsed as a double or formatted, the raw string is shown
				// instead.
				try { res = getString(R.string.ver) + " " + Utils.customFormat(FilterAndSort.this, Double.parseDouble(num_results)) + " "; }
				catch(Exception e) { res = getString(R.string.ver) + " " + num_results + " "; }
				res += getResources().getQuantityString(R.plurals.numberOfResultados, Integer.parseInt(num_results), Integer.parseInt(num_results));
				bt_search.setBackgroundResource(R.drawable.btn_default_small_normal_green);
				bt_search.setTextColor(Color.WHITE);
			}			
			bt_search.setText(res);
			findViewById(R.id.filter_and_sort_loading).setVisibility(View.INVISIBLE);
			findViewById(R.id.filter_and_sort_img_search).setVisibility(View.VISIBLE);			
		}};
		//obter o numero de resultados numa thread separada
		Thread updateContadores = new Thread() {public void run() {
			//create json com os filtros que estao a ser utilizados
			JSONObject jsonFilters = new JSONObject(); JSONArray jArray = new JSONArray();
			// Both lists go into one "FilterValues" array of {idField, value} objects. If anything
			// throws, jsonFilters may be left without that key and is still sent.
			try {
				jArray = createJSON(filtrosPri, jArray);
				jArray = createJSON(filtrosSec, jArray);
				jsonFilters.put("FilterValues", jArray);
			}
			catch(Exception e) {}
			//vai buscar o numero de resultados
			getSearchCounter.setSearchExpression(SearchResults.pesquisa + " " + field_palavras.getText().toString()); getSearchCounter.setJsonFilters(jsonFilters.toString());
			num_results = getSearchCounter.execute();
			// The JSON is stored for SearchResults, so a later search uses the same filters that
			// were counted.
			SearchResults.jsonFilters = jsonFilters.toString();
			// Handing off to the Handler moves the button update back to the UI thread.
			handler.sendEmptyMessage(0);
		}};
		updateContadores.start();
	}

	/**
	 * Adds one object per used filter to jArray and returns the same array, so both lists build up
	 * into one array.
	 */
	private JSONArray createJSON(ArrayList<Filtro> filtros, JSONArray jArray) { JSONObject jFiltro;
		try {
			for(Filtro f : filtros) {
				if(f.isUtilizado()) {
					jFiltro = new JSONObject(); jFiltro.put("idField", f.getId()); String valores = "";
					//montar os valores que estao selecionados por este filtro
					if(f.getFilterType().equals("L") || f.getFilterType().equals("M") || f.getFilterType().equals("R")) {
						// The values of selected items are joined with commas, for example
						// "12,15,18". A used filter with no selected Value sends an empty string.
						for(Value v : f.getValues()) { if(v.isSelected()) { valores += valores.length() > 0 ? "," + v.getValue() : v.getValue(); } }
					}
					else if(f.getFilterType().equals("D")) {
						// A range sends "min,max", for example "100,500" or ",500" when the
						// minimum is empty.
						if(f.getSelectedValues().size() > 0) { valores = f.getSelectedValues().get(0) + "," + f.getSelectedValues().get(1); }
					}
					else if(f.getFilterType().equals("C")) {
						// Only used filters get here, so checkbox filters always send "1".
						if(f.isUtilizado()) { valores = "1"; } else { valores = "0"; }
					}
					jFiltro.put("value", valores); jArray.put(jFiltro);		
				}
			}
		}
		catch(Exception e) {}
		return jArray;
	}

	/**
	 * Inflates one row per filter into layout. Checkbox filters get a checkbox row that toggles in
	 * place. Every other filter gets a row showing "..." that opens its selection screen. Only the
	 * latter add entries to the three parallel view lists.
	 */
	private void addFiltos(LinearLayout layout, final ArrayList<Filtro> filtros, final ArrayList<TextView> fieldsSelectedOptions, final ArrayList<TextView> fieldsOptions, final ArrayList<LinearLayout> fields) {
		for(int i = 0; i < filtros.size(); i++) {
			final int position = i;
			//se for CheckBoxes
			if(filtros.get(i).getFilterType().equals("C")) {   
				//preenche os filtros com os valores possíveis
				View inflatedView = View.inflate(this, R.layout.row_filtro_checkbox, null);
				((TextView) inflatedView.findViewById(R.id.row_filtro_checkbox_text)).setText(filtros.get(i).getLabel());
				final CheckBox checkBox = (CheckBox) inflatedView.findViewById(R.id.row_filtro_checkbox_checkbox);
				checkBox.setChecked(filtros.get(position).isUtilizado());
				((View) inflatedView.findViewById(R.id.row_filtro_checkbox_layout_icon)).setVisibility(View.VISIBLE);
				//obter imagem
				ImageView icon = (ImageView) inflatedView.findViewById(R.id.row_filtro_checkbox_icon); 
				// Fills the two placeholders in the image URL template with app string resources.
				// An empty template gives no icon.
				String icon_url = filtros.get(i).getImageUrl().replace("{ImageNumber}", getString(R.string.fiilibrary));	
				icon_url = icon_url.replace("{ApplicationKey}", getString(R.string.ws_applicationKey));
				icon.setImageBitmap(null);
				if(icon_url.length() > 0) { 
					// The view's tag holds the URL it should show. The loader is given the size of
					// the bundled default icon.
					icon.setTag(icon_url); iconLoader.DisplayImage(icon_url, FilterAndSort.this, icon, bmp.getWidth(), bmp.getHeight());
				}
				else {
					icon.setTag(""); icon.setImageBitmap(null); 
				}
				checkBoxes.add(checkBox); layout.addView(inflatedView);
				inflatedView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) { 
						//tirar o focos ao EditText
						field_palavras.setFocusable(false);
						//alternar o estado do filtro
						filtros.get(position).setUtilizado();
						checkBox.setChecked(filtros.get(position).isUtilizado());
						actualizaContadores();
						//atualizar a lista dos checkboxes utilizados
						if(filtros.get(position).isUtilizado()) {
							// Adds or removes ", label" in checksFiltros. Removal replaces every
							// occurrence of that text, so two checkbox filters with the same label
							// would both be removed.
							checksFiltros += ", " + filtros.get(position).getLabel();
						}
						else {
							checksFiltros = checksFiltros.replace(", " + filtros.get(position).getLabel(), "");
						}
					}}); 
			}
			else {
				//preenche os filtros com os valores possíveis
				View inflatedView = View.inflate(this, R.layout.row_filtro, null);
				((TextView) inflatedView.findViewById(R.id.row_filtro_text)).setText(filtros.get(i).getLabel());
				// The selected-options text starts as "..." until actualizaSelectedOptions writes
				// the real summary on resume.
				layout.addView(inflatedView);
				TextView values = ((TextView) inflatedView.findViewById(R.id.row_filtro_option_selected));
				values.setText("...");
				((View) inflatedView.findViewById(R.id.row_filtro_layout_icon)).setVisibility(View.VISIBLE);
				//obter imagem
				ImageView icon = (ImageView) inflatedView.findViewById(R.id.row_filtro_icon); 
				String icon_url = filtros.get(i).getImageUrl().replace("{ImageNumber}", getString(R.string.fiilibrary));	
				icon_url = icon_url.replace("{ApplicationKey}", getString(R.string.ws_applicationKey));
				icon.setImageBitmap(null);
				if(icon_url.length() > 0) { 
					icon.setTag(icon_url); iconLoader.DisplayImage(icon_url, FilterAndSort.this, icon, bmp.getWidth(), bmp.getHeight());
				}
				else {
					icon.setTag(""); icon.setImageBitmap(null); 
				}
				fieldsSelectedOptions.add(values);
				fieldsOptions.add((TextView) inflatedView.findViewById(R.id.row_filtro_text));
				fields.add((LinearLayout) inflatedView.findViewById(R.id.row_filtro_layout));				
				inflatedView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) { 					
						//tirar o focos ao EditText
						field_palavras.setFocusable(false);	
						//reencaminha o filtro para a activity certa
						if(!show_dialogo) { reencaminhaFiltro(filtros, position); show_dialogo = true; }
					}}); 
			}
			//linha que separa os campos
			if(i+1 < filtros.size()) { 
				// A separator is added after every row except the last.
				ImageView linha = new ImageView(FilterAndSort.this); linha.setImageResource(R.drawable.grey_line); linha.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				layout.addView(linha);
			}
		}
	}

	//Limpar Filtros
	private void clear() {
		// Unticks the checkbox views, resets every filter, then redraws the rows and the count.
		// The words field is emptied after that refresh starts.
		for(CheckBox box : checkBoxes) { box.setChecked(false); } 
		clearFiltros(filtrosPri); clearFiltros(filtrosSec);
		checksFiltros = "";
		updateEcra("m4n3k4s");
		field_palavras.setText("");
	}
	/**
	 * Values are kept but deselected, so the filter's list can be reused without fetching it
	 * again.
	 */
	private void clearFiltros(ArrayList<Filtro> filtros) {
		for(Filtro f : filtros) {
			f.clearChildren(); f.clearGroups(); f.clearSelectedValue();
			f.setUtilizado(false);
			for(Value v : f.getValues()) { v.setSelected(false); }
		}
	}

}
