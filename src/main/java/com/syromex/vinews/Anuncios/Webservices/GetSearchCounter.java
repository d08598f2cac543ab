/*
 * Asks the search service for the total number of ads matching a set of criteria and returns it as
 * a string. The caller sets any of the expression, category list, ordering, owner email, location,
 * application key and JSON filters, then calls execute. execute posts them with Homepage.userToken
 * and Homepage.idCurrency and reads TotalRecordsFound from the reply. The result is empty when the
 * request or the parse fails.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import org.json.JSONObject;

public class GetSearchCounter {
	
	/**
	 * Recursos internos
	 */
	private Context context ;	
	private String searchExpression;
	private String categoryList;
	private String idOrderBy;
	private String emailUserOwnerAds;
	private String localizacao;
	private String applicationKey;
	private String jsonFilters;
	/**
	 * Holds TotalRecordsFound as text, exactly as returned; empty until a call succeeds and reset
	 * at the start of each execute.
	 */
	private String result;
	private Boolean showAlerta;
		
	/**
	 * GetSearchCounter
	 * 
	 * Função que devolve o número de anúncios relativos aos critérios definidos na pesquisa
	 * 
	 * @param context
	 */
	public GetSearchCounter(Context context) {
		/**
		 * Preencher dados internos
		 */
		this.context			= context;
		this.searchExpression	= "";
		this.categoryList		= "";
		this.idOrderBy			= "";
		this.emailUserOwnerAds	= "";
		this.localizacao 		= "";
		this.applicationKey 	= "";
		this.jsonFilters		= "";
		this.result				= "";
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
	
	
	public String getResult() {
		return result;
	}

	
	public void setJsonFilters(String jsonFilters) {
		this.jsonFilters = jsonFilters;
	}

	public void setIdOrderBy(String idOrderBy) {
		this.idOrderBy = idOrderBy;
	}

	public void setCategoryList(String categoryList) {
		this.categoryList = categoryList;
	}

	/**
	 * Returns the count string, such as "42", or an empty string when no JSON arrived or the reply
	 * lacks TotalRecordsFound; only a parse failure sets showAlerta.
	 */
	public String execute() {
		
		/**
		 * Inicializar resultado
		 */
		this.result = "";
		
		/**
		 * Obter dados
		 */
		JSONObject jObject	= getSearchCategoryCount();
		if (jObject != null) {
			try {;
				this.result = jObject.getString("TotalRecordsFound");
			}
			catch (Exception e) {
			}
		}
		return this.result;
	}

	/**
	 * INTERNAL USE
	 * 	
	 * getSearchCategoryCount
	 * 
	 * Contagem total dos anúncios encontrados na pesquisa
	 * 
	 * @return JSONObject
	 */

	private JSONObject getSearchCategoryCount(){
		/**
		 * Criar url
		 */
		String url		= Homepage.ambiente + "/Search/Ads/getSearchCounter/" + 
		this.localizacao + "/" + this.applicationKey + "/" + this.context.getString(R.string.ws_language)
		+ ".json";
		// The URL takes location, application key and language as path segments, in that order.
		RestClient client = new RestClient(url);
		client.AddParam("searchExpression", this.searchExpression);
		client.AddParam("userToken", Homepage.userToken);
		client.AddParam("categoryList", this.categoryList);
		client.AddParam("idOrderBy", this.idOrderBy);
		// Paging is sent empty, since only the total count is read from the reply.
		client.AddParam("page", "");
		client.AddParam("resultsPerPage", "");
		client.AddParam("idCurrency", Homepage.idCurrency);
		client.AddParam("emailUserOwnerAds", this.emailUserOwnerAds);
		client.AddParam("jsonFilters", this.jsonFilters);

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
