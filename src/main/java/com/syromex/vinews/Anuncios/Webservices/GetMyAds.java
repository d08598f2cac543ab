/*
 * Fetches a filtered page of the user's ads and, when get_details is true, replaces each entry
 * with the full ad loaded through GetMyAd. execute posts the filters through RestClient and reads
 * TotalRecordsFound and the Results array. It then fills anuncios with placeholders and starts one
 * thread per result, each writing the detailed ad into its own slot. The calling thread spins on
 * the volatile state counter until every thread has reported, then drops entries that have no
 * public key. With get_details false only the count and status are read and the list stays empty.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMyAds {

	private String searchExpression;
	private String categoryList;
	private String idOrderBy;
	private String page;
	private String resultsPerPage;
	private String creationDate;
	private String expirationDate;
	private String status;
	private String adReference;
	private String userToken;
	private String applicationKey;
	private String jsonFilters;
	private String idRegion;
	
	/**
	 * Holds TotalRecordsFound as parsed from the reply, which can differ from the size of
	 * anuncios.
	 */
	private int numResultados;
	private Boolean showAlerta;
	/**
	 * Stays -1 unless Status.HasError is true, when it takes the parsed Code.
	 */
	private int error_code;
	private Boolean success;

	
	private ArrayList<Anuncio> anuncios;
	
	private Context context;
	// number of detail requests finished, updated from the worker threads
	private volatile int state;
	
	private Boolean get_details;
	
	
	public GetMyAds(Context context) {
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
		this.userToken="";
		this.applicationKey="";
		this.jsonFilters="";
		this.idRegion="";
		this.numResultados=0;
		this.showAlerta=false;
		this.error_code=-1;
		this.success=true;
		
		this.anuncios=new ArrayList<Anuncio>();
		get_details=true;
		
		state=0;
		
	}

	public void setJsonFilters(String jsonFilters) {
		this.jsonFilters = jsonFilters;
	}

	public int getNumResultados() {
		return numResultados;
	}

	public void setGetDetails(Boolean get_details) {
		this.get_details = get_details;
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

	public ArrayList<Anuncio> getAnuncios() {
		return anuncios;
	}

	public Boolean getShowAlerta() {
		return showAlerta;
	}

	public int getErrorCode() {
		return error_code;
	}

	public Boolean getSuccess() {
		return success;
	}

	public void setSearchExpression(String searchExpression) {
		this.searchExpression = searchExpression;
	}

		
	public void setUserToken(String userToken) {
		this.userToken = userToken;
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
	
	public void setIdRegion(String idRegion) {
		this.idRegion = idRegion;
	}

	public void setResultsPerPage(String resultsPerPage) {
		this.resultsPerPage = resultsPerPage;
	}

	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
	}

	
	/**
	 * Resets the counter and list before each run; the wait loop compares state to the result
	 * count, so a stale count would end the wait early.
	 */
	public ArrayList<Anuncio> execute() {
		this.state=0;
		anuncios=new ArrayList<Anuncio>();
		getResults();
		return anuncios;
	
	}

	/*
	 * Fetches the user's ads and, if requested, the details of each one
	 * */
	private void getResults() {
		
		String url=Homepage.ambiente+"/UserArea/MyAds/GetMyAds/"+applicationKey+"/"+context.getString(R.string.ws_language)+".json";
		
		JSONObject jObject=getAds(url);
		
		/*
		 * Analyse the response (jObject)
		 */
        try {
     	   // A null reply leaves the count at 0, the list empty, success unchanged and showAlerta
     	   // set by getAds.
     	   if (jObject != null)
            {
            	// A non-numeric TotalRecordsFound throws into the outer catch and skips the
            	// results and status.
            	numResultados=Integer.parseInt(jObject.getString("TotalRecordsFound").toString());
            	
            	final JSONArray itemsArray=jObject.getJSONArray("Results");
            	if(itemsArray!=null){
	            	
            		if(get_details){
            			// Placeholders come first so each thread can set its own index; with 3
            			// results, slots 0 to 2 exist and the thread for l=1 writes slot 1.
            			for (int j = 0; j < itemsArray.length(); j++) { 
		            			anuncios.add(new Anuncio());
            			}
            		
		            	for (int l = 0; l < itemsArray.length(); l++) {
		            		// pos copies the loop index because the anonymous thread can capture
		            		// only final locals.
		            		final int pos=l;
		            		Thread checkUpdate = new Thread() {
			                    public void run() {
			                    	try{
								        	getDetalhesAnuncios(itemsArray.getJSONObject(pos).getString("AdPublickey"),pos);
			                    	}catch(Exception e){
			                    		synchronized (GetMyAds.this) {
			                    			state++;
			                    		}
			                    	}
			                    }
			                };
			                checkUpdate.start();
		            	}
			
			            // wait until every detail request has finished
			            while (state<itemsArray.length()){
			            	
			            }      
			            
						// Walks backwards so removing an entry does not shift the indices still to
						// be checked; empty entries are placeholders whose detail request failed.
						for (int j = anuncios.size()-1; j > 0; j--) {
							if(anuncios.get(j).getAdPubKey().length()==0){
								anuncios.remove(j);
							}
						}

            		}
            	}

	            // Status is read after the results, so an exception while reading results skips it
	            // and leaves success and error_code unchanged.
	            JSONObject jStatus=jObject.getJSONObject("Status");
	        	if(jStatus.getBoolean("HasError")){
	        		error_code=Integer.parseInt(jStatus.getString("Code"));
	        	}
	        	success=!jStatus.getBoolean("HasError");
            }
        	
        	
			
		} catch (Exception e) {
		}


	}

	/*
	 * Builds, sends the request and gets the response
	 * @return JSONObject of the response
	 */
	private JSONObject getAds(String url)
	{
		// All twelve filters are posted even when empty; the token here comes from setUserToken,
		// not from Homepage.
		RestClient cliente=new RestClient(url);

		cliente.AddParam("searchExpression", searchExpression);
		cliente.AddParam("categoryList", categoryList);
		cliente.AddParam("idOrderBy", idOrderBy);
		cliente.AddParam("page", page);
		cliente.AddParam("resultsPerPage", resultsPerPage);
		cliente.AddParam("CreationDate", creationDate);
		cliente.AddParam("ExpirationDate", expirationDate);
		cliente.AddParam("Status", status);
		cliente.AddParam("AdReference", adReference);
		cliente.AddParam("userToken", userToken);
		cliente.AddParam("JsonFilters", jsonFilters);
		cliente.AddParam("IdRegion", idRegion);
		
	
		// Network exceptions are ignored here; a failed request shows up only when the response
		// fails to parse below.
		try {cliente.Execute(RestClient.RequestMethod.POST);} catch (Exception e) {}
		
		
		String response="";
		JSONObject jObject = null;
	
		response+=cliente.getResponse();
		
		try {jObject= (new JSONObject(response));} catch (Exception e) {showAlerta=true;}
		
		
		return jObject;
		
	}
	/**
	 * Runs on a worker thread: on success it stores the ad at its slot, appending if the index is
	 * past the end, and marks favourites. It then increments state under the instance lock; if it
	 * throws before that, the caller's catch increments instead.
	 */
	private void getDetalhesAnuncios(String adPublickey,int position) {
		Anuncio anuncio=new Anuncio();
		
        GetMyAd run=new GetMyAd(this.context);
        run.setApplicationKey(applicationKey);
        run.setAdPublickey(adPublickey);
		
		anuncio=run.execute();
        // On failure the slot keeps its empty placeholder, which the cleanup loop removes later.
        if(run.getSuccess()){
				if(position<anuncios.size()){
					anuncios.set(position, anuncio);
				}else{
					anuncios.add(anuncio);
				}
				

				for (String id : Homepage.idsFavoritos) {
					if(anuncio.getAdPubKey().equals(id)){
						anuncio.setFavorito(true);
					}
				}
        }
		synchronized (this) {
			state++;
		}
	}

}
