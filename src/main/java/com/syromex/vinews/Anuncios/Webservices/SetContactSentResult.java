/*
 * Reports a contact's result to the web service and reads back whether the status was updated. The
 * caller first sets the contact public key, application key and result text, then calls execute.
 * execute builds the URL from Homepage.ambiente and those keys, POSTs the user token and result,
 * and parses the JSON reply into success and error_code. Network or parse failures set showAlerta.
 */
package com.syromex.vinews.Anuncios.Webservices;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;

import org.json.JSONObject;

public class SetContactSentResult {
	
	private String applicationKey;
	
	private Boolean showAlerta;
	private Boolean success;
	private int error_code;
	
	private String contactPublicKey;
	private String contactResult;
	
	public SetContactSentResult(){
		this.applicationKey = "";
		this.showAlerta = false;
		this.success = true;
		this.contactPublicKey = "";
		this.contactResult = "";
		this.error_code = -1;
	}
	
	public void setContactResult(String contactResult){
		this.contactResult = contactResult;
	}
	
	public void setContactPublicKey(String contactPublicKey){
		this.contactPublicKey = contactPublicKey;
	}
	
	public void setApplicationKey(String applicationKey){
		this.applicationKey = applicationKey;
	}
	
	public int getErrorCode(){
		return this.error_code;
	}
	
	public Boolean getShowAlerta(){
		return this.showAlerta;
	}
	
	public Boolean getSuccess(){
		return this.success;
	}
	
	public Boolean execute(){
		getResults();
		return this.success;
	}
	
	private void getResults(){
		String url = Homepage.ambiente + "/UserArea/Contacts/SetContactSentResult/" + this.contactPublicKey + "/" + this.applicationKey + ".json";
		JSONObject jObject = getDataFromWebService(url);
		// When no JSON object comes back, success keeps its constructor value true, so the failure
		// shows only through getShowAlerta.
		if(jObject != null){
			try{
				// success is stored before Status is read, so a reply without Status keeps the
				// parsed IsStatusUpdated while showAlerta is raised.
				this.success = jObject.getBoolean("IsStatusUpdated");
				JSONObject status = jObject.getJSONObject("Status");
				// error_code stays -1 unless HasError is true; a non-numeric Code throws
				// NumberFormatException, which raises showAlerta.
				if(status.getBoolean("HasError"))
					this.error_code = Integer.parseInt(status.getString("Code"));
			}catch(Exception e){
				this.showAlerta = true;
			}
		}
	}
	
	private JSONObject getDataFromWebService(String url)
	{
		JSONObject jObject = null;
		RestClient client = new RestClient(url);
		
		client.AddParam("UserToken", Homepage.userToken);
		client.AddParam("ContactResult", this.contactResult);
		
		try
		{
			client.Execute(RestClient.RequestMethod.POST);
		}
		catch (Exception e)
		{
			this.showAlerta = true;
		}
		
		String response = "";
		// Concatenation turns a null response into the text "null", which the JSONObject
		// constructor rejects, so a failed request ends with jObject null.
		response += client.getResponse();
		
		try{
			jObject = new JSONObject(response);
		}catch(Exception e){
			this.showAlerta = true;
		}
		
		return jObject;
	}
}
