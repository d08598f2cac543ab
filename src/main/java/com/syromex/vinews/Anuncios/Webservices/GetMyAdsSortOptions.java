/*
 * Loads the sort options offered for a category of the user's ads and exposes them as four lists.
 * execute sends a GET built from the application key, the selected category and the language. It
 * reads the Options array and, for each option, appends its label, key and image URL, then adds an
 * unchecked flag.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMyAdsSortOptions {
	
	private String selectedCategoria;
	private String applicationKey;
	private Boolean showAlerta;

	
	private ArrayList<Boolean> checked;
	private ArrayList<String> labels;
	private ArrayList<String> keys;
	private ArrayList<String> urls;
	
	private Context context;

	
	
	public GetMyAdsSortOptions(Context context) {
		super();
		
		this.context=context;
		
		this.showAlerta=false;
		this.selectedCategoria="";
		this.applicationKey="";
		
		checked=new ArrayList<Boolean>();
		labels=new ArrayList<String>();
		keys=new ArrayList<String>();
		urls=new ArrayList<String>();
	}

	public void setSelectedCategoria(String selectedCategoria) {
		this.selectedCategoria = selectedCategoria;
	}

	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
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
	 * The lists are not cleared, so calling execute again appends a second set of options.
	 */
	public void execute() {

		getResults();
	
	}


	private void getResults() {
		
	    	
			    // With key K and category C the URL is ambiente +
			    // "/Configurations/Categories/GetMyAdsSortOptions/K/C/" + language + ".json"; an
			    // empty category leaves an empty path segment.
			    String url=Homepage.ambiente+"/Configurations/Categories/GetMyAdsSortOptions/"+applicationKey+"/"+selectedCategoria+"/"+context.getString(R.string.ws_language)+".json";
			    final JSONArray itemsArray=getOrderOptions(url);
			
				/*
				 * Analyse the response (list)
				 */
				if(itemsArray!=null){
		            	for (int i = 0; i < itemsArray.length(); i++) { 
		            		try{
			            			labels.add(itemsArray.getJSONObject(i).getString("Label"));
			                		keys.add(itemsArray.getJSONObject(i).getString("Key"));
			                		urls.add(itemsArray.getJSONObject(i).getString("ImageUrl"));
			                		// Every option starts unchecked; getChecked returns this list
			                		// itself, so a caller's changes through it are seen by this
			                		// object.
			                		checked.add(false);
		            		}catch(Exception e){}
		            	}
	            }  
				
				
	}
	/*
	 * Builds, sends the request and gets the response
	 * @return JSONArray of the sort options
	 */
		private JSONArray getOrderOptions(String url)
		{
			RestClient cliente=new RestClient(url);

			
			String response="";
			JSONArray list = null;
			
			// A GET with no parameters; a failure sets showAlerta and parsing is still attempted.
			try {cliente.Execute(RestClient.RequestMethod.GET);} catch (Exception e) {showAlerta=true;}
			
			response+=cliente.getResponse();
			try {
				list=parseOrdersOptions(response);
			} catch (Exception e) {
				showAlerta=true;
			}
			
			return list;
			
		}


		/**
		 * Throws when the reply is not a JSON object or has no Options array; getOrderOptions
		 * turns that into showAlerta and null, so getResults adds nothing.
		 */
		private JSONArray parseOrdersOptions(String jString) throws Exception {
			JSONObject jobj=new JSONObject(jString);
			return jobj.getJSONArray("Options");
	  
		}
}
