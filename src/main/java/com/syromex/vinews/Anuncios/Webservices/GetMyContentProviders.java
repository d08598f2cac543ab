/*
 * Fetches the content providers the current user follows, as a list of email and status pairs. A
 * caller sets the application key and, optionally, the ad key, page and page size, then calls
 * execute. getResults builds the URL, and getDataFromWebService posts the parameters with
 * Homepage.userToken and parses the reply. The providers, error code and alert flag are then read
 * through the getters.
 */
package com.syromex.vinews.Anuncios.Webservices;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMyContentProviders {

	/**
	 * Recursos internos
	 */
	private String applicationKey;
	private String adPublicKey;
	/**
	 * Page and page size are sent as strings; the defaults ask for page 1 with 100 items per page.
	 */
	private String page;
	private String itemsPerPage;
	private Boolean showAlerta;
	private Boolean success;
	private int error_code;
	
	/**
	 * Dados principais
	 */
	private ArrayList<HashMap<String, String>> providers; 


	/**
	 * GetMyContentProviders
	 * 
	 * Obter dados dos anunciantes seguidos
	 * 
	 */
	public GetMyContentProviders() {
		/**
		 * Preencher dados internos
		 */
		this.applicationKey 	= "";
		this.adPublicKey 		= "";
		this.page 				= "1";
		this.itemsPerPage 		= "100";
		this.providers 			= new ArrayList<HashMap<String,String>>();
		this.showAlerta 		= false;	
		this.success 			= true;
		this.error_code			= -1;
	}

	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
	}

	public void setAdPublicKey(String adPublicKey) {
		this.adPublicKey = adPublicKey;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public void setItemsPerPage(String itemsPerPage) {
		this.itemsPerPage = itemsPerPage;
	}

	public ArrayList<HashMap<String, String>> getProviders() {
		return providers;
	}

	public int getErrorCode() {
		return this.error_code;
	}

	public Boolean getShowAlerta() {
		return showAlerta;
	}

	public Boolean getSuccess() {
		return success;
	}
	
	/**
	 * Returns success; if nothing could be parsed, success keeps its earlier value, so callers
	 * also read getShowAlerta.
	 */
	public Boolean execute() {
		/**
		 * Obter resultados do Webservice
		 */
		getResults();

		return this.success;
	}
	
	private void getResults() {
		int i;
		JSONObject jsonObj;
		JSONArray provider;
		JSONObject jObject;

		String webservice			= Homepage.ambiente + "/UserArea/ContentProviders/GetMyContentProviders/" + 
				applicationKey + ".json";
		jObject	= getDataFromWebService(webservice);
		try {
			if (jObject != null) {
				provider	= jObject.getJSONArray("ContentProviders");
				if (provider != null) {
					// Each entry keeps only ContentProviderEmail and CPStatus; a missing key
					// throws, stops the loop and keeps the entries added before it.
					for (i = 0; i < provider.length(); i++) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("ContentProviderEmail", provider.getJSONObject(i).getString("ContentProviderEmail"));
						map.put("CPStatus", provider.getJSONObject(i).getString("CPStatus"));

						this.providers.add((HashMap<String, String>) map);
					}
				}
				/**
				 * Estado de erro
				 */
				jsonObj		= jObject.getJSONObject("Status");
				// For HasError true and Code "3", error_code becomes 3 and success false; a
				// non-numeric Code throws before success is assigned and leaves it unchanged.
				if (jsonObj.getBoolean("HasError")) {
					this.error_code	= Integer.parseInt(jsonObj.getString("Code"));
				}
				this.success			= ! jsonObj.getBoolean("HasError");
			}
		}
		catch (Exception e) {
			this.showAlerta 	= true;
		}
	}

	/**
	 * INTERNAL USE
	 * 
	 * Obtem dados JSON do webservice
	 * @param url
	 * @return JSONObject
	 */
	private JSONObject getDataFromWebService(String url) {
		JSONObject jsonObj;
		String response;

		RestClient client	= new RestClient(url);
		client.AddParam("UserToken", Homepage.userToken);
		client.AddParam("AdPublicKey", this.adPublicKey);
		client.AddParam("Page", this.page);
		client.AddParam("ItemsPerPage", this.itemsPerPage);		

		try {
			client.Execute(RestClient.RequestMethod.POST);
		}
		catch (Exception e) {
			this.showAlerta 	= true;
		}		

		response	= "";
		// A null reply turns into the text null, which fails to parse and yields a null result.
		response	+= client.getResponse();

		try {
			jsonObj	= new JSONObject(response);
		}
		catch (Exception e) {
			this.showAlerta 	= true;
			jsonObj		= null;
		}
		return jsonObj;
	}	
}
