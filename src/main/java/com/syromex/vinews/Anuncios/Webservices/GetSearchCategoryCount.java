/*
 * Counts how many search results fall into each ad category for a search expression, location and
 * optional ad owner. execute sends the criteria through getSearchCategoryCount, which builds the
 * URL from localizacao, applicationKey and language and posts fixed paging and empty filter
 * values. The reply's Categories array is then turned into one map per category. The list is
 * rebuilt on each call and also available through getResults.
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

public class GetSearchCategoryCount {
	
	/**
	 * Recursos internos
	 */
	private Context context ;	
	private String searchExpression;
	private String emailUserOwnerAds;
	private String localizacao;
	private String applicationKey;
	/**
	 * Set only when the reply cannot be parsed as JSON; a failed request on its own does not set
	 * it.
	 */
	private Boolean showAlerta;
	
	/**
	 * Resultados
	 */
	private ArrayList<HashMap<String, String>> results; 
	
	/**
	 * GetSearchCategoryCount
	 * 
	 * Conta o número de resultados encontrados por categoria
	 * 
	 * @param context
	 */
	public GetSearchCategoryCount(Context context) {

		/**
		 * Preencher dados internos
		 */
		this.context			= context;
		this.searchExpression	= "";
		this.emailUserOwnerAds	= "";
		this.localizacao 		= "";
		this.applicationKey 	= "";
		this.results			= new ArrayList<HashMap<String,String>>();
		this.showAlerta 		= false;	
		
	}

	public void setSearchExpression(String searchExpression) {
		this.searchExpression = searchExpression;
	}


	public void setEmailUserOwnerAds(String emailUserOwnerAds) {
		this.emailUserOwnerAds = emailUserOwnerAds;
	}


	public void setLocalizacao(String localizacao) {
		this.localizacao = localizacao;
	}


	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
	}


	public Boolean getShowAlerta() {
		return showAlerta;
	}
	
	
	public ArrayList<HashMap<String, String>> getResults() {
		return results;
	}
	
	
	/**
	 * Starts from an empty list on every call, so results from an earlier call are dropped;
	 * returns that empty list when no JSON or no Categories array is found.
	 */
	public ArrayList<HashMap<String, String>> execute() {
		
		/**
		 * Inicializar array
		 */
		this.results = new ArrayList<HashMap<String,String>>();
		
		/**
		 * Obter dados
		 */
		JSONObject jObject	= getSearchCategoryCount();
		if (jObject != null) {
			try {;
			
				JSONArray arrayCountersCategories = jObject.getJSONArray("Categories");
				
				// Each category is parsed in its own try, so a malformed entry is skipped and the
				// loop carries on; for 3 entries with the second lacking IdAggregator, the list
				// gets 2 maps.
				for(int index = 0; index <arrayCountersCategories.length(); index++){
					try {
						/**
						 * Resultados por categoria
						 */
						HashMap<String, String> result = new HashMap<String, String>();
						// Result keys start in lower case (idCategory, resultsFound, idAggregator)
						// while the JSON keys start in upper case; readers must use the lower-case
						// names.
						result.put("idCategory", arrayCountersCategories.getJSONObject(index).getString("IdCategory"));
						result.put("resultsFound", arrayCountersCategories.getJSONObject(index).getString("ResultsFound"));
						result.put("idAggregator", arrayCountersCategories.getJSONObject(index).getString("IdAggregator"));
						this.results.add(result);
						
					}catch (Exception e) {
					}
					
				}
				
			}
			catch (Exception e) {
			}
		}
		
		return this.results;
		
	}

	/**
	 * INTERNAL USE
	 * 	
	 * getSearchCategoryCount
	 * 
	 * Contagem da pesquisa relacionada com categoria de anúncios relacionados 
	 * 
	 * @return JSONObject
	 */

	private JSONObject getSearchCategoryCount(){
		/**
		 * Criar url
		 */
		String url		= Homepage.ambiente + "/Search/Ads/getSearchCategoryCount/" + 
		this.localizacao + "/" + this.applicationKey + "/" + this.context.getString(R.string.ws_language)
		+ ".json";
		RestClient client = new RestClient(url);
		client.AddParam("searchExpression", this.searchExpression);
		client.AddParam("userToken", Homepage.userToken);
		// Category list, order and filters are sent empty, and paging is fixed at page 1 with 10
		// per page; callers have no setter for any of these.
		client.AddParam("categoryList", "");
		client.AddParam("idOrderBy", "");
		client.AddParam("page", "1");
		client.AddParam("resultsPerPage", "10");
		client.AddParam("idCurrency", Homepage.idCurrency);
		client.AddParam("emailUserOwnerAds", this.emailUserOwnerAds);
		client.AddParam("jsonFilters", "");

		/**
		 * Obter dados
		 */
		try { client.Execute(RestClient.RequestMethod.POST); }
		catch (Exception e) {
		}

		String response	= "";
		// A null reply becomes the text null, which fails to parse, sets showAlerta and returns
		// null.
		response	+= client.getResponse();
		JSONObject jsonObj;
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
