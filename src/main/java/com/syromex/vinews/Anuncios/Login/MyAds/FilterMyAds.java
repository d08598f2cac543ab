/*
 * Lets the user edit the search filters for their own ads while a live count of matching ads is
 * shown, then returns to the ad list. onCreate copies the shared static filter lists, then builds
 * one row per filter, a status row and a keyword box. Tapping a filter row runs FiltersTask, which
 * prepares the filter off the UI thread and opens an editor screen that receives the same Filtro
 * object through a static field. Each onResume redraws the row summaries, which rebuilds
 * MyClassifiedAds.filtros, then counts on a worker thread with GetMyAdsCategoryCount and stores
 * the filter JSON in MyClassifiedAds.jsonFilters. The search button returns RESULT_OK with the
 * keywords, while Back restores the copies and returns RESULT_CANCELED.
 */
package com.syromex.vinews.Anuncios.Login.MyAds;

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
import com.syromex.vinews.Anuncios.Objects.Estado;
import com.syromex.vinews.Anuncios.Objects.Field;
import com.syromex.vinews.Anuncios.Objects.Filtro;
import com.syromex.vinews.Anuncios.Objects.IconLoader;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Objects.Value;
import com.syromex.vinews.Anuncios.Pesquisar.Filtrar_Multiselection;
import com.syromex.vinews.Anuncios.Pesquisar.Filtrar_Multiselection_Dep;
import com.syromex.vinews.Anuncios.Pesquisar.Filtrar_Numeric;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Webservices.GetFieldValues;
import com.syromex.vinews.Anuncios.Webservices.GetMyAdsCategoryCount;
import com.syromex.vinews.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterMyAds extends Activity{

	/**
	 * Filter lists shared with the editor screens and MyClassifiedAds; the Filtro objects are
	 * changed in place, so goBack swaps in the copies made by onCreate to undo changes.
	 */
	public static ArrayList<Filtro> filtrosPri = new ArrayList<Filtro>();
	public static ArrayList<Filtro> filtrosSec = new ArrayList<Filtro>();
	
	/**
	 * Parallel lists filled by addFiltos for every non-checkbox filter, in filter order; index n
	 * in each list refers to the same row, and this is how actualizaSelectedOptions finds a
	 * filter's views.
	 */
	private ArrayList<LinearLayout> fieldsPri = new ArrayList<LinearLayout>();
	private ArrayList<LinearLayout> fieldsSec = new ArrayList<LinearLayout>();
	private ArrayList<TextView> fieldsOptionsPri = new ArrayList<TextView>();
	private ArrayList<TextView> fieldsOptionsSec = new ArrayList<TextView>();
	private ArrayList<TextView> fieldsSelectedOptionsPri = new ArrayList<TextView>();
	private ArrayList<TextView> fieldsSelectedOptionsSec = new ArrayList<TextView>();
	/**
	 * Checkbox views of filters of type C, kept so clear can uncheck them all.
	 */
	private ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>();
	private EditText field_palavras;
	/**
	 * MyClassifiedAds.filtros, MyClassifiedAds.jsonFilters and both filter lists as they were on
	 * entry, restored by goBack.
	 */
	private String backupFiltros, backupJsonFilters;
	private ArrayList<Filtro> backup_filtrosPri, backup_filtrosSec;
	/**
	 * Written by the counting thread as a decimal string and read by the handler on the UI thread;
	 * the handler treats "0" as no results.
	 */
	private String num_results = "";
	private Field field_estados;
	private View view_estados;
	private Button bt_search;
	/**
	 * Id of the filter an editor screen last changed; onResume passes it to updateEcra so filters
	 * depending on it are cleared, then puts this starting value back.
	 */
	public static String idFiltroEditado = "m4n3k4s@wow";
	/**
	 * Labels of ticked checkbox filters, each prefixed with ", ", appended to
	 * MyClassifiedAds.filtros in onPause.
	 */
	public static String checksFiltros = "";
	private GetFieldValues getFieldValues;
	private GetMyAdsCategoryCount getMyAdsCategoryCount;

	/**
	 * Set while a filter row's task is pending so a second tap does not start another; reset on
	 * cancel and in onResume.
	 */
	private Boolean show_dialogo = false;
	private IconLoader iconLoader;
	private Bitmap bmp;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter_my_ads);
	    
	    iconLoader = new IconLoader(this.getApplicationContext());
	    // Only the width and height of this bitmap are used, as the target size for the row icons.
	    bmp = Utils.getImage(this, "icone_website");
		final String extra_expresion;
		final String idOrderBy;
		final String idCategoria;
		// Category, keywords and ordering arrive in a Bundle stored under Intent.EXTRA_INTENT;
		// without an intent or bundle all three are empty.
		Intent startingIntent = getIntent();
	    if(startingIntent != null) 
	    {
	        Bundle b = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
	        if(b !=null)
	        {
	        	idCategoria = "" + b.getString("idCategoria");
	        	extra_expresion = "" + b.getString("extra_expresion");
	        	idOrderBy = "" + b.getString("idOrderBy");
	        }
	        else
	        {
	        	idCategoria = "";
	        	extra_expresion = "";
	        	idOrderBy = "";	        	
	        }
	    }
	    else
	    {
        	idCategoria = "";
        	extra_expresion = "";
        	idOrderBy = "";	        	
	    }
		
	    
		// Copies each filter along with new Value objects and a new selected-value list, so edits
		// made through the live filters do not reach the copies that goBack restores.
		backup_filtrosPri = new ArrayList<Filtro>();
		backup_filtrosSec = new ArrayList<Filtro>();
		
		backupFiltros = MyClassifiedAds.filtros;
		backupJsonFilters = MyClassifiedAds.jsonFilters;
		for(Filtro f: filtrosPri)
		{
			backup_filtrosPri.add(new Filtro(f.getDefaultValue(), f.getFilterType(), f.getLabel(), f.getDependsOn(), f.getAdField(), f.getId(), f.getSuggestions(), f.getValues(), f.getImageUrl()));
			backup_filtrosPri.get(backup_filtrosPri.size()-1).setUtilizado(f.isUtilizado());
			
			ArrayList<Value> values = new ArrayList<Value>();
			for(Value v: f.getValues())
			{
				values.add(new Value(v.getValue(), v.getFather(), v.getLabel()));
				values.get(values.size()-1).setSelected(v.isSelected());
			}
			backup_filtrosPri.get(backup_filtrosPri.size()-1).setValues(values);
			
			ArrayList<String> selectedValues = new ArrayList<String>();
			for(String s: f.getSelectedValues())
			{
				selectedValues.add(s);
			}
			backup_filtrosPri.get(backup_filtrosPri.size()-1).setSelectedValues(selectedValues);
		}
		for(Filtro f: filtrosSec)
		{
			backup_filtrosSec.add(new Filtro(f.getDefaultValue(), f.getFilterType(), f.getLabel(), f.getDependsOn(), f.getAdField(), f.getId(), f.getSuggestions(), f.getValues(), f.getImageUrl()));
			backup_filtrosSec.get(backup_filtrosSec.size()-1).setUtilizado(f.isUtilizado());
			
			ArrayList<Value> values = new ArrayList<Value>();
			for(Value v: f.getValues())
			{
				values.add(new Value(v.getValue(), v.getFather(), v.getLabel()));
				values.get(values.size()-1).setSelected(v.isSelected());
			}
			backup_filtrosSec.get(backup_filtrosSec.size()-1).setValues(values);

			ArrayList<String> selectedValues = new ArrayList<String>();
			for(String s: f.getSelectedValues())
			{
				selectedValues.add(s);
			}
			backup_filtrosSec.get(backup_filtrosSec.size()-1).setSelectedValues(selectedValues);
		}
		
		// Primary filters go straight into their container; secondary ones follow a grey line
		// inside a section that starts collapsed.
		LinearLayout layout = (LinearLayout)findViewById(R.id.filter_and_sort_recipiente_filter_principal);
		addFiltos(layout, filtrosPri, fieldsSelectedOptionsPri, fieldsOptionsPri, fieldsPri);

		LinearLayout layoutSecondary = (LinearLayout)findViewById(R.id.filter_and_sort_recipiente_filter_secundario);
		ImageView linha = new ImageView(this);
		linha.setImageResource(R.drawable.grey_line);
		linha.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layoutSecondary.addView(linha);
		addFiltos(layoutSecondary, filtrosSec, fieldsSelectedOptionsSec, fieldsOptionsSec, fieldsSec);
		
		
		initEstados();
		
		// The collapsed and expanded headers are two separate views; each click hides one layout
		// and shows the other.
		final LinearLayout bt_collapsed = (LinearLayout)findViewById(R.id.row_collapsed);
		bt_collapsed.findViewById(R.id.row_filtro_layout_final).setVisibility(View.VISIBLE);
		ImageView icon = (ImageView)bt_collapsed.findViewById(R.id.row_filtro_img);
		icon.setVisibility(View.VISIBLE);
		icon.setImageResource(R.drawable.expander_ic_minimized);		
		TextView tag = (TextView)bt_collapsed.findViewById(R.id.row_filtro_text);
		tag.setText(getString(R.string.outros_filtros));
		
		bt_collapsed.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						findViewById(R.id.filter_and_sort_layout_collapsed).setVisibility(View.GONE);
						findViewById(R.id.filter_and_sort_layout_expanded).setVisibility(View.VISIBLE);
					}
				}
		);
		final LinearLayout bt_expanded = (LinearLayout)findViewById(R.id.row_expanded);
		bt_expanded.findViewById(R.id.row_filtro_layout_final).setVisibility(View.VISIBLE);
		ImageView iconExpanded = (ImageView)bt_expanded.findViewById(R.id.row_filtro_img);
		iconExpanded.setImageResource(R.drawable.expander_ic_maximized);		
		TextView tagExpanded = (TextView)bt_expanded.findViewById(R.id.row_filtro_text);
		tagExpanded.setText(getString(R.string.outros_filtros));
		bt_expanded.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						findViewById(R.id.filter_and_sort_layout_collapsed).setVisibility(View.VISIBLE);
						findViewById(R.id.filter_and_sort_layout_expanded).setVisibility(View.GONE);
					}
				}
		);
		// Opens the secondary section on entry when any secondary filter is in use, so active
		// filters are not hidden.
		for(Filtro filtro: filtrosSec)
		{
			if(filtro.isUtilizado())
			{
				findViewById(R.id.filter_and_sort_layout_collapsed).setVisibility(View.GONE);
				findViewById(R.id.filter_and_sort_layout_expanded).setVisibility(View.VISIBLE);
				break;
			}
		}
		findViewById(R.id.filter_and_sort_bt_clear).setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View v) {
						clear();
					}
				}
		);
		
		
		// The result carries only the keywords and region; the filter selection travels through
		// the static lists and MyClassifiedAds fields. Before finishing, each status in
		// MyClassifiedAds.estados is marked selected only when its id matches a value picked in
		// the status dialog.
		bt_search = (Button)findViewById(R.id.filter_and_sort_layout_search_ads);
		bt_search.setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View v) {
						Intent result = new Intent(); 
		                Bundle b = new Bundle();

		                b.putString("extra_expresion", field_palavras.getText().toString());
		                b.putString("region",Homepage.localizacao.getIdPais());  
		                result.putExtras(b);
		        		setResult(Activity.RESULT_OK, result);
		        		
		        		for(Estado e: MyClassifiedAds.estados)
		        		{
		        			e.setSeleccionado(false);
		        			for(Value val: field_estados.getSelectedValues())
		        			{
		        				if(val.getValue().equals(e.getIdStatus()))
		        				{
		        					e.setSeleccionado(true);
		        					break;
		        				}
		        			}
		        		}
		        		finish();
					}
				}
		);
		
		// Assigned after bt_search's listener is created, which works because that listener reads
		// it only when clicked.
		field_palavras = (EditText)findViewById(R.id.filter_and_sort_field_palavras);
        field_palavras.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
        	@Override  
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {  
        		  // Done, Enter or the 9 key hides the keyboard and recounts; returning true
        		  // consumes every editor action.
        		  if  (actionId==EditorInfo.IME_ACTION_DONE|| (event != null && (event.getKeyCode()==KeyEvent.KEYCODE_ENTER|| event.getKeyCode()==KeyEvent.KEYCODE_9)))
        		  {
        		        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        		        in.hideSoftInputFromWindow(field_palavras.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        		        actualizaContadores();
        		  }
        		  return  true;  
        	}
        });
        field_palavras.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back recounts with the current keywords; returning false leaves the key
				// unconsumed.
				if((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
				{
					actualizaContadores();
				}
				return false;
			}
		});
		field_palavras.setText(extra_expresion);
		
		
		// The web service helpers are configured once here; the counting thread sets the per-count
		// parameters before every execute.
		getFieldValues = new GetFieldValues(this);
		getFieldValues.setLocalizacao(Homepage.localizacao.getIdPais());
		
		getMyAdsCategoryCount = new GetMyAdsCategoryCount(this);
		getMyAdsCategoryCount.setApplicationKey(getString(R.string.ws_applicationKey));
		getMyAdsCategoryCount.setIdOrderBy(idOrderBy);
		getMyAdsCategoryCount.setCategoryList(idCategoria);
		
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back press is handled, so a held key does not repeat goBack.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
        	goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
	
	public void goBack()
	{
		// The shared lists are cleared and refilled rather than reassigned, so other classes
		// holding the same list objects see the restored filters.
		filtrosPri.clear();
		filtrosPri.addAll(backup_filtrosPri);
		filtrosSec.clear();
		filtrosSec.addAll(backup_filtrosSec);
		MyClassifiedAds.filtros = backupFiltros;
		MyClassifiedAds.jsonFilters = backupJsonFilters;
		// Returns to the ads list screen by its action name; the reorder flag brings a running
		// instance to the front instead of stacking a new one.
		Intent itemintent = new Intent(getString(R.string.str_package) + ".MYCLASSIFIEDADS");
		itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(itemintent);
		setResult(Activity.RESULT_CANCELED, null);
		finish();
	}
	
	@Override
	protected void onPause() {
		// updateEcra rebuilds MyClassifiedAds.filtros with ", " before every label, and
		// checksFiltros uses the same form, so dropping the first two characters leaves a plain
		// list: ", A, B" plus ", C" becomes "A, B, C".
		MyClassifiedAds.filtros += checksFiltros;
		if(MyClassifiedAds.filtros.length() > 0 )
		{
			MyClassifiedAds.filtros = MyClassifiedAds.filtros.substring(2);
		}
		super.onPause();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
    	// Only the status dialog is started for a result, so OK here means field_estados may have
    	// changed, and its row text is rebuilt from the selected labels.
    	if (resultCode == RESULT_OK)
    	{
    		String msg = "";
    		for(Value val: field_estados.getSelectedValues())
    		{
				msg += (msg.length() > 0) ? ", " + val.getLabel() : val.getLabel() ;
    		}
		    ((TextView)view_estados.findViewById(R.id.row_filtro_option_selected)).setText(msg);
    	}
    }
	
	private void reencaminhaFiltro(ArrayList<Filtro> filtros, int position)
	{
		// execute calls onPreExecute on this thread before returning, so the dialog already exists
		// and is showing when the cancel listener is attached.
		final FiltersTask filterTask = new FiltersTask();
		filterTask.filtro = filtros.get(position); 
		filterTask.execute();
		
		filterTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling also clears show_dialogo, so the rows accept taps again.
				filterTask.cancel(true);
				filterTask.progressDialog.dismiss();
				show_dialogo = false;
			}
		});
	}	
	
	/**
	 * Prepares a filter off the UI thread, because preparaFiltro may call the field-values web
	 * service, then opens the filter's editor when done; the user can cancel it through the
	 * dialog.
	 */
	private class FiltersTask extends AsyncTask<Object, Object, Object>{
		
		private ProgressDialog progressDialog = new ProgressDialog(FilterMyAds.this);
		private Filtro filtro;
		
    	@Override 
        protected Object doInBackground(Object... params) {

    		preparaFiltro(filtro);
    		
    		return 1;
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
			// Runs on the UI thread after doInBackground; after cancel(true) AsyncTask calls
			// onCancelled instead, so no editor opens.
			goFiltro(filtro);
    	}
	}
	
	/**
	 * Fills the static fields that the editor screens read. A list-type filter with a parent and
	 * no loaded values fetches them for each selected parent value; one that already has values
	 * reuses its groups and children. A range filter with nothing selected gets two empty entries,
	 * so indices 0 and 1, read as lower and upper bounds by actualizaSelectedOptions and
	 * createJSON, exist.
	 */
	private void preparaFiltro(Filtro filtro)
	{
		if(filtro.getFilterType().equals("L") || filtro.getFilterType().equals("M") || filtro.getFilterType().equals("R"))
		{
			if(filtro.getDependsOn().length() > 0)
			{
				if(filtro.getValues().size() == 0)
				{
					getDependentes(filtro);
				}
				else
				{
					ExpandableListAdapter_Filtrar_Multiselection.groups = filtro.getGroups();
					ExpandableListAdapter_Filtrar_Multiselection.children = filtro.getChildren();
				}
			}
			Adapter_Filtrar_Multiselection.values = filtro.getValues();
		}
		else if (filtro.getFilterType().equals("D") && filtro.getSelectedValues().size() == 0)
		{
			filtro.addSelectedValue("");
			filtro.addSelectedValue("");
		}
		
	}
	
	/**
	 * Hands the filter to the chosen editor through a static field and starts it by action name;
	 * types other than L, M, R and D open nothing.
	 */
	private void goFiltro(Filtro filtro)
	{
		if(filtro.getFilterType().equals("L") || filtro.getFilterType().equals("M") || filtro.getFilterType().equals("R"))
		{
			if(filtro.getDependsOn().length() > 0)
			{
				Filtrar_Multiselection_Dep.filtro = filtro;
				Intent intent = new Intent(getString(R.string.str_package) + ".FILTRARMULTISELECTIONDEP");
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);	
			}
			else
			{
				Filtrar_Multiselection.filtro = filtro;
				Intent intent = new Intent(getString(R.string.str_package) + ".FILTRARMULTISELECTION");
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		}
		else if (filtro.getFilterType().equals("D"))
		{
			Filtrar_Numeric.filtro = filtro;
			Intent intent = new Intent(getString(R.string.str_package) + ".FILTRARNUMERIC");
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);					
		}
	}
	
	/**
	 * Looks up the parent by id in the primary list and then in the secondary list; a match in the
	 * secondary list replaces one from the primary. Without a parent the filter is left unchanged.
	 */
	private void getDependentes(Filtro filtro)
	{
		Filtro filtroFather = null;
		for(Filtro f: filtrosPri)
		{
			if(filtro.getDependsOn().equals(f.getId()))
			{
				filtroFather = f;
				break;
			}
		}
		for(Filtro f: filtrosSec)
		{
			if(filtro.getDependsOn().equals(f.getId()))
			{
				filtroFather = f;
				break;
			}
		}
		if(filtroFather != null)
		{
			// Old values, groups and children are dropped before refilling, so repeated calls do
			// not duplicate them.
			filtro.clearValues();
			filtro.clearChildren();
			filtro.clearGroups();
			if(filtroFather.getSelectedValues().size() > 0)
			{
	        	// Calls the service once for each selected parent value, in parent order, and adds
	        	// one group per call. With parent values A, B and C and only A and C selected, the
	        	// filter ends with groups A and C, each holding its fetched values as children,
	        	// and both sets merged in its value list.
	        	for (int i = 0; i < filtroFather.getValues().size(); i++) {
					if(filtroFather.getValues().get(i).isSelected())
					{
						getFieldValues.setFieldID(filtro.getId());
						getFieldValues.setParentID(filtro.getDependsOn());
						getFieldValues.setParentValue(filtroFather.getValues().get(i).getValue());
						
						ArrayList<Value> values = getFieldValues.execute();
				        filtro.addValues(values);
				        filtro.addChildren(values);
				        filtro.addGroup(filtroFather.getValues().get(i).getLabel());
					}
				}
			}
			ExpandableListAdapter_Filtrar_Multiselection.children = filtro.getChildren();
			ExpandableListAdapter_Filtrar_Multiselection.groups = filtro.getGroups();
		}
	}
	
	@Override
	protected void onResume() {
		// Runs on every return from an editor screen and also after onCreate, so the first count
		// and summaries are produced here.
		updateEcra(idFiltroEditado);
		idFiltroEditado = "m4n3k4s@wow";
		show_dialogo = false;
		// Row taps make the keyword box unfocusable; this restores it.
		field_palavras.setFocusable(true);
		field_palavras.setFocusableInTouchMode(true);
		super.onResume();
	}
	
	/**
	 * run is invoked directly rather than start, so the body runs on the calling UI thread and
	 * finishes before actualizaContadores reads the updated filters.
	 */
	private void updateEcra(final String lastUpdated)
	{
		Thread updateEcra = new Thread()
		{

			public void run() {
				// Emptied here and rebuilt label by label by the two calls below.
				MyClassifiedAds.filtros = "";
				limpaDependentes(lastUpdated);
				actualizaSelectedOptions(filtrosPri, fieldsSelectedOptionsPri, fieldsOptionsPri, fieldsPri, lastUpdated);
				actualizaSelectedOptions(filtrosSec, fieldsSelectedOptionsSec, fieldsOptionsSec, fieldsSec, lastUpdated);
			}
		};
		updateEcra.run();
		
		actualizaContadores();
	}
	
	/**
	 * Clears every list-type filter whose parent is idPai, in both lists, and recurses into each
	 * one's own dependents. With A the parent of B and B the parent of C, clearing for A empties B
	 * and then C. Filters of other types are not cleared.
	 */
	private void limpaDependentes(String idPai)
	{
		ArrayList<Filtro> todos = new ArrayList<Filtro>(filtrosPri);
		todos.addAll(filtrosSec);
		for(Filtro f: todos)
		{
			if(f.getDependsOn().equals(idPai) && (f.getFilterType().equals("L") || f.getFilterType().equals("M") || f.getFilterType().equals("R")))
			{
				f.clearSelectedValue();
				f.clearValues();
				f.clearChildren();
				f.clearGroups();
				limpaDependentes(f.getId());
			}
		}
	}
	
	/**
	 * Refreshes the summary text and enabled state of each non-checkbox row, and appends the
	 * selected labels to MyClassifiedAds.filtros.
	 */
	private void actualizaSelectedOptions(ArrayList<Filtro> filtros, ArrayList<TextView> fieldsSelectedOptions, ArrayList<TextView> fieldsOptions, ArrayList<LinearLayout> fields, String lastUpdated)
	{
		String str = "";
		
		// row counts only non-checkbox filters, matching the order in which addFiltos filled the
		// view lists, so it stays aligned with those lists while i walks all filters.
		int row = -1;
		for(int i=0; i<filtros.size(); i++)
		{
			if(filtros.get(i).getFilterType().equals("C")) continue;
			row++;
			// verificar se tem dependencia
			if(filtros.get(i).getDependsOn().length() > 0)
			{
				// descobrir o filtro pai e na sua dependencia, ver se foi utilizado
				for(Filtro f: filtros)
				{
					// The parent is searched only in the same list. A dependent row is fully
					// opaque and clickable when its parent is in use, and drawn at about half
					// alpha and disabled otherwise.
					if(f.getId().equals(filtros.get(i).getDependsOn()))
					{
						if(f.isUtilizado())
						{
							fieldsSelectedOptions.get(row).setTextColor(Color.argb(255, 0, 0, 0));
							fieldsOptions.get(row).setTextColor(Color.argb(255, 0, 0, 0));
							fields.get(row).setClickable(true);
							fields.get(row).setFocusable(true);
							fields.get(row).setEnabled(true);
						}
						else
						{
							fieldsSelectedOptions.get(row).setTextColor(Color.argb(125, 0, 0, 0));
							fieldsOptions.get(row).setTextColor(Color.argb(125, 0, 0, 0));
							fields.get(row).setClickable(false);
							fields.get(row).setFocusable(false);
							fields.get(row).setEnabled(false);
						}
						break;
					}
				}
			}
			
			if(filtros.get(i).getFilterType().equals("L") || filtros.get(i).getFilterType().equals("M") || filtros.get(i).getFilterType().equals("R"))
			{
				if(filtros.get(i).getDependsOn().equals(lastUpdated))
				{
					// o pai mudou: limpar este filtro e actualizar os que dependem dele
					filtros.get(i).clearSelectedValue();
					filtros.get(i).clearValues();
					filtros.get(i).clearChildren();
					filtros.get(i).clearGroups();
					str = "";
					limpaDependentes(filtros.get(i).getId());
				}
				else if(filtros.get(i).isUtilizado())
				{
					// Labels are emitted in the order of the selected values, each found by
					// matching its value in the filter's value list; a selected value with no
					// match adds nothing.
					Boolean first_str = true;
					for(int k=0; k<filtros.get(i).getSelectedValues().size(); k++)
					{
						for(Value value : filtros.get(i).getValues())
						{
							if(value.getValue().equals(filtros.get(i).getSelectedValues().get(k)))
							{
								MyClassifiedAds.filtros += ", " + value.getLabel();
								str += first_str ? value.getLabel() : ", " + value.getLabel();
								first_str = false;
								break;
							}
						}
					}
				}
			}
			else if(filtros.get(i).getFilterType().equals("D"))
			{
				if(filtros.get(i).isUtilizado())
				{
					// Index 0 is the lower bound and 1 the upper: ["", "50"] shows (<50), ["10",
					// ""] shows (>10), and ["10", "50"] shows (10 to 50) using the localized word
					// for to.
					if(filtros.get(i).getSelectedValues().get(0).length() == 0 && filtros.get(i).getSelectedValues().get(1).length() > 0)
					{
						str += "(<"+filtros.get(i).getSelectedValues().get(1)+")";
					}
					else if(filtros.get(i).getSelectedValues().get(0).length() > 0 && filtros.get(i).getSelectedValues().get(1).length() == 0)
					{
						str += "(>"+filtros.get(i).getSelectedValues().get(0)+")";
					}
					else
					{
						str += "("+filtros.get(i).getSelectedValues().get(0) + " " + getString(R.string.to) + " " + filtros.get(i).getSelectedValues().get(1)+")";
					}
	
					MyClassifiedAds.filtros = str.length() > 0 ? MyClassifiedAds.filtros + ", " + str : MyClassifiedAds.filtros;
				}
			}
			// An empty summary shows "...", and str is reset so the next row starts empty.
			if(str.equals("")) 
			{
				str = "...";
			}
			fieldsSelectedOptions.get(row).setText(str);
			str = "";
		}
	}
	
	
	/**
	 * Shows the loading state, then counts on a worker thread. The Handler is created here on the
	 * UI thread, so handleMessage updates the button there once the count is known.
	 */
	private void actualizaContadores()
	{
		findViewById(R.id.filter_and_sort_loading).setVisibility(View.VISIBLE);
		findViewById(R.id.filter_and_sort_img_search).setVisibility(View.INVISIBLE);
		String res = getString(R.string.loading);
		// Drops the last three characters of the loading text and appends the plural results text
		// for zero.
		res = res.substring(0, res.length()-3);
		res = res + " " + getResources().getQuantityString(R.plurals.numberOfResultados, 0, 0);
		bt_search.setText(res);
		
		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				String res; 
				// Any other value is parsed twice, as a double for formatting and as an int for
				// the plural; "1234" gives the see text, the formatted number and the plural form
				// for 1234.
				if(num_results.equals("0"))
				{
					res = getString(R.string.no_results);
					bt_search.setBackgroundResource(R.drawable.btn_default_small_normal_grey);
					bt_search.setTextColor(Color.BLACK);
				}
				else
				{
					res = getString(R.string.ver)+ " " + Utils.customFormat(FilterMyAds.this, Double.parseDouble(num_results)) + " " ;
					res +=  getResources().getQuantityString(R.plurals.numberOfResultados, Integer.parseInt(num_results), Integer.parseInt(num_results));
					bt_search.setBackgroundResource(R.drawable.btn_default_small_normal_green);
					bt_search.setTextColor(Color.WHITE);
				}
					
				bt_search.setText(res);
				findViewById(R.id.filter_and_sort_loading).setVisibility(View.INVISIBLE);
				findViewById(R.id.filter_and_sort_img_search).setVisibility(View.INVISIBLE);
			}
		};
		Thread updateContadores = new Thread()
		{
			@Override
			public void run() {
				// Filters in use from both lists go into one FilterValues array; any JSON error is
				// ignored and the request goes ahead with whatever was built.
				JSONObject jsonFilters = new JSONObject();

				
				JSONArray jArray = new JSONArray();
				try
				{
					jArray = createJSON(filtrosPri, jArray);
					jArray = createJSON(filtrosSec, jArray);
					jsonFilters.put("FilterValues", jArray);
				}
				catch (Exception e) {}
				
				// Selected status ids are joined with ", " in the order of field_estados' selected
				// values.
				String status = "";
				for(Value val: field_estados.getSelectedValues())
				{
					status += (status.length() > 0) ? ", " + val.getValue() : val.getValue();
				}
				getMyAdsCategoryCount.setSearchExpression(field_palavras.getText().toString());
				getMyAdsCategoryCount.setJsonFilters(jsonFilters.toString());
				getMyAdsCategoryCount.setStatus(status);
				getMyAdsCategoryCount.setIdRegion(Homepage.localizacao.getIdPais());
				// execute runs synchronously on this worker thread, and the total is read right
				// after it returns.
				getMyAdsCategoryCount.execute();
				num_results = "" + getMyAdsCategoryCount.getTotalResultsFound();
				
				// The JSON just sent is kept so MyClassifiedAds can run the same query.
				MyClassifiedAds.jsonFilters = jsonFilters.toString();
				handler.sendEmptyMessage(0);
			}
		};
		updateContadores.start();
	}
	
	/**
	 * Appends one object per filter in use to jArray, with IdField and Value; unused filters add
	 * nothing. List types send the selected value ids joined by commas, a range sends lower,upper
	 * (for example "10," when only a lower bound is set), and a checkbox filter sends "1".
	 */
	private JSONArray createJSON(ArrayList<Filtro> filtros, JSONArray jArray)
	{
		JSONObject jsonObj = new JSONObject();
		try
		{
			JSONObject jFiltro;
			for(Filtro f: filtros) 
			{
				if(f.isUtilizado())
				{
					jFiltro = new JSONObject();

					jFiltro.put("IdField", f.getId());

					String valores = "";
					if(f.getFilterType().equals("L") || f.getFilterType().equals("M") || f.getFilterType().equals("R"))
					{
						for(Value v: f.getValues())
						{
							if(v.isSelected())
							{
								valores += valores.length() > 0 ? "," + v.getValue() : v.getValue();
							}
						}
					}
					else if(f.getFilterType().equals("D"))
					{
						if(f.getSelectedValues().size() > 0)
						{
							valores = f.getSelectedValues().get(0) + "," + f.getSelectedValues().get(1);
						}
					}
					else if(f.getFilterType().equals("C"))
					{
						if(f.isUtilizado())
						{
							valores = "1";
						}
						else
						{
							valores = "0";
						}
					}
					jFiltro.put("Value", valores);
					jArray.put(jFiltro);
				}
			}
		}
		catch(Exception e){}
		return jArray;
	}
	
	/**
	 * Builds one row per filter in list order, with a grey line between rows but none after the
	 * last. Checkbox filters change in place; other filters open their editor through
	 * reencaminhaFiltro.
	 */
	private void addFiltos(LinearLayout layout, final ArrayList<Filtro> filtros, final ArrayList<TextView> fieldsSelectedOptions, final ArrayList<TextView> fieldsOptions, final ArrayList<LinearLayout> fields)
	{
		for(int i=0; i<filtros.size(); i++)
		{
			final int position = i;
			
			if(filtros.get(i).getFilterType().equals("C"))
			{
				View inflatedView = View.inflate(this, R.layout.row_filtro_checkbox, null);
				((TextView)inflatedView.findViewById(R.id.row_filtro_checkbox_text)).setText(filtros.get(i).getLabel());
				final CheckBox checkBox = ((CheckBox)inflatedView.findViewById(R.id.row_filtro_checkbox_checkbox));
				checkBox.setChecked(filtros.get(position).isUtilizado());
				
					
				inflatedView.findViewById(R.id.row_filtro_checkbox_layout_icon).setVisibility(View.VISIBLE);
				ImageView icon = ((ImageView)inflatedView.findViewById(R.id.row_filtro_checkbox_icon));
				// The icon URL template gets its two placeholders filled from string resources; an
				// empty result leaves the icon blank with an empty tag.
				String icon_url = filtros.get(i).getImageUrl().replace("{ImageNumber}", getString(R.string.fiilibrary));
				icon_url = icon_url.replace("{ApplicationKey}", getString(R.string.ws_applicationKey));
				icon.setImageBitmap(null);
				if(icon_url.length() > 0)
				{
					icon.setTag(icon_url);
					iconLoader.DisplayImage(icon_url, FilterMyAds.this, icon, bmp.getWidth(), bmp.getHeight());
				}
				else
				{
					icon.setTag("");
					icon.setImageBitmap(null);
					
				}
					
				
				
				checkBoxes.add(checkBox);
				layout.addView(inflatedView);
				inflatedView.setOnClickListener(
				        new View.OnClickListener() {
				            public void onClick(View v) {
				            	field_palavras.setFocusable(false);
								// Calls setUtilizado and copies isUtilizado back to the checkbox
								// before recounting; checksFiltros then gains or loses the label
								// with its ", " prefix to match.
								filtros.get(position).setUtilizado();
								checkBox.setChecked(filtros.get(position).isUtilizado());
								actualizaContadores();
								if(filtros.get(position).isUtilizado())
								{
									checksFiltros += ", " + filtros.get(position).getLabel();
								}
								else
								{
									checksFiltros = checksFiltros.replace(", " + filtros.get(position).getLabel(), "");
								}
				            }
				        }
				    );
			}
			else
			{
				View inflatedView = View.inflate(this, R.layout.row_filtro, null);
				
				((TextView)inflatedView.findViewById(R.id.row_filtro_text)).setText(filtros.get(i).getLabel());
				layout.addView(inflatedView);

				TextView values = ((TextView)inflatedView.findViewById(R.id.row_filtro_option_selected));
				values.setText("...");
				
				
				inflatedView.findViewById(R.id.row_filtro_layout_icon).setVisibility(View.VISIBLE);
				ImageView icon = ((ImageView)inflatedView.findViewById(R.id.row_filtro_icon));
				String icon_url = filtros.get(i).getImageUrl().replace("{ImageNumber}", getString(R.string.fiilibrary));
				icon_url = icon_url.replace("{ApplicationKey}", getString(R.string.ws_applicationKey));
				icon.setImageBitmap(null);
				if(icon_url.length() > 0)
				{
					icon.setTag(icon_url);
					iconLoader.DisplayImage(icon_url, FilterMyAds.this, icon, bmp.getWidth(), bmp.getHeight());
				}
				else
				{
					icon.setTag("");
					icon.setImageBitmap(null);
					
				}
				
				
				
				// Added in the same order as the rows, so the three lists stay index-aligned.
				fieldsSelectedOptions.add(values);
				fieldsOptions.add(((TextView)inflatedView.findViewById(R.id.row_filtro_text)));
				fields.add(((LinearLayout)inflatedView.findViewById(R.id.row_filtro_layout)));

				inflatedView.setOnClickListener(
				        new View.OnClickListener() {
				            public void onClick(View v) {
				            	field_palavras.setFocusable(false);
				            	// show_dialogo blocks a second tap until the task is cancelled or
				            	// this screen resumes.
				            	if(!show_dialogo)
				            	{
					            	reencaminhaFiltro(filtros, position);
					            	show_dialogo = true;
				            	}
				            }
				        }
					);
			}
			
			if((i+1) < filtros.size())
			{
				ImageView linha = new ImageView(this);
				linha.setImageResource(R.drawable.grey_line);
				linha.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				layout.addView(linha);
			}
		}
	}
	
	/**
	 * Unchecks the boxes and resets every filter, rebuilds the status row from
	 * MyClassifiedAds.estados, redraws the summaries and recounts, then empties the keyword box.
	 */
	private void clear()
	{
		for(CheckBox box:  checkBoxes)
		{
			box.setChecked(false);
		}
		clearFiltros(filtrosPri);
		clearFiltros(filtrosSec);
		initEstados();
		updateEcra("m4n3k4s");
		field_palavras.setText("");
	}
	
	/**
	 * Clears selections, groups and children and marks each filter unused, but keeps the loaded
	 * values with their selected flags cleared.
	 */
	private void clearFiltros(ArrayList<Filtro> filtros)
	{
		for(Filtro f: filtros)
		{
			f.clearChildren();
			f.clearGroups();
			f.clearSelectedValue();
			f.setUtilizado(false);
			for(Value v: f.getValues())
			{
				v.setSelected(false);
			}
		}
	}
	
	/**
	 * Removes any previous status row, so repeated calls such as the one from clear leave a single
	 * row. Each status becomes a Value with father "-1", preselected when the Estado is marked
	 * selected; the row text lists the selected labels, or "..." when there are none.
	 */
	private void initEstados()
	{
	    ((LinearLayout)findViewById(R.id.filter_and_sort_layout_estados)).removeAllViews();
		view_estados = View.inflate(this, R.layout.row_filtro, null);
		((TextView)view_estados.findViewById(R.id.row_filtro_text)).setText("Estados");
		((LinearLayout)findViewById(R.id.filter_and_sort_layout_estados)).addView(view_estados);
		
		field_estados = new Field();
		field_estados.setName("Estados");
		
		ArrayList<Value> valuesEstados = new ArrayList<Value>();
		for(Estado e: MyClassifiedAds.estados)
		{
        	valuesEstados.add(new Value(e.getIdStatus(), "-1", e.getLabel()));
        	if(e.getSeleccionado())
        	{
				valuesEstados.get(valuesEstados.size()-1).setSelected(true);
				field_estados.getSelectedValues().add(valuesEstados.get(valuesEstados.size()-1));
        	}
		}
		field_estados.setValues(valuesEstados);
		
		// The dialog receives field_estados through a static field; onActivityResult then
		// refreshes the row text.
		view_estados.setOnClickListener(
		        new View.OnClickListener() {
		            public void onClick(View v) {
						Dialogo_Estados.field = field_estados;
						Intent intent = new Intent(getString(R.string.str_package) + ".DIALOGOESTADOS");
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivityForResult(intent,0);
		            }
		        }
			);
		String msg = "";
		for(Value val: field_estados.getSelectedValues())
		{
			msg += (msg.length() > 0) ? ", " + val.getLabel() : val.getLabel() ;
		}
		if(msg.length() <= 0 ) msg = "...";
	    ((TextView)view_estados.findViewById(R.id.row_filtro_option_selected)).setText(msg);
	}
}
