/*
 * Asks the web service how many of the user's ads fall into each category, using the same filter
 * set as GetMyAds. execute posts the filters plus Homepage's user token, then reads
 * TotalResultsFound, the Status flags and the Categories array. Each category becomes a map of
 * strings keyed "idCategory", "resultsFound" and "idAggregator". Callers read the totals, status,
 * error code and showAlerta through the getters after execute returns.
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

public class GetMyAdsCategoryCount {
	
	
	private String searchExpression;
	private String categoryList;
	private String idOrderBy;
	private String page;
	private String resultsPerPage;
	private String creationDate;
	private String expirationDate;
	private String status;
	private String adReference;
	private String applicationKey;
	private String jsonFilters;
	private String idRegion;
	
	

	private int totalResultsFound;
	private int error_code;
	private Boolean showAlerta;
	private Boolean success;

	
	private ArrayList<HashMap<String, String>> results;
	
	private Context context;
	
	int state=0;
	
	
	public GetMyAdsCategoryCount(Context context) {
		super();
		this.context=context;
		
		this.searchExpression="";
		this.categoryList="";
		this.idOrderBy="";
		this.page="";
		this.resultsPerPage="";
		this.creationDate="";
		this.expirationDate="";
		this.status="";
		this.adReference="";
		this.applicationKey="";
		this.jsonFilters="";
		this.idRegion="";
		
		// Created once and not cleared by execute, so a second execute on the same instance
		// appends its categories after the first.
		results=new ArrayList<HashMap<String, String>>();
		this.totalResultsFound=0;
		this.error_code=-1;
		this.showAlerta=false;
		this.success=true;
		
	}

	public ArrayList<HashMap<String, String>> getResults() {
		return results;
	}

	public Boolean getSuccess() {
		return success;
	}

	public int getTotalResultsFound() {
		return totalResultsFound;
	}

	public int getError_code() {
		return error_code;
	}

	public void setJsonFilters(String jsonFilters) {
		this.jsonFilters = jsonFilters;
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

	public void setIdRegion(String idRegion) {
		this.idRegion = idRegion;
	}

	public void setAdReference(String adReference) {
		this.adReference = adReference;
	}

	public Boolean getShowAlerta() {
		return showAlerta;
	}

	public void setSearchExpression(String searchExpression) {
		this.searchExpression = searchExpression;
	}

		
	public void setCategoryList(String categoryList) {
		this.categoryList = categoryList;
	}

	public void setIdOrderBy(String idOrderBy) {
		this.idOrderBy = idOrderBy;
	}

	public void setPage(String page) {
		this.page = page;
	}
	

	public void setResultsPerPage(String resultsPerPage) {
		this.resultsPerPage = resultsPerPage;
	}

	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
	}

	public ArrayList<HashMap<String, String>> execute() {
		this.state=0;
		getMyAdsCategoryCount();
		return results;
	
	}

	/*
	 * Fetches the number of the user's ads per category
	 * */
	private void getMyAdsCategoryCount() {
		String url=Homepage.ambiente+"/UserArea/MyAds/GetMyAdsCategoryCount/"+applicationKey+"/"+context.getString(R.string.ws_language)+".json";
		
		JSONObject jObject=getDataFromWebService(url);
		
 		// A null reply returns with the total at 0, success unchanged and showAlerta already set
 		// by getDataFromWebService.
 		if(jObject==null){
			return;
		}
		/*
		 * Analyse the response (jObject)
		 */
		try {

            	// Total, status and categories are read in that order; if TotalResultsFound or
            	// Status is missing, the exception skips the categories and sets showAlerta.
            	this.totalResultsFound=jObject.getInt("TotalResultsFound");
            	JSONObject jStatus=jObject.getJSONObject("Status");
            	this.success=!jStatus.getBoolean("HasError");
            	// error_code stays -1 unless HasError is true.
            	if(jStatus.getBoolean("HasError")){
            		this.error_code=Integer.parseInt(jStatus.getString("Code"));
            	}
            	JSONArray arrayCategories=jObject.getJSONArray("Categories");
            	// Each category is parsed on its own, so an entry missing any of the three keys is
            	// skipped; values are kept as strings, e.g. a ResultsFound of 12 is stored as
            	// "12".
            	for (int i = 0; i < arrayCategories.length(); i++) { 
            		try{
    	
                    	HashMap<String, String> result=new HashMap<String, String>();
            			result.put("idCategory", arrayCategories.getJSONObject(i).getString("IdCategory"));
            			result.put("resultsFound", arrayCategories.getJSONObject(i).getString("ResultsFound"));
            			result.put("idAggregator", arrayCategories.getJSONObject(i).getString("IdAggregator"));
		            	
            			results.add(result);
            		}catch(Exception e){}
            	}
			
		} catch (Exception e) {
			this.showAlerta=true;
		}


	}
/*
 * Builds, sends the request and gets the response
 * @return JSONObject of the response
 */
	private JSONObject getDataFromWebService(String url)
	{
		RestClient cliente=new RestClient(url);

		
		// Parameter names here start with a capital letter, e.g. "SearchExpression", while
		// GetMyAds posts "searchExpression".
		cliente.AddParam("SearchExpression", searchExpression);
		cliente.AddParam("CategoryList", categoryList);
		cliente.AddParam("IdOrderBy", idOrderBy);
		cliente.AddParam("Page", page);
		cliente.AddParam("ResultsPerPage", resultsPerPage);
		cliente.AddParam("CreationDate", creationDate);
		cliente.AddParam("ExpirationDate", expirationDate);
		cliente.AddParam("Status", status);
		cliente.AddParam("AdReference", adReference);
		cliente.AddParam("UserToken", Homepage.userToken);
		cliente.AddParam("JsonFilters", jsonFilters);
		cliente.AddParam("IdRegion", idRegion);
		
		String response="";
		JSONObject jObject = null;
	
		// Network exceptions are ignored; a failed request appears as a parse failure below, which
		// sets showAlerta and returns null.
		try {cliente.Execute(RestClient.RequestMethod.POST);} catch (Exception e) {}
		
		response+=cliente.getResponse();
		
		try {jObject= (new JSONObject(response));} catch (Exception e) {showAlerta=true;}
		
		
		return jObject;
		
	}

}
