/*
 * Reports an ad for abuse: it POSTs the user token and a reason to the ReportAbuse endpoint and
 * reads the JSON reply. Callers set the keys and the reason, call execute, then read getErrorCode
 * and getShowAlerta. The value execute returns is the same as getSuccess.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import org.json.JSONObject;

public class ReportAbuse {
	
	private Context context;
	
	private String applicationKey;
	private String adPublickey;
	private String abuseReason;
	
	/**
	 * Set to true by any caught exception while sending, parsing or reading the reply, and never
	 * set back to false.
	 */
	private Boolean showAlerta;
	private Boolean success;
	/**
	 * Stays -1 unless Status.HasError is true and Code parses as an int.
	 */
	private int error_code;
	
	public ReportAbuse(Context context){
		this.context = context;
		this.applicationKey = "";
		this.adPublickey = "";
		this.abuseReason = "";
		
		this.showAlerta = false;
		this.success = true;
		this.error_code = -1;
	}
	
	public void setAdPublickey(String adPublickey){
		this.adPublickey = adPublickey;
	}
	
	public void setAbuseReason(String abuseReason){
		this.abuseReason = abuseReason;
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
		// getString needs the non-null Context from the constructor, and the keys go into the path
		// unencoded.
		String url = Homepage.ambiente + "/Ads/Ad/ReportAbuse/" + this.applicationKey  + "/" + this.adPublickey + "/" + this.context.getString(R.string.ws_language) + ".json";
		JSONObject jObject = getDataFromWebService(url);
		if(jObject != null){
			try{
				// Example: {"AbuseReported":false,"Status":{"HasError":true,"Code":"7"}} gives
				// success false and error_code 7. If AbuseReported is missing, the exception jumps
				// to the catch and Status is never read.
				this.success = jObject.getBoolean("AbuseReported");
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

		client.AddParam("UserToken", Homepage.userToken);
		client.AddParam("AbuseReason", this.abuseReason);
		
		try
		{
			client.Execute(RestClient.RequestMethod.POST);
		}
		catch (Exception e)
		{
			this.showAlerta = true;
		}
		
		String response = "";
		// Appending to "" yields a String even if getResponse returns null. Text that is not a
		// JSON object leaves jObject null and sets showAlerta.
		response += client.getResponse();
		
		try{
			jObject = new JSONObject(response);
		}catch(Exception e){
			this.showAlerta = true;
		}
		
		return jObject;
	}
}
