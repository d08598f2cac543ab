/*
 * Fetches the child regions of a region together with that region's chain of parents, for stepping
 * through a tree of regions. Callers set idLoc and call execute; getDataFromWebService returns the
 * parsed response object, and getResults reads its "Items" and "Parents" arrays into the public
 * lists. Each item feeds four lists at the same index: its name, a Localizacao, a Value and
 * whether it has children. showAlerta is reset on each call and set when the request, the parse or
 * an array read fails.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.Localizacao;
import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Objects.Value;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetChildRegions {

	private Context context;
	private String idLoc;
	private ArrayList<Localizacao> locs;
	private ArrayList<String> nomes;
	private ArrayList<Boolean> childrens;
	private ArrayList<Value> values;
	private ArrayList<Localizacao> parent_locs;
	
	private Boolean showAlerta;
	
	public GetChildRegions(Context context){
		this.context = context;
		
		idLoc = "";
		locs = new ArrayList<Localizacao>();
		nomes = new ArrayList<String>();
		childrens = new ArrayList<Boolean>();
		values = new ArrayList<Value>();
		parent_locs = new ArrayList<Localizacao>();
		showAlerta = false;
	}

	public void setIdLoc(String idLoc) {
		this.idLoc = idLoc;
	}
	
	public Boolean getShowAlerta() {
		return showAlerta;
	}
	
	public ArrayList<Localizacao> getLocs() {
		return locs;
	}

	public ArrayList<String> getNomes() {
		return nomes;
	}

	public ArrayList<Boolean> getChildrens() {
		return childrens;
	}

	public ArrayList<Localizacao> getParent_locs() {
		return parent_locs;
	}

	public ArrayList<Value> getValues() {
		return values;
	}
	
	/**
	 * Only the alert flag is reset here; the lists keep earlier results, so repeated calls append
	 * to them.
	 */
	public void execute(){
		showAlerta = false;
		
		getResults();
	}
	
	private void getResults(){
		String url = Homepage.ambiente + "/Configurations/Regions/GetChildRegions/" + idLoc + "/" + context.getString(R.string.ws_language) + ".json";
		
		JSONObject jObject = getDataFromWebService(url);
				
		if(jObject != null) {
			try{
				JSONArray itemsArray = jObject.getJSONArray("Items");
				
				if(itemsArray != null) {
					for(int i = 0; i < itemsArray.length(); i++){	
						// A bad item is skipped without raising the alert. Because nomes is filled
						// first, a field that fails later in the same item leaves nomes one entry
						// longer than the other lists.
						try{
							nomes.add(itemsArray.getJSONObject(i).getString("Name"));
							locs.add(new Localizacao(itemsArray.getJSONObject(i).getString("IdRegion"), itemsArray.getJSONObject(i).getString("Name"), 
									itemsArray.getJSONObject(i).getString("HasChildRegions"), itemsArray.getJSONObject(i).getString("IdParent")));
							// The Value takes the region id and name, with "-1" as its middle
							// argument.
							values.add(new Value(itemsArray.getJSONObject(i).getString("IdRegion"), "-1", itemsArray.getJSONObject(i).getString("Name")));
							// Boolean.parseBoolean yields true only for "true" in any letter case,
							// so any other text, such as "1", counts as having no children.
							childrens.add(Boolean.parseBoolean(itemsArray.getJSONObject(i).getString("HasChildRegions")));
						}catch(Exception e){ }
					}
				}
			}catch(Exception e){ showAlerta = true; }
			
			// Parents are read even when Items failed, so one missing array does not stop the
			// other. Parent entries are built with "true" for children and "-1" as their parent
			// id.
			try{
				JSONArray parentsArray = jObject.getJSONArray("Parents");
				
				if(parentsArray != null) {
					for(int i = 0; i < parentsArray.length(); i++){	
						try{
							parent_locs.add(new Localizacao(parentsArray.getJSONObject(i).getString("IdRegion"), parentsArray.getJSONObject(i).getString("Name"), "true", "-1"));
						}catch(Exception e){ showAlerta = true; }
					}
				}
			}catch(Exception e){ showAlerta = true; }
		}
	}
	
	private JSONObject getDataFromWebService(String url){
		RestClient client = new RestClient(url);

		try {
			client.Execute(RestClient.RequestMethod.GET);
		} catch (Exception e) {
			showAlerta = true;
		}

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
