/*
 * Fetches the number of ads per aggregator for the current region, read from Homepage.localizacao,
 * and the configured application key. It stores each count as a map with IdAgregator and
 * NumberOfAds strings. execute resets showAlerta, getDataFromWebService parses the response, and
 * getResults rebuilds agregators from the "Categories" array.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCounters {

	private Context context;
	private String applicationKey;
	private ArrayList<HashMap<String, String>> agregators;
	
	private Boolean showAlerta;
	
	public GetCounters(Context context){
		this.context = context;
		applicationKey = "";
		agregators = new ArrayList<HashMap<String, String>>();
		showAlerta = false;
	}

	public ArrayList<HashMap<String, String>> getAgregators() {
		return agregators;
	}

	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
	}
	
	public Boolean getShowAlerta() {
		return showAlerta;
	}

	public void setShowAlerta(Boolean showAlerta) {
		this.showAlerta = showAlerta;
	}

	/**
	 * Only the alert flag is reset here; the list is replaced later, and only when the response
	 * holds a Categories array.
	 */
	public void execute(){
		showAlerta = false;
		
		getResults();
	}
	
	private void getResults(){
		String url = Homepage.ambiente + "/Search/Counters/GetCounters/" + Homepage.localizacao.getId() + "/" + applicationKey + "/" + context.getString(R.string.ws_language) + ".json";
		
		JSONObject jObject = getDataFromWebService(url);
		
		if(jObject != null) {
			try{
				JSONArray counters = jObject.getJSONArray("Categories");
				// Replacing the list only after Categories is found keeps the previous counts when
				// it is missing, and that case raises no alert.
				agregators = new ArrayList<HashMap<String, String>>();
				
				for(int i = 0; i < counters.length(); i++){
					// An entry missing either key is skipped without affecting the others.
					try{
						HashMap<String, String> agregator = new HashMap<String, String>();
						agregator.put("IdAgregator", counters.getJSONObject(i).getString("IdAgregator"));
						agregator.put("NumberOfAds", counters.getJSONObject(i).getString("NumberOfAds"));
						agregators.add(agregator);
					}catch(Exception e){ }
				}
			}catch(Exception e){ }
		}
	}
	
	private JSONObject getDataFromWebService(String url){
		RestClient client = new RestClient(url);

		try {
			client.Execute(RestClient.RequestMethod.GET);
		} catch (Exception e) {
			showAlerta = true;
		}

		// A null response becomes the text "null", which fails to parse, so the method returns
		// null and sets the alert.
		String response = "";
		response += client.getResponse();
		
		JSONObject jObject = null;
		
		try {
			jObject = new JSONObject(response);
		}catch (Exception e) {
			showAlerta = true;
		}

		return jObject;
	}
}
