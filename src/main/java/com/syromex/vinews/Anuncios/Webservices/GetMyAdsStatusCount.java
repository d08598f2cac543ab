/*
 * Asks the ad service how many of the current user's ads match a set of filters, grouped by
 * status. A caller creates it with a Context, sets any filters it needs (each starts as an empty
 * string), then calls execute. execute builds the URL, posts every filter with the shared user
 * token, and parses the reply into one map per status plus a total. The results, error code and
 * alert flag stay in fields and are read back through the getters after execute returns.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMyAdsStatusCount {

	/**
	 * Recursos internos
	 */
	private Context context;	
	/**
	 * Filter values sent as POST parameters; a filter whose setter is never called is still
	 * posted, as an empty string.
	 */
	private String searchExpression;
	private String categoryList;
	private String creationDate;
	private String expirationDate;
	private String status;
	private String adReference;
	private String jsonFilters;
	private String applicationKey;
	private String idRegion;
	/**
	 * Set when the request, the JSON parse or reading the reply fails, apart from the success
	 * flag, so the UI can show an alert.
	 */
	private Boolean showAlerta;
	private Boolean success;
	/**
	 * Stays -1 unless the reply reports HasError, in which case it holds the parsed Code.
	 */
	private int error_code;

	/**
	 * Resultados
	 */
	private ArrayList<HashMap<String, String>> statuses; 
	private int totalResultsFound;

	/**
	 * GetMyAdsStatusCount
	 * 
	 * Conta o número de anúncios relacionados com os critérios definidos agrupados por Status
	 * 
	 * @param context
	 */
	public GetMyAdsStatusCount(Context context) {

		/**
		 * Preencher dados internos
		 */
		this.context			= context;
		this.searchExpression 	= "";
		this.categoryList 		= "";
		this.creationDate 		= "";
		this.expirationDate 	= "";
		this.status 			= "";
		this.adReference 		= "";
		this.jsonFilters 		= "";
		this.applicationKey 	= "";
		this.idRegion 			= "";
		this.showAlerta	 		= false;	
		this.success 			= true;
		this.error_code			= -1;

		/**
		 * Resultados
		 */
		this.statuses = new ArrayList<HashMap<String,String>>(); 
		this.totalResultsFound = 0;		
	}

	public void setSearchExpression(String searchExpression) {
		this.searchExpression = searchExpression;
	}

	public void setCategoryList(String categoryList) {
		this.categoryList = categoryList;
	}


	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}


	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}


	public void setStatus(String status) {
		this.status = status;
	}


	public void setAdReference(String adReference) {
		this.adReference = adReference;
	}


	public void setJsonFilters(String jsonFilters) {
		this.jsonFilters = jsonFilters;
	}

	public void setIdRegion(String idRegion) {
		this.idRegion = idRegion;
	}

	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
	}

	public int getTotalResultsFound() {
		return totalResultsFound;
	}

	public ArrayList<HashMap<String, String>> getStatuses() {
		return statuses;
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
	 * Returns success after getResults has run; when no JSON could be parsed, success keeps its
	 * earlier value, so callers also read getShowAlerta.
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
		JSONArray jStatuses;
		JSONObject jObject;

		// applicationKey and the ws_language string resource become path segments, giving a URL
		// that ends in /GetMyAdsStatusCount/<key>/<language>.json.
		String webservice			= Homepage.ambiente + "/UserArea/MyAds/GetMyAdsStatusCount/" +
				this.applicationKey + "/" + this.context.getString(R.string.ws_language) + ".json";
		jObject	= getDataFromWebService(webservice);

		try {
			if (jObject != null) {
				jStatuses	= jObject.getJSONArray("Statuses");
				if (jStatuses != null) {
					// Each status entry becomes a map with IdStatus, Status and ResultsFound, all
					// as strings; a missing key throws, ends the loop and keeps the maps added
					// before it.
					for (i = 0; i < jStatuses.length(); i++) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("IdStatus", jStatuses.getJSONObject(i).getString("IdStatus"));
						map.put("Status", jStatuses.getJSONObject(i).getString("Status"));
						map.put("ResultsFound", jStatuses.getJSONObject(i).getString("ResultsFound"));
						
						this.statuses.add((HashMap<String, String>) map);
					}
				}
				this.totalResultsFound = jObject.getInt("TotalResultsFound");
				/**
				 * Estado de erro
				 */
				jsonObj		= jObject.getJSONObject("Status");
				// Code is parsed before success is assigned, so for HasError true and Code "12",
				// error_code becomes 12 and success false, while a non-numeric Code jumps to the
				// catch with success unchanged.
				if (jsonObj.getBoolean("HasError")) {
					this.error_code	= Integer.parseInt(jsonObj.getString("Code"));
				}
				this.success			= ! jsonObj.getBoolean("HasError");
			}
		}
		catch (Exception e) {
			// Any JSON error lands here, and whatever was parsed before it stays in place.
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

		// Every filter field is sent, empty ones included, together with Homepage.userToken.
		RestClient client	= new RestClient(url);
		client.AddParam("UserToken", Homepage.userToken);
		client.AddParam("SearchExpression", this.searchExpression);
		client.AddParam("CategoryList", this.categoryList);
		client.AddParam("CreationDate", this.creationDate);
		client.AddParam("ExpirationDate", this.expirationDate);
		client.AddParam("Status", this.status);
		client.AddParam("AdReference", this.adReference);
		client.AddParam("JsonFilters", this.jsonFilters);
		client.AddParam("IdRegion", this.idRegion);
		try {
			client.Execute(RestClient.RequestMethod.POST);
		}
		catch (Exception e) {
			// A failed request does not stop the method: the response is still read and parsed
			// below.
			this.showAlerta 	= true;
		}		
		response	= "";
		// Concatenating onto an empty string keeps response non-null; a null reply becomes the
		// text null, which the JSONObject constructor rejects, so the method returns null.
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
