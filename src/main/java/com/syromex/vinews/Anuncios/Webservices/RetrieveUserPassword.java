/*
 * Requests a password retrieval by POSTing an email and a retrieve type to the RetrievePassword
 * endpoint, then reads IsEmailSent and Status from the reply. The URL is keyed by the application
 * key only, and no user token is sent. After execute, read getErrorCode and getShowAlerta.
 */
package com.syromex.vinews.Anuncios.Webservices;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;

import org.json.JSONObject;

public class RetrieveUserPassword {
	
	private String email;
	private String typeOfRetrieve;
	private String applicationKey;
	
	/**
	 * Becomes true on any caught exception and is never set back to false.
	 */
	private Boolean showAlerta;
	private Boolean success;
	private int error_code;
	
	public RetrieveUserPassword(){
		this.email = "";
		this.typeOfRetrieve = "";
		this.applicationKey = "";
		this.showAlerta = false;
		this.success = true;
		this.error_code = -1;
	}
	
	public void setEmail(String email){
		this.email = email;
	}
	
	public void setTypeOfRetrieve(String typeOfRetrieve){
		this.typeOfRetrieve = typeOfRetrieve;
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
		// Only the application key goes in the path; the email and the type travel as POST
		// parameters.
		String url = Homepage.ambiente + "/UserArea/Authentication/RetrievePassword/" + this.applicationKey  + ".json";
		JSONObject jObject = getDataFromWebService(url);
		if(jObject != null){
			try{
				// Example: {"IsEmailSent":true,"Status":{"HasError":false}} gives success true and
				// leaves error_code at -1.
				this.success = jObject.getBoolean("IsEmailSent");
				JSONObject status = jObject.getJSONObject("Status");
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
		
		client.AddParam("Email", this.email);
		client.AddParam("TypeOfRetrieve", this.typeOfRetrieve);
		
		try
		{
			client.Execute(RestClient.RequestMethod.POST);
		}
		catch (Exception e)
		{
			this.showAlerta = true;
		}
		
		String response = "";
		// Appending to "" means even a null response reaches the parser as text. Anything that is
		// not a JSON object fails there and sets showAlerta.
		response += client.getResponse();
		
		try{
			jObject = new JSONObject(response);
		}catch(Exception e){
			this.showAlerta = true;
		}
		
		return jObject;
	}
}
