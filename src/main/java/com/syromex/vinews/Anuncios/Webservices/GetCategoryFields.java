/*
 * Fetches the form fields configured for a region and category from the web service and turns each
 * JSON entry into a Field. Callers set the region and category ids, then call execute, which
 * clears the previous list and alert flag before getResults builds the URL. getDataFromWebService
 * fetches the response and unwraps its "FieldList" array, and getResults maps that array. Request
 * or parse failures do not throw: they set showAlerta, which callers read through getShowAlerta
 * after execute, and leave the list empty.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.Field;
import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCategoryFields {

	private Context context;
	private String IdRegion;
	private String IdCategory;
	private ArrayList<Field> fields;
	
	private Boolean showAlerta;
	
	public GetCategoryFields(Context context){
		this.context = context;
		IdRegion = "";
		IdCategory = "";
		fields = new ArrayList<Field>();
		showAlerta = false;
	}

	public ArrayList<Field> getFields() {
		return fields;
	}

	public void setIdRegion(String idRegion) {
		IdRegion = idRegion;
	}

	public void setIdCategory(String idCategory) {
		IdCategory = idCategory;
	}

	public Boolean getShowAlerta() {
		return showAlerta;
	}
	
	/**
	 * State is reset first so that the list and the alert flag reflect only this call; afterwards
	 * getFields returns the same list object that is returned here.
	 */
	public ArrayList<Field> execute(){
		fields = new ArrayList<Field>();
		showAlerta = false;
		
		getResults();
		
		return fields;
	}
	
	private void getResults(){
		String url = Homepage.ambiente + "/Configurations/Categories/GetCategoryFields/" + IdRegion + "/" + IdCategory + "/" + context.getString(R.string.ws_language) + ".json";
		
		JSONArray fieldsArray = getDataFromWebService(url);
		
		if(fieldsArray != null) {
			for(int i = 0; i < fieldsArray.length(); i++){	
				// IdField, Name, Type, Required and ImageUrl are mandatory: if any is missing or
				// has the wrong type, the outer catch drops the whole entry and the loop continues
				// with the next one.
				try{
					Field field = new Field();					
					field.setIdField(fieldsArray.getJSONObject(i).getString("IdField"));
					field.setName(fieldsArray.getJSONObject(i).getString("Name"));
					field.setType(fieldsArray.getJSONObject(i).getString("Type"));
					field.setRequired(fieldsArray.getJSONObject(i).getBoolean("Required"));
					field.setImageUrl(fieldsArray.getJSONObject(i).getString("ImageUrl"));
					
					// Length is optional, and when it is absent the Field keeps whatever value it
					// was built with; DecimalPlaces, by contrast, is set to 0 explicitly.
					try{
						field.setLength(fieldsArray.getJSONObject(i).getInt("Length"));
					}catch(JSONException e){ }
					
					try{
						field.setDecimalPlaces(fieldsArray.getJSONObject(i).getInt("DecimalPlaces"));
					}catch(JSONException e){ 
						field.setDecimalPlaces(0);
					}
					
					// Fathers is optional. If one parent entry lacks IdFather, the parents read
					// before it stay attached to the field and the rest are skipped.
					try{
						JSONArray fatherValues = fieldsArray.getJSONObject(i).getJSONArray("Fathers");
						
						if(fatherValues != null) {
							for(int j = 0; j < fatherValues.length(); j++){
								field.addFather(fatherValues.getJSONObject(j).getString("IdFather"));
							}
						}
					}catch(Exception e){ }
					
					if(!field.getIdField().equals("106"))	//O campo com IdField 106 fica escondido
						fields.add(field);
				}catch(Exception e){ }
			}
		}
	}
	
	private JSONArray getDataFromWebService(String url) {
		RestClient client = new RestClient(url);

		try {
			client.Execute(RestClient.RequestMethod.GET);
		} catch (Exception e) {
			showAlerta = true;
		}

		// Appending to an empty string turns a null response into the text "null", which fails to
		// parse below, so a failed request still ends with showAlerta set and a null array.
		String response = "";
		response += client.getResponse();
		
		JSONArray array = null;
		
		try {
			JSONObject jObject = new JSONObject(response);
			array = jObject.getJSONArray("FieldList");
		}catch (Exception e) {
			showAlerta = true;
		}

		return array;
	}
}
