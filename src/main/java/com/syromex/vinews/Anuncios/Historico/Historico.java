/*
 * Shows the user's ad viewing history as a list that loads ten ads at a time. The three static
 * lists are shared with other code: idsHistorico and historico hold the saved entries, and
 * anuncios holds the ads loaded so far for display. Scrolling to the end of the list calls
 * showNextAds, which starts a SearchTask. That task fetches the next slice through GetAds, merges
 * new ads by AdPubKey, and adds or removes the "more" footer. Deleting the history clears all
 * three lists and rewrites historico.json on a background thread.
 */
package com.syromex.vinews.Anuncios.Historico;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syromex.vinews.Anuncios.Adapters.Adapter_Historico;
import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Webservices.GetAds;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Historico extends MainActivity {
	
	public static final int maxHistorico = 100;
	public static ArrayList<String> idsHistorico = new ArrayList<String>();
	public static ArrayList<HashMap<String, String>> historico = new ArrayList<HashMap<String, String>>();
	public static ArrayList<Anuncio> anuncios = new ArrayList<Anuncio>();
	public static Boolean readingHistoric = false;
	
	
	private ListView list;
	private Adapter_Historico adapter;
	
	private View footerView;
	private Boolean hasFooter = false;
	/**
	 * Set in onPreExecute and cleared in onPostExecute, so scrolling cannot start a second
	 * SearchTask while one is still running.
	 */
	private Boolean actualizandoLista = false;
	public static Intent intent;
	
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.historico);
     
        intent = new Intent(getString(R.string.str_package)+".HISTORICO");
  
        // The list and its listeners are only wired when history ids exist; onResume and
        // deleteHistorico depend on adapter and list being set whenever idsHistorico is non-empty.
        if (idsHistorico.size() > 0) {
        	adapter = new Adapter_Historico(this);
            
            list = (ListView)findViewById(R.id.historico_list_results);
    		// The adapter gets the same list object as anuncios, so ads that SearchTask appends
    		// appear after notifyDataSetChanged.
    		Adapter_Historico.anuncios = anuncios;
            
            // A footer is only needed when there is more than one page of ten entries.
            if (historico.size() > 10) {
	            footerView = (getLayoutInflater()).inflate(R.layout.row_footer_ad, null);
	            list.addFooterView(footerView);
	            hasFooter = true;
            }
            
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// A position past the loaded ads is the footer row, which opens nothing.
					if (position >= anuncios.size()) return;
					Intent itemintent = new Intent(getString(R.string.str_package)+".CLASSIFIEDADHISTORICO");
					Bundle b = new Bundle();
					b.putInt("position", position);
					b.putInt("from", 82);
					itemintent.putExtra(android.content.Intent.EXTRA_INTENT, b);
					startActivity(itemintent);
				}
			});
            
            list.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) { }
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// This fires once the last visible row reaches the end. For example, with 10
					// ads plus the footer (total 11), first visible 5 and 6 visible gives 11 >=
					// 11.
					if (firstVisibleItem + visibleItemCount >= totalItemCount) showNextAds();
				}
			});
            
            alertDialog.setTitle(R.string.delete_history);
            alertDialog.setMessage(getString(R.string.limpar_historico));
            alertDialog.setButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { deleteHistorico(); }
			});
            alertDialog.setButton2(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { }
			});
        
            findViewById(R.id.historico_bt_delete).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				if (anuncios.size() > 0) alertDialog.show();
    			}
    		});
        	findViewById(R.id.historico_layout_no_history).setVisibility(View.GONE);
        	findViewById(R.id.historico_layout_history).setVisibility(View.VISIBLE);
        } else {
        	findViewById(R.id.historico_layout_no_history).setVisibility(View.VISIBLE);
        	findViewById(R.id.historico_layout_history).setVisibility(View.GONE);
        }
        

    
        gerePublicidadeBanner();
		configBotaoLevelMenu();
		
		analytics = 
			getString(R.string.analytics_language) + 
			getString(R.string.analytics_ads) +
			getString(R.string.analytics_history);

    }
    
    private void showNextAds() {
    	// More history entries exist than ads loaded, so fetch another page unless a fetch is
    	// already running.
    	if (Adapter_Historico.anuncios.size() < historico.size()) {
    		if (!actualizandoLista) search();
    	} else {
    		if(hasFooter) {
    			hasFooter = false;
    			list.removeFooterView(footerView);
    		}
    	}
    }
    
    private void search() {
    	SearchTask searchTask = new SearchTask();
    	searchTask.execute();
    }
    
    private class SearchTask extends AsyncTask<Object, Object, Object> {
		
		
		private GetAds getAds;
		private Boolean noConnection;
		
		private SearchTask() {
			noConnection = false;
		}
		@Override
		protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(Historico.this)) {
				// Fetch the next page of at most 10 ads
				int tamanho;
				// Requests the range from the current count up to ten more, capped at the number
				// of ids. With 25 ids and 10 loaded this gives 20; with 15 ids it gives 15.
				if (idsHistorico.size() >= anuncios.size()+10) tamanho = anuncios.size()+10;
				else tamanho = idsHistorico.size();
				getAds = new GetAds(Historico.this);
				// Relies on Homepage.localizacao having been set before this screen loads.
				getAds.setLocalizacao(Homepage.localizacao.getId());
				getAds.setApplicationKey(getString(R.string.ws_applicationKey));
				getAds.executeHistoric(anuncios.size(), tamanho);
			} else noConnection = true;
			return null;
		}
		@Override
		protected void onPreExecute() {
			actualizandoLista = true;
			noConnection = false;
		}
		@Override
		protected void onPostExecute(Object result) {
			// A missing connection is detected in doInBackground, but the dialog is shown here
			// because onPostExecute runs on the UI thread.
			if (noConnection) {
				connectionDialog.show();
			} else if (!getAds.getShowAlerta()) {
				Boolean ja_existe=false;
				// Skips any fetched ad whose AdPubKey is already in anuncios, so overlapping pages
				// cannot add duplicates.
				for (Anuncio ad : getAds.getAnuncios()) {
					ja_existe=false;
					for (Anuncio ad_h : anuncios) {
						if (ad_h.getAdPubKey().equals(ad.getAdPubKey())) {
							ja_existe = true;
							break;
						}
						
					}
					if (!ja_existe) anuncios.add(ad);
				}
				adapter.notifyDataSetChanged();
				
			} else {
				new AlertDialog.Builder(Historico.this).setTitle(R.string.adclip).setMessage(R.string.erro_webservices).setPositiveButton("Ok", null).show();
			}
			// The footer is reconciled after every fetch: it is removed once all history entries
			// are loaded and added back if entries remain.
			actualizandoLista = false;
			if(hasFooter && anuncios.size() >= historico.size()) {
				hasFooter = false;
				list.removeFooterView(footerView);
			} else if (!hasFooter && anuncios.size() < historico.size()) {
				if (footerView == null) footerView = (getLayoutInflater()).inflate(R.layout.row_footer_ad, null);
				list.addFooterView(footerView);
				hasFooter = true;
			}
			
		}
	}
	
	
	@Override
    protected void onPause() {
		super.onPause();
		// With nothing loaded there is nothing to return to, so the activity closes when it leaves
		// the foreground.
		if(anuncios.size()==0)finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {unregisterReceiver(bReceiverKillAll);} catch (Exception e) {}
		// Clearing the shared ad list means the next opening starts loading from the first entry
		// again.
		anuncios.clear();
	}
 
     
    @Override
    protected void onResume() {
    	super.onResume();
    	intent = new Intent(getString(R.string.str_package)+".HISTORICO");
    	
     	if (idsHistorico.size() > 0) {
     		// Entries may have been loaded while the activity was paused, so the adapter is
     		// refreshed; adapter exists here because onCreate saw the same non-empty idsHistorico.
     		adapter.notifyDataSetChanged();
    	} else {
    		findViewById(R.id.historico_layout_no_history).setVisibility(View.VISIBLE);
    		findViewById(R.id.historico_layout_history).setVisibility(View.GONE);
    	}
    	setLevelMenuSelected(A_HISTORICO);
    	
    }
    

	private void deleteHistorico() {
		
		anuncios.clear();
		// All three lists must be emptied together, because paging and footer checks compare
		// anuncios against historico and idsHistorico.
		idsHistorico.clear();
		historico.clear();
		if(hasFooter) {
			hasFooter = false;
			list.removeFooterView(footerView);
		}
		adapter.notifyDataSetChanged();
		// Runs after historico is cleared, so the file is rewritten with an empty array.
		saveHistorico();
		findViewById(R.id.historico_layout_no_history).setVisibility(View.VISIBLE);
    	findViewById(R.id.historico_layout_history).setVisibility(View.GONE);
	}
    
    private void saveHistorico() {
    	new Thread() {
    		public void run() {
    			JSONArray historicoArray = new JSONArray();
    			JSONObject registo = new JSONObject();
    			try {
    				// Only AdPubKey and Data are saved from each entry map.
    				for (Map<String, String> reg : historico) {
    					registo = new JSONObject();
    					registo.put("AdPubKey", reg.get("AdPubKey"));
    					registo.put("Data", reg.get("Data"));
    					historicoArray.put(registo);
    				}
    				// Mode 0 is private and replaces the file's previous contents. Any exception
    				// in writing is caught and ignored.
    				FileOutputStream fOut = openFileOutput("historico.json", 0);
    	    		OutputStreamWriter osw = new OutputStreamWriter(fOut);
    	    		osw.write(historicoArray.toString());
    	    		osw.flush();
    	    		osw.close();
    			} catch (Exception e) {}
    		}
    	}.start();
    	
	}

	/**
	 * Empty, so a call to goHistory on this activity does nothing.
	 */
	@Override
	public void goHistory() {}

}
