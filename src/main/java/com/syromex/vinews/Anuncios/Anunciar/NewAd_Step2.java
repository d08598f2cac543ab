/*
 * Drives one step of the new-ad wizard, listing the groups built from Homepage's parallel title
 * and id lists. In the non-vertical flow, tapping a group loads that group's categories into the
 * same list on a background task and advances from step 2 to step 3. In the vertical flow the
 * listed groups are themselves the categories. Choosing a category runs a second task that fetches
 * the category's fields, preloads values for a fixed set of field ids, builds a country-icon URL
 * and opens step 5. Two broadcast receivers let other screens send this activity back to step 1 or
 * close it once an ad is inserted.
 */
package com.syromex.vinews.Anuncios.Anunciar;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Adapters.Adapter_NewAd;
import com.syromex.vinews.Anuncios.Objects.Field;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Objects.Value;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Webservices.GetCategoryFields;
import com.syromex.vinews.Anuncios.Webservices.GetFieldValues;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.Noticias.Webservices.GetConfigValues;
import com.syromex.vinews.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class NewAd_Step2 extends MainActivity {

	/**
	 * 2 while groups are listed and 3 while a group's categories are listed; only the non-vertical
	 * flow ever reaches 3, and the back key and the categories task are the only places that
	 * change it.
	 */
	private int step = 2;
	private TextView subtitle;
	
	private ArrayList<HashMap<String,String>> grupos, categorias;
	private Adapter_NewAd adapter;
	private ListView list;
	
	private GetCategoryFields getCategoryFields;
	
	/**
	 * Public static, so the chosen group and category stay readable from other classes after this
	 * activity finishes; both are replaced with fresh maps rather than cleared.
	 */
	public static Map<String,String> grupo = new HashMap<String,String>();
	public static Map<String,String> categoria = new HashMap<String,String>();
	
	private BroadcastReceiver adInsertedReceiver;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.new_ad_step2);
		
		// Run again in onResume, so NewAd_Step1.intent holds this screen's action whenever it is
		// in the foreground.
		NewAd_Step1.intent = new Intent(getString(R.string.str_package)+".NEWADSTEP2");
		
		getCategoryFields = new GetCategoryFields (NewAd_Step2.this);
		getCategoryFields.setIdRegion(Homepage.localizacao.getIdPais());
		
		subtitle = (TextView)findViewById(R.id.new_ad_step2_text_step);
		String str = getString(R.string.step)+" "+step+" - ";
		// In the vertical flow the label text is step3 even though the number shown is 2.
		str += !Homepage.isVertical ? getString(R.string.step2) : getString(R.string.step3);
		subtitle.setText(str);
		
		getGroups();
			
			adapter = new Adapter_NewAd (this);
			// The adapter's values, replace token and URL template are switched as one set
			// whenever the list changes between groups and categories; onKeyDown and
			// GetCategoriasTask do the same switch.
			adapter.values = grupos;
			adapter.replace = "{IdCategory}";
			adapter.url = Homepage.urlTemplateCategories;
			
			list = (ListView)findViewById(R.id.new_ad_step2_list);			
			list.setAdapter(adapter);
			
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Branches on the flow mode and the current step: the tapped row is stored as
					// either grupo or categoria, and step 3 in the non-vertical flow or any tap in
					// the vertical flow leads to loading fields.
					if(!Homepage.isVertical) {
						if (step==2) {
							grupo = new HashMap<String,String>();
							
							grupo.put("Id", grupos.get(position).get("Id"));
							grupo.put("Nome", grupos.get(position).get("Nome"));
							
							getCategorias(position);
						}
						else {
							categoria = new HashMap<String,String>();
							
							categoria.put("Id", categorias.get(position).get("Id"));
							categoria.put("Nome", categorias.get(position).get("Nome"));
						
							carregaCamposPasso5();
						}
					}
					else {
						// In the vertical flow, grupos is treated as the category list, so a
						// tapped group id is used as the category id.
						categoria = new HashMap<String,String>();
						
						categoria.put("Id", grupos.get(position).get("Id"));
						categoria.put("Nome", grupos.get(position).get("Nome"));
						
						carregaCamposPasso5();
					}
				}
				
			});		
		
		IntentFilter filter = new IntentFilter ();
		filter.addAction("com.wow.AdClip.GOANUNCIAR");
		// bReceiver is an inherited field; goNewAd sends this same action, so it also lands here
		// and returns the user to step 1.
		bReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				goBack();
				
			}
		};
		this.registerReceiver(bReceiver, filter);
		
		IntentFilter filter1 = new IntentFilter ();
		filter1.addAction("com.wow.AdClip.ADINSERTED");
		adInsertedReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each unregister is wrapped in try/catch because goBack may already have
				// unregistered a receiver, and unregistering twice throws
				// IllegalArgumentException.
				try{unregisterReceiver(adInsertedReceiver);}catch(Exception ee){}
				try{unregisterReceiver(bReceiver);}catch(Exception ee){}
				finish();				
			}
		};
		this.registerReceiver(adInsertedReceiver, filter1);
		
		configBotaoLevelMenu();
	}

	private void getGroups() {
		grupos = new ArrayList<HashMap<String,String>>();
		
		try {
			new HashMap<String,String>();
			
			// titulos and ids are read by the same index; if ids is shorter, the exception ends
			// the loop and keeps the groups added so far.
			for (int i=0;i<Homepage.titulos.size();i++) {
					Map<String,String> g = new HashMap<String,String>();
					g.put("Nome", Homepage.titulos.get(i));
					g.put("Id", Homepage.ids.get(i));
					grupos.add((HashMap<String,String>)g);			
			}
		}
		catch (Exception ee) {
		}
		
		// An empty list, whether the source is empty or failed on its first entry, is reported as
		// a web-service error.
		if(grupos.size()==0) {
			alertDialog.setMessage(getString(R.string.erro_webservices));
			alertDialog.show();
		}
	}
	
	@Override
	protected void onResume () {
		super.onResume();
		
		NewAd_Step1.intent = new Intent(getString(R.string.str_package)+".NEWADSTEP2");
		setLevelMenuSelected(A_ANUNCIAR);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) { 
	        
	    	if(!Homepage.isVertical) {
	    	
	    		// The selections are cleared before either branch, so backing out of step 3
	    		// discards the group that was chosen.
	    		categoria = new HashMap<String,String>();
	    		grupo = new HashMap<String,String>();
	    		
	    		if(step==3) {
	        		step--; 
	        		
	        		String str = getString(R.string.step)+" "+step+" - "+getString(R.string.step2);
	        		subtitle.setText(str);
	        		
	        		adapter.values = grupos;
	        		adapter.replace = "{IdCategory}";
	        		adapter.url = Homepage.urlTemplateCategories;
	        		adapter.notifyDataSetChanged();
	        	}
	        	else
	        		goBack();
	    	}
	    	else
	    		goBack();
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	public void goBack () {
		try{unregisterReceiver(bReceiverKillAll);}catch(Exception ee){}
		try{unregisterReceiver(adInsertedReceiver);}catch(Exception ee){}
        Intent itemintent = new Intent(getString(R.string.str_package)+".NEWADSTEP1");
        // REORDER_TO_FRONT brings an existing step-1 activity to the front instead of creating a
        // new one, and finish() then removes this step from the stack.
        itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(itemintent);
        
        finish();
	}
	
	
	private void getCategorias(int pos) {
		final GetCategoriasTask getCategoriasTask = new GetCategoriasTask();
		
		getCategoriasTask.position = pos;
		
		// execute() runs onPreExecute on this thread before returning, so the progress dialog
		// already exists and is showing when the cancel listener is attached.
		getCategoriasTask.execute();
		
		getCategoriasTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        @Override
	        public void onCancel(DialogInterface dialog) {
	        	// A cancelled task skips onPostExecute, so step and the list stay unchanged.
	        	getCategoriasTask.cancel(true);
	        	getCategoriasTask.progressDialog.dismiss();
	        }
	    });
	}
	
	private void carregaCamposPasso5() {
		
		final GetCategoryFieldsTask getCategoryFieldsTask = new GetCategoryFieldsTask();
		
		getCategoryFieldsTask.execute();
		
		getCategoryFieldsTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        @Override
	        public void onCancel(DialogInterface dialog) {
	        	getCategoryFieldsTask.cancel(true);
	        	getCategoryFieldsTask.progressDialog.dismiss();
	        }
	    });
	}
	
	
	
	/**
	 * Searches the already-loaded Homepage.arrayCategories and does no network work; position
	 * selects the group id in Homepage.ids.
	 */
	private class GetCategoriasTask extends AsyncTask<Object, Object, Object> {
		
		private JSONArray arrayCategorias;
		private ProgressDialog progressDialog = new ProgressDialog(NewAd_Step2.this);
		private int position = 0;
		private Boolean showAlerta = false;
		
		
		@Override
		protected Object doInBackground(Object... params) {
			// Replaces the outer list from the background thread; the adapter is only pointed at
			// it later, in onPostExecute.
			categorias = new ArrayList<HashMap<String,String>>();
			
			try {
				for (int i=0;i<Homepage.arrayCategories.length();i++) {
					// Example: if the tapped group's id is "7", only the entry whose IdAggregator
					// is "7" contributes categories; if none match, the list stays empty and no
					// alert is shown.
					if(Homepage.arrayCategories.getJSONObject(i).getString("IdAggregator").contentEquals(Homepage.ids.get(position))) {
						arrayCategorias = Homepage.arrayCategories.getJSONObject(i).getJSONArray("Categories");
						
						for (int j=0;j<arrayCategorias.length();j++) {
							Map<String,String> catg = new HashMap<String,String>();
							catg.put("Id", arrayCategorias.getJSONObject(j).getString("IdCategory"));
							catg.put("Nome", arrayCategorias.getJSONObject(j).getString("Name"));
							
							categorias.add((HashMap<String,String>)catg);
						
						}
						break;
					}
				}
			}
			catch (Exception ee) {
				// Any JSON or index error hides partial results behind an alert and keeps step
				// unchanged.
				showAlerta= true;
			}
			
			return null;
		}
		
		
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
		}
		
		@Override
		protected void onPostExecute (Object result) {
			progressDialog.dismiss();
			
			if (showAlerta) {
				alertDialog.setMessage(getString(R.string.erro_webservices));
				alertDialog.show();
			}
			else {
				// Goes from 2 to 3; the adapter then uses the subcategory URL template and the
				// {IdSubCategory} token.
				step++;
				String str = getString(R.string.step)+" "+step+" - "+getString(R.string.step3);
				subtitle.setText(str);
				
				adapter.values = categorias;
				adapter.replace = "{IdSubCategory}";
				adapter.url = Homepage.urlTemplateSubCategories;
				adapter.notifyDataSetChanged();
			}
				
		}
	}
	
	
	
	private class GetCategoryFieldsTask extends AsyncTask<Object, Object, Object> {
		
		private ArrayList<Field> fields;
		private ProgressDialog progressDialog = new ProgressDialog(NewAd_Step2.this);
		private Boolean noConnection = false;
		private Boolean showAlerta = false;
		
		/**
		 * Only fields whose ids appear here get their values fetched before step 5; the loop below
		 * stops comparing as soon as one id matches.
		 */
		private String[] idsCamposComValores = new String[]{"100","101","107","108","109","110","111","112","113","114","115"};
		private String str_url = "";
		
		
		@Override
		protected Object doInBackground(Object... params) {
			
			
			// With no connection, nothing is fetched and onPostExecute shows the connection dialog
			// instead of opening step 5.
			if(Utils.checkConnection(NewAd_Step2.this)) {
			
				getCategoryFields.setIdCategory(categoria.get("Id"));
				
				fields = getCategoryFields.execute();
				
				GetFieldValues getFieldValues = new GetFieldValues (NewAd_Step2.this);
				
				for (Field field : fields) {
					
					for (String idCampo : idsCamposComValores) {
						if (field.getIdField().equals(idCampo)) {
							getFieldValues.setFieldID(field.getIdField());
							// Empty parent id and value request the field's top-level values,
							// filtered by the region's country id.
							getFieldValues.setParentID("");
							getFieldValues.setParentValue("");
							getFieldValues.setLocalizacao(Homepage.localizacao.getIdPais());
							
							ArrayList<Value> values = getFieldValues.execute();
							
							field.setValues(values);
							
							// Only the first default is applied: the first value whose text equals
							// it is marked selected and added to the field's selected values.
							if(getFieldValues.getValuesDefault().size()>0) {
								for (Value value : values) {
									if (value.getValue().equals(getFieldValues.getValuesDefault().get(0))) {
										value.setSelected(true);
										field.addSelectedValue(value);
										break;
									}
								}
							}
							
							break;
						}
					}
				}
				
				
				//****** Pegar o caminho da imagem
				
				GetConfigValues getConfigValues = new GetConfigValues ();
				getConfigValues.setApplicationKey(getString(R.string.ws_applicationKey));
				getConfigValues.setLanguage(getString(R.string.ws_language));
				
				// The config value is a path relative to Homepage.ambiente and may contain a
				// {size} placeholder that is filled in below.
				str_url = Homepage.ambiente + "/" + getConfigValues.getConfigValue("$", "CountryIcon");
				
				Display display = getWindowManager().getDefaultDisplay(); 
			    // Uses the larger screen side so rotation does not change the result. Example:
			    // 800x480 gives 800, so the size is "h"; exactly 480 gives "m" and anything
			    // smaller gives "l".
			    int width = display.getWidth() > display.getHeight() ? display.getWidth() : display.getHeight(); 
			    
			    String size = (width < 480) ? "l" : (width > 480) ? "h" : "m" ;
			    str_url = str_url.replace("{size}", size);
			}
			else {
				noConnection=true;
			}
			
			return null;
		}
		
		
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
			
			// Reset on each run because the flag is only ever set to true in doInBackground.
			noConnection = false;
		}
		
		@Override
		protected void onPostExecute (Object result) {
			progressDialog.dismiss();
				
			if (noConnection){
				connectionDialog.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
			}
			else if (showAlerta) {
				alertDialog.setMessage(getString(R.string.erro_webservices));
				alertDialog.show();
			}
			else {	
				// The field list reaches step 5 through a static field rather than the intent,
				// while the icon URL goes in a Bundle stored under EXTRA_INTENT.
				NewAd_Step5.fields = fields;
				
				Intent itemintent = new Intent(getString(R.string.str_package)+".NEWADSTEP5");
				Bundle b = new Bundle ();
				b.putString("urlIconePais", str_url);
				itemintent.putExtra(android.content.Intent.EXTRA_INTENT, b);
	            startActivity(itemintent);
			}
				
		}
	}

	@Override
	public void goNewAd() {
		// The flag is set before broadcasting, and this activity's own receiver then calls goBack
		// to return to step 1.
		NewAd_Step1.newAd = true;
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.wow.AdClip.GOANUNCIAR");
		sendBroadcast(broadcastIntent);
	}
}
