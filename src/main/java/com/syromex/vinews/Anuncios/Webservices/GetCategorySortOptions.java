/*
 * Loads the sort options offered for a category and exposes them as four lists that match by
 * index: label, key, image URL and a checked flag that starts false for every option. After
 * setSelectedCategoria, execute fetches the JSON. getOrderOptions unwraps its "Options" array
 * through parseOrdersOptions, and getResults appends one entry per option. Failures set showAlerta
 * instead of throwing.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCategorySortOptions {

	private Context context;
	private String selectedCategoria;
	private ArrayList<Boolean> checked;
	private ArrayList<String> labels;
	private ArrayList<String> keys;
	private ArrayList<String> urls;
	
	private Boolean showAlerta;
	
	public GetCategorySortOptions(Context context){
		this.context = context;
		showAlerta = false;
		
		selectedCategoria = "";
		checked = new ArrayList<Boolean>();
		labels = new ArrayList<String>();
		keys = new ArrayList<String>();
		urls = new ArrayList<String>();
	}

	public void setSelectedCategoria(String selectedCategoria) {
		this.selectedCategoria = selectedCategoria;
	}

	public Boolean getShowAlerta() {
		return showAlerta;
	}

	public ArrayList<Boolean> getChecked() {
		return checked;
	}

	public ArrayList<String> getLabels() {
		return labels;
	}

	public ArrayList<String> getKeys() {
		return keys;
	}

	public ArrayList<String> getUrls() {
		return urls;
	}
	
	/**
	 * Neither the lists nor showAlerta are reset here, so a second call appends to the options
	 * from the first call and keeps any earlier alert.
	 */
	public void execute(){
		getResults();
	}
	
	private void getResults(){
		String url = Homepage.ambiente + "/Configurations/Categories/GetSortOptions/" + selectedCategoria + "/" + context.getString(R.string.ws_language) + ".json";
		
		JSONArray itemsArray = getOrderOptions(url);
		
		if(itemsArray != null) {
			for(int i = 0; i < itemsArray.length(); i++){	
				// The lists match by index only when all three strings of an option can be read; a
				// missing Key leaves labels one entry longer than keys.
				try{
					labels.add(itemsArray.getJSONObject(i).getString("Label"));
					keys.add(itemsArray.getJSONObject(i).getString("Key"));
					urls.add(itemsArray.getJSONObject(i).getString("ImageUrl"));
					checked.add(false);
				}catch(Exception e){ }
			}
		}
	}
	
	private JSONArray getOrderOptions(String url){
		RestClient client = new RestClient(url);

		try {
			client.Execute(RestClient.RequestMethod.GET);
		} catch (Exception e) {
			showAlerta = true;
		}
		
		// A null response becomes the text "null", which parseOrdersOptions rejects, so the method
		// returns null with the alert set.
		String response = "";
		response += client.getResponse();
		
		JSONArray array = null;
		
		try {
			array = parseOrdersOptions(response);
		}catch (Exception e) {
			showAlerta = true;
		}

		return array;
	}
	
	private JSONArray parseOrdersOptions(String jString) throws Exception {
		JSONObject jObject = new JSONObject(jString);

		return jObject.getJSONArray("Options");
	}
}
