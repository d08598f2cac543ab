/*
 * Emails a list of ads to recipients. It POSTs the sender's name and email, a message, the
 * recipients as JSON text and the ad key list to the SendToEmail endpoint, with the resource
 * language in the URL. Success is taken only from Status.HasError. Callers set the fields, call
 * execute, then read the getters.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import org.json.JSONObject;

public class SendAdsToEmail {
	private Context context;
	
	private String applicationKey;
	private String name;
	private String email;
	private String message;
	/**
	 * Starts as an empty JSON object and is sent as its toString text under ToEmails.
	 */
	private JSONObject emailList;
	private String adPublicKeyList;
	
	private Boolean showAlerta;
	private Boolean success;
	private int error_code;
	
	public SendAdsToEmail(Context context){
		this.context = context;
		this.applicationKey = "";
		this.name = "";
		this.email = "";
		this.message = "";
		this.emailList = new JSONObject();
		this.adPublicKeyList = "";
		
		this.showAlerta = false;
		this.success = true;
		this.error_code = -1;
	}
	
	public void setMessage(String message){
		this.message = message;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public void setEmail(String email){
		this.email = email;
	}
	
	public void setEmailList(JSONObject emailList){
		this.emailList = emailList;
	}
	
	public void setAdPublicKeyList(String adPublicKeyList){
		this.adPublicKeyList = adPublicKeyList;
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
		// getString needs the non-null Context passed to the constructor.
		String url = Homepage.ambiente + "/AdClip/Ads/SendToEmail/" + this.applicationKey  + "/" + this.context.getString(R.string.ws_language) + ".json";
		JSONObject jObject = getDataFromWebService(url);
		if(jObject != null){
			try{
				JSONObject status = jObject.getJSONObject("Status");
				// success is set before the code is parsed, so a non-numeric Code still leaves
				// success false. Example: HasError true with Code "5" gives success false and
				// error_code 5.
				this.success = !status.getBoolean("HasError");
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
		// A null or empty name is replaced by one space before sending. The field itself is
		// overwritten, so a later execute also sends the space.
		if(this.name==null) this.name=" ";
		else if(this.name.length()==0) this.name=" ";
		client.AddParam("FromName", this.name);
		client.AddParam("FromEmail", this.email);
		client.AddParam("Message", this.message);
		client.AddParam("ToEmails", this.emailList.toString());
		client.AddParam("AdPublicKeyList", this.adPublicKeyList);
		
		try
		{
			client.Execute(RestClient.RequestMethod.POST);
		}
		catch (Exception e)
		{
			this.showAlerta = true;
		}
		
		String response = "";
		// Appending to "" gives a String even for a null response. Text that is not a JSON object
		// leaves jObject null and sets showAlerta.
		response += client.getResponse();
		
		try{
			jObject = new JSONObject(response);
		}catch(Exception e){
			this.showAlerta = true;
		}
		
		return jObject;
	}
}
