/*
 * Sends user feedback together with device and app details. It POSTs ten parameters, including the
 * user token, to the sendFeedback endpoint, with the region, application key and resource language
 * in the URL path. It then reads IsFeedbackSent and Status from the reply. Callers set whichever
 * fields they have, call execute, then read getErrorCode and getShowAlerta; fields left unset go
 * out as empty strings.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import org.json.JSONObject;

public class SendFeedback {
	
	/**
	 * Used only to read the language resource when the URL is built, so it must be non-null before
	 * execute.
	 */
	private Context context;
	
	private String name;
	private String email;
	private String message;
	private String deviceId;
	private String deviceBrand;
	private String deviceModel;
	private String browserInformation;
	private String operatingSystem;
	private String applicationVersion;
	private String idRegion;
	/**
	 * Goes into the URL, not into the POST body.
	 */
	private String applicationKey;
	
	/**
	 * Set to true by any caught exception in the request, the parse or the field reads, and never
	 * reset.
	 */
	private Boolean showAlerta;
	private Boolean success;
	private int error_code;
	
	public SendFeedback(Context context){
		this.context = context;
		
		this.name = "";
		this.email = "";
		this.message = "";
		this.deviceId = "";
		this.deviceBrand = "";
		this.deviceModel = "";
		this.browserInformation = "";
		this.operatingSystem = "";
		this.applicationVersion = "";
		this.idRegion = "";
		this.applicationKey = "";
		
		this.showAlerta = false;
		this.success = true;
		this.error_code = -1;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public void setIdRegion(String idRegion){
		this.idRegion = idRegion;
	}
	
	public void setEmail(String email){
		this.email = email;
	}
	
	public void setMessage(String message){
		this.message = message;
	}
	
	public void setDeviceId(String deviceId){
		this.deviceId = deviceId;
	}
	
	public void setDeviceBrand(String deviceBrand){
		this.deviceBrand = deviceBrand;
	}
	
	public void setDeviceModel(String deviceModel){
		this.deviceModel = deviceModel;
	}
	
	public void setBrowserInformation(String browserInformation){
		this.browserInformation = browserInformation;
	}
	
	public void setOperatingSystem(String operatingSystem){
		this.operatingSystem = operatingSystem;
	}
	
	public void setApplicationVersion(String applicationVersion){
		this.applicationVersion = applicationVersion;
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
	
	private void getResults()
	{
		// The path order is region, then application key, then language, and the values are
		// inserted unencoded.
		String url = Homepage.ambiente + "/AdClip/Feedback/sendFeedback/" + this.idRegion + "/" + this.applicationKey  + "/" + this.context.getString(R.string.ws_language) + ".json";
		JSONObject jObject = getDataFromWebService(url);
		if(jObject != null){
			try{
				// Example: {"IsFeedbackSent":false,"Status":{"HasError":true,"Code":"9"}} gives
				// success false and error_code 9. If IsFeedbackSent is missing, Status is not
				// read.
				this.success = jObject.getBoolean("IsFeedbackSent");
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
		
		client.AddParam("Name", this.name);
		client.AddParam("Email", this.email);
		client.AddParam("Message", this.message);
		// Read from the static field at send time, so it reflects whatever Homepage holds when
		// execute runs.
		client.AddParam("UserToken", Homepage.userToken);
		client.AddParam("DeviceId", this.deviceId);
		client.AddParam("DeviceBrand", this.deviceBrand);
		client.AddParam("DeviceModel", this.deviceModel);
		client.AddParam("BrowserInformation", this.browserInformation);
		client.AddParam("OperatingSystem", this.operatingSystem);
		client.AddParam("ApplicationVersion", this.applicationVersion);
		
		try
		{
			client.Execute(RestClient.RequestMethod.POST);
		}
		catch (Exception e)
		{
			this.showAlerta = true;
		}
		
		String response = "";
		// Appending to "" yields a String even for a null response. Text that is not a JSON object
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
