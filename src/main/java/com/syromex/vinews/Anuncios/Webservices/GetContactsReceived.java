/*
 * Posts the user's token and an ad key to the contacts service, collects the contacts received as
 * maps of strings, and counts how many are unread. Callers set the application key, ad key and
 * user token, then call execute, which returns success as read from the response's Status block.
 * getDataFromWebService sends the POST and returns the parsed object; getResults fills contacts,
 * to_read and error_code from it. Request or parse problems set showAlerta rather than throwing.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetContactsReceived {

	private Context context;
	private String applicationKey;
	private String adPublicKey;
	private String userToken;
	private ArrayList<Map<String, String>> contacts;
	
	private Boolean showAlerta;
	private Boolean success;
	/**
	 * Stays -1 unless the service reports HasError, in which case it holds the numeric Code from
	 * Status.
	 */
	private int error_code;
	/**
	 * Counts contacts whose IsRead is false. It is never reset, so it adds up across execute calls
	 * on the same instance.
	 */
	private int to_read;
	
	public GetContactsReceived(Context context){
		this.context = context;
		
		applicationKey = "";
		adPublicKey = "";
		userToken = "";
		contacts = new ArrayList<Map<String, String>>();
		showAlerta = false;
		success = true;
		error_code = -1;
		to_read = 0;
	}
	
	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}
	
	public ArrayList<Map<String, String>> getContacts() {
		return contacts;
	}

	public void setAdPublicKey(String adPublicKey) {
		this.adPublicKey = adPublicKey;
	}

	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
	}

	public int getToRead() {
		return to_read;
	}

	public int getErrorCode() {
		return error_code;
	}
	
	public Boolean getShowAlerta() {
		return showAlerta;
	}

	public Boolean getSuccess() {
		return success;
	}

	/**
	 * success starts true and changes only when a Status block is read, so a failed request or
	 * parse still returns true; callers need getShowAlerta to tell those cases apart.
	 */
	public Boolean execute(){
		getResults();
		
		return success;
	}
	
	private void getResults(){
		String url = Homepage.ambiente + "/UserArea/Contacts/GetContactsReceived/" + applicationKey + "/" + context.getString(R.string.ws_language) + ".json";
		
		JSONObject jObject = getDataFromWebService(url);
		
		// One try covers the whole parse. A contact with a missing field stops the loop there,
		// keeps the contacts already added and skips the Status block, so error_code and success
		// keep their earlier values.
		try{
			if(jObject != null) {
				JSONArray itemsArray = jObject.getJSONArray("Contacts");
				
				if(itemsArray != null) {
					for(int i = 0; i < itemsArray.length(); i++){
						Map<String, String> contact = new HashMap<String, String>();
						contact.put("IsRead", itemsArray.getJSONObject(i).getString("IsRead"));
						// Example: IsRead values false, true, false add 1, 0 and 1, giving to_read
						// 2.
						to_read += itemsArray.getJSONObject(i).getBoolean("IsRead") ? 0 : 1;
						contact.put("AdPublicKey", itemsArray.getJSONObject(i).getString("AdPublicKey"));
						contact.put("ContactPublicKey", itemsArray.getJSONObject(i).getString("ContactPublicKey"));
						contact.put("IdClosingState", itemsArray.getJSONObject(i).getString("IdClosingState"));
						contact.put("Message", itemsArray.getJSONObject(i).getString("Message"));
						contact.put("IdCategory", itemsArray.getJSONObject(i).getString("IdCategory"));
						contact.put("Name", itemsArray.getJSONObject(i).getString("Name"));
						contact.put("ClosingState", itemsArray.getJSONObject(i).getString("ClosingState"));
						contact.put("Email", itemsArray.getJSONObject(i).getString("Email"));
						contact.put("Category", itemsArray.getJSONObject(i).getString("Category"));
						contact.put("Phone", itemsArray.getJSONObject(i).getString("Phone"));
						contact.put("NrContact", itemsArray.getJSONObject(i).getString("NrContact"));
						contact.put("AdShortTitle", itemsArray.getJSONObject(i).getString("AdShortTitle"));
						// The map holds the result of Utils.getData with
						// MainActivity.formato_data_hora, not the raw Date string from the
						// service.
						String formatedDate = Utils.getData(itemsArray.getJSONObject(i).getString("Date"), MainActivity.formato_data_hora);
						contact.put("Date", formatedDate);
						contacts.add(contact);
					}
				}
				JSONObject jStatus = jObject.getJSONObject("Status");
				
				// Code is parsed only on error; a non-numeric Code throws here and lands in the
				// catch, which sets the alert.
				if(jStatus.getBoolean("HasError"))
					error_code = Integer.parseInt(jStatus.getString("Code"));
				
				success = jStatus.getBoolean("HasError")?false:true;
			}
		}catch(Exception e){
			showAlerta = true;
		}
	}
	
	private JSONObject getDataFromWebService(String url) {
		RestClient client = new RestClient(url);
		
		client.AddParam("UserToken", userToken);
		client.AddParam("AdPublicKey", adPublicKey);
		// Paging and search parameters are sent empty.
		client.AddParam("Page", "");
		client.AddParam("ItemsPerPage", "");
		client.AddParam("SearchText", "");
		client.AddParam("SearchFilters", "");

		try {
			client.Execute(RestClient.RequestMethod.POST);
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
