/*
 * Runs a news search screen with a query field that offers autocomplete and a list of past search
 * expressions. Both views are backed by one in-memory list, which is read from and written to a
 * private JSON file. A query comes from the search button, the keyboard's search action or a tap
 * on a past search, and it starts a SearchTask. On the UI thread the task moves the expression to
 * the front of the history and rebuilds the adapters. It then queries the local news database in
 * the background, saves the history, and passes the matches to SearchesResults through a static
 * field before starting it. An options dialog can clear the history.
 */
package com.syromex.vinews.Noticias.Search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.syromex.vinews.Noticias.MainActivityNoticias;
import com.syromex.vinews.Noticias.Objects.Adapter_LastPesquisas;
import com.syromex.vinews.Noticias.Objects.DataBaseHandler;
import com.syromex.vinews.Noticias.Objects.Noticia;
import com.syromex.vinews.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Search extends MainActivityNoticias{

	/**
	 * Most recent search first. The two adapters and the saved file all come from this list. It is
	 * changed on the UI thread (onPreExecute, Clear) and read by the save thread.
	 */
	private ArrayList<String> pesquisas = new ArrayList<String>();
	private ArrayAdapter<String> adapter_pesquisas;
	private AutoCompleteTextView field_pesquisa;
	private ListView lista_pesquisas;
	private Adapter_LastPesquisas adapter;

	
	private DialogOptionsSearch dialogOptions;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.search_news);

        // dataBaseHandler comes from the base activity; SearchTask opens and closes it around each
        // query.
        dataBaseHandler = new DataBaseHandler(this);

        // Fills the history from the file here, but the adapters are only built later, in
        // onResume.
        if(pesquisas.size()==0)
			loadPesquisas();

		field_pesquisa = (AutoCompleteTextView)findViewById(R.id.search_news_field_search);
		// Touching the field opens the suggestion list before anything is typed. Returning false
		// lets normal touch handling such as focus and cursor placement still happen.
		field_pesquisa.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {

				field_pesquisa.showDropDown();    
				return false;
			}            
		});
		// Only the search action starts a query, but returning true consumes every editor action,
		// so other actions do nothing.
		field_pesquisa.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { 
		        if (actionId == EditorInfo.IME_ACTION_SEARCH){
		        		searchNoticias(field_pesquisa.getText().toString());
		        }
		        return true;
		    }
		});
		
		lista_pesquisas = (ListView)findViewById(R.id.search_news_list_pesquisas);
		// Row positions index pesquisas directly because the history adapter is given that same
		// list.
		lista_pesquisas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				searchNoticias(pesquisas.get(position));
			}
		});
		
	    // Built once per activity; its constructor also assigns alertDialog and connectionDialog
	    // from the base activity.
	    dialogOptions = new DialogOptionsSearch(this);
	    
	    configBotaoLevelMenu();
        
		configScreen();
	    
	    gerePublicidadeBanner();
		
        
	}

	@Override
	protected void setAnalyticsString() {
		// Joins three string resources into the page name and reports the view at once.
		analytics = getString(R.string.analytics_language)+getString(R.string.analytics_news)+getString(R.string.analytics_search);
		trackPageView();
	}

	public void goOptions(View v){
		dialogOptions.show();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	    updatePesquisas();
	    hasLastPesquisas();
	    field_pesquisa.setText("");
		setLevelMenuSelected(N_PESQUISAR);
	}
	
	@Override 
	protected void onStop() {
	    super.onStop();  
	    System.gc();
	}
	
	
	/**
	 * Actualizar Pesquisas
	 */
	private void updatePesquisas(){

			// Both adapters are recreated around the current pesquisas object, so they show
			// whatever the list holds at this moment.
			adapter_pesquisas = new ArrayAdapter<String>(this, R.layout.list_item,pesquisas);
			field_pesquisa.setAdapter(adapter_pesquisas);
			adapter_pesquisas.notifyDataSetChanged();

			adapter = new Adapter_LastPesquisas(this);
			adapter.setPesquisas(pesquisas);
			lista_pesquisas.setAdapter(adapter);

	}
	
	private void hasLastPesquisas(){
		// Exactly one block is visible: the history block when there is at least one past search,
		// otherwise the empty-state block.
		if(pesquisas.size()>0){
			findViewById(R.id.search_news_layout_results).setVisibility(View.VISIBLE);
			findViewById(R.id.search_news_layout_no_results).setVisibility(View.GONE);
		}else{
			findViewById(R.id.search_news_layout_results).setVisibility(View.GONE);
			findViewById(R.id.search_news_layout_no_results).setVisibility(View.VISIBLE);
		}
	}
	
	
	public void search(View v){
		searchNoticias(field_pesquisa.getText().toString());
	}
	
    private void searchNoticias(String expression) {

    	// A fresh task per query, since an AsyncTask runs only once. execute calls onPreExecute
    	// synchronously, so the dialog is already showing when the cancel listener is attached.
    	// Cancelling requests the task stop and closes the dialog.
    	final SearchTask searchTask = new SearchTask();
    	searchTask.expression = expression;
    	searchTask.execute();
    	
    	searchTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            	searchTask.cancel(true);
            	searchTask.progressDialog.dismiss();
            }
       });
    }
	

	/**
     * Load Pesquisas
     */
    public void loadPesquisas(){	
    	// Starts from an empty list, so a missing or unreadable file leaves no history; every
    	// exception is swallowed.
    	pesquisas = new ArrayList<String>();
		try	{
    		FileInputStream orifile = openFileInput("pesquisas.json");
    		InputStreamReader in = new InputStreamReader(orifile, "UTF-8");
            
            BufferedReader br = new BufferedReader(in, 4096);
            // Only the first line is read, which is enough because savePesquisas writes the array
            // as one line. For example, [{"Expression":"rain"},{"Expression":"port"}] gives
            // ["rain", "port"] in that order.
            String response = br.readLine();
    		JSONArray pesquisasArray = new JSONArray(response);
    		if(pesquisasArray!=null){
    			for(int i=0; i<pesquisasArray.length(); i++){
	    			pesquisas.add(pesquisasArray.getJSONObject(i).getString("Expression"));
    			}
    		}
    	}catch(Exception e){}
    }
	
	/**
	 * Add Pesquisa
	 * @param expression
	 */
	private void addPesquisa(String expression){
		// Removes an existing copy so each expression appears once, then inserts at the front.
		// With [a, b, c], adding b gives [b, a, c].
		if(pesquisas.contains(expression)){
			int index = pesquisas.indexOf(expression);
			pesquisas.remove(index);
		}
		pesquisas.add(0, expression);
	}
	
	/**
	 * Save Pesquisas
	 */
	private void savePesquisas(){
		// File work runs on its own thread. It serializes whatever pesquisas holds when the loop
		// runs, and openFileOutput with MODE_PRIVATE replaces the whole file.
		new Thread(){
	        public void run(){
	        	JSONArray pesquisasArray = new JSONArray();
	    		JSONObject pesquisa = new JSONObject();
    			try{
    		    	try {
    		        	for(String expression : pesquisas){
    		        		// Each entry becomes an object with the single key "Expression", the
    		        		// shape loadPesquisas reads back.
    		        		pesquisa = new JSONObject();
    	    				pesquisa.put("Expression", expression);
    	    				pesquisasArray.put(pesquisa);
    	    			}
    	    	        FileOutputStream fOut = openFileOutput("pesquisas.json", MODE_PRIVATE);
    	    	        OutputStreamWriter osw = new OutputStreamWriter(fOut); 
    	
    	    	        osw.write(pesquisasArray.toString());
    	        		osw.flush();
    	        		osw.close();
    	    		}catch(Exception e){}
    			}catch(Exception e){}
	    		
	        }
		}.start();
	}

	protected void configScreen() {

		// Styles the query field, its button and background, and the last-searches section from
		// named theme keys passed to the base activity's helpers.
		setFont("SEARCHTFType","SEARCHTFStyle","SEARCHTFColor","SEARCHTFSize",(TextView)findViewById(R.id.search_news_field_search)); //Field Search
		setImageButton("SEARCHTFIcon",(ImageButton)findViewById(R.id.search_news_bt_search)); //Bt Search
		setBackground("SEARCHTFBackImage","SEARCHTFTColor","SEARCHTFBColor","SEARCHTFOpacity",(View)findViewById(R.id.search_news_layout_search)); //Layout Search
		
		setBackground("SEARCHSectionBackImage","SEARCHSectionTColor","SEARCHSectionBColor","SEARCHSectionOpacity",(View)findViewById(R.id.search_news_layout_last_searches)); //Layout Last Searches
		setFont("SEARCHSectionTitleType","SEARCHSectionTitleStyle","SEARCHSectionTitleColor","SEARCHSectionTitleSize",(TextView)findViewById(R.id.search_news_field_last_searches)); //Field Last Searches
		
	}

	/**
	 * Dialog Options
	 */
	class DialogOptionsSearch extends Dialog{
		/**
		 * Builds the options dialog with no title bar. Its width is 80% of the display width, so a
		 * 1080 px display gives 864, and its height wraps the content. The clear button wipes the
		 * history and closes the dialog, and the cancel button only closes it.
		 */
		public DialogOptionsSearch(final Activity activity) {
		    super(activity);
		    requestWindowFeature(Window.FEATURE_NO_TITLE);
		    setContentView(R.layout.dialog_options_search);

		    int w = (int)(activity.getWindowManager().getDefaultDisplay().getWidth()*0.8);
            
		    getWindow().setLayout(w, LayoutParams.WRAP_CONTENT);
		    
		    alertDialog = new AlertDialog.Builder(activity).create();
		    alertDialog.setTitle(R.string.adclip);               
		    alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int which) {
		        	 return;
		         }
		    });
	    
		    // Its first button tries to open the wireless settings screen and ignores any failure;
		    // the second button only closes it.
		    connectionDialog = new AlertDialog.Builder(activity).create();
		    connectionDialog.setTitle(R.string.ooopsss); 
		    connectionDialog.setMessage(activity.getString(R.string.error_connection));
		    connectionDialog.setButton(activity.getString(R.string.definicoes), new DialogInterface.OnClickListener() {
		     	public void onClick(DialogInterface dialog, int which) {
		 	    	try {
		 	            activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
		 	    	} catch (Exception e) {
		            }
		     	  return;
		     	}
		    });
	    
		    connectionDialog.setButton2(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int which) {
		    	 return;
		     }
		    });
	        
	    	(findViewById(R.id.dialog_options_search_bt_clear)).setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
		    		Clear();
	 				dismiss();
	 			}
		    });
		    
		    (findViewById(R.id.dialog_options_search_bt_cancel)).setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
	 				dismiss();
	 			}
		    });
		}
		
		/**
		 * Clear Last Searches
		 */
		private void Clear(){
			// Empties the shared list in place, saves the now empty array, and rebuilds the
			// adapters. It then switches to the empty-state layout and blanks the field.
			pesquisas.clear();
		    savePesquisas();
			updatePesquisas();
			hasLastPesquisas();
			field_pesquisa.setText("");
		}
	}
	
    private class SearchTask extends AsyncTask<Object, Object, Object>{
		/**
		 * Created together with the task on the UI thread and tied to the outer activity.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(Search.this);
		private ArrayList<Noticia> noticias = new ArrayList<Noticia>();
		/**
		 * Set by searchNoticias before execute.
		 */
		public String expression = "";
		
    	@Override
		protected Object doInBackground(Object... params) {
			// Replaces the list made in onPreExecute; onPostExecute reads it only after this
			// method returns.
			noticias = new ArrayList<Noticia>();
    		try {

        		dataBaseHandler.openDataBase();
        		
        		// Escape single quotes so the expression stays inside the SQL literal
        		String escaped = expression.replace("'", "''");
        		// Looks for the expression as a substring of title, encoded or lead, so "port"
        		// becomes LIKE '%port%'. GROUP BY id_noticia returns one row per article id.
        		Cursor c = dataBaseHandler.getData("SELECT id_noticia, id_seccao, title, strapline, lead, encoded, pubdate, category, thumbnail_url, content_url FROM noticias WHERE id_noticia != '' AND title LIKE '%"+escaped+"%' OR encoded LIKE '%"+escaped+"%' OR lead LIKE '%"+escaped+"%' GROUP BY id_noticia",null);

        			if (c != null && c.moveToFirst()){
        				do{
        					// Rows with an empty id are skipped here too.
        					if(c.getString(c.getColumnIndex("id_noticia")).length()>0){
	        					Noticia noticia = new Noticia();
	        					noticia.setId(c.getString(c.getColumnIndex("id_noticia")));
	        					noticia.setTitle(c.getString(c.getColumnIndex("title")));
	        					noticia.setStrapline(c.getString(c.getColumnIndex("strapline")));
	        					noticia.setLead(c.getString(c.getColumnIndex("lead")));
	        					noticia.setEncoded(c.getString(c.getColumnIndex("encoded")));
	        					noticia.setPubDate(c.getString(c.getColumnIndex("pubdate")));
	        					noticia.setCategory(c.getString(c.getColumnIndex("category")));
	        					noticia.setThumbnail_url(c.getString(c.getColumnIndex("thumbnail_url")));
	        					noticia.setContent_url(c.getString(c.getColumnIndex("content_url")));
	        					noticias.add(noticia);
        					}
       				}while(c.moveToNext());
       			}
    			c.close();
    			
    			dataBaseHandler.close();
    			
    		} catch (Exception e) {}
    		
    		// History is saved after the query whether or not it succeeded, since any exception
    		// above is swallowed.
    		savePesquisas();
			
			return null;
		}
		@Override
		protected void onPreExecute(){
			noticias = new ArrayList<Noticia>();
			// a lista das pesquisas e a dos adaptadores: muda-se na thread da UI
			addPesquisa(expression);
			updatePesquisas();
			// Shown here and closed either in onPostExecute or by the cancel listener.
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
		}
		@Override
		protected void onPostExecute(final Object result){
			progressDialog.dismiss();
			// The results travel through a static field that SearchesResults reads in onCreate, so
			// it is set before startActivity.
			SearchesResults.noticias = noticias;
	    	Intent intent = new Intent(getString(R.string.str_package)+".SEARCHESRESULTS");
	    	// If a results activity already exists in the task, it is brought forward instead of
	    	// being created again, and in that case its onCreate does not run.
	    	intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    	startActivity(intent);
		}
	}
    
}
