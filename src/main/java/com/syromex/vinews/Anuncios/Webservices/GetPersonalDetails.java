/*
 * Loads the signed-in user's personal profile from the service into a flat map of strings. The
 * caller must call setContext, setUserToken and setApplicationKey before execute, because the URL
 * language and the date format come from the Context. execute posts the token, reads each profile
 * field from the reply, reformats the birth date into the app's display format and records the
 * HasError status. Until a reply is parsed, the map holds every key with an empty value.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetPersonalDetails {
	/**
	 * Used for the language resource in the URL and for the date format; only setContext assigns
	 * it.
	 */
	private Context context ;

	/**
	 * Internal resources
	 */
	private String applicationKey;
	private Boolean showAlerta;
	private Boolean success;
	/**
	 * Posted as UserToken; this request sends its own token, where the neighbouring service
	 * classes send Homepage.userToken.
	 */
	private String userToken;
	private int error_code;

	/**
	 * Result
	 */
	private Map<String, String> personal_details; 

	/**
	 * GetPersonalDetails
	 * 
	 * Obter dados pessoais do utilizador da plataforma
	 * 
	 */
	public GetPersonalDetails() {
		/**
		 * Initialize data
		 */
		this.applicationKey 	= "";
		this.showAlerta 		= false;	
		this.success 			= true;
		this.userToken 			= "";
		this.error_code			= -1;
		
		/**
		 * Inicializar principais dados
		 */
		this.personal_details	= new HashMap<String, String>();
		this.personal_details.put("Name", "");
		this.personal_details.put("Email", "");
		this.personal_details.put("Address", "");
		this.personal_details.put("ZipCode", "");
		this.personal_details.put("City", "");
		this.personal_details.put("IdCountry", "");
		this.personal_details.put("Country", "");
		this.personal_details.put("Mobile", "");
		this.personal_details.put("Phone", "");
		this.personal_details.put("Fax", "");
		this.personal_details.put("IdGender", "");
		this.personal_details.put("Gender", "");
		this.personal_details.put("Birthdate", "");
		this.personal_details.put("IdLanguage", "");
		this.personal_details.put("Language", "");
		this.personal_details.put("IdCurrency", "");
		this.personal_details.put("Currency", "");
		this.personal_details.put("IdTimeZone", "");
		this.personal_details.put("TimeZone", "");
		this.personal_details.put("ShowContacts", "");
	}

	public Map<String, String> getPersonal_details() {
		return personal_details;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
	}

	public int getErrorCode() {
		return this.error_code;
	}

	public Boolean getShowAlerta() {
		return showAlerta;
	}

	public Boolean getSuccess() {
		return success;
	}
	
	/**
	 * Returns success; when no JSON arrived, the map keeps its empty defaults, success keeps its
	 * earlier value and getShowAlerta is set.
	 */
	public Boolean execute() {
		/**
		 * Obter resultados do Webservice
		 */
		getResults();

		return this.success;
		
	}

	private void getResults() {
		JSONObject jsonObj;
		JSONObject jObject;

		// This line runs outside any try, so a null context makes execute throw instead of setting
		// showAlerta.
		String webservice			= Homepage.ambiente + "/UserArea/PersonalArea/GetPersonalDetails/" + 
		this.applicationKey + "/" + this.context.getString(R.string.ws_language) + ".json";
		jObject	= getDataFromWebService(webservice);
		if (jObject != null) {
			try {
				// The map is rebuilt rather than updated, so a key missing from the reply throws
				// and leaves a partial map without any of the later keys.
				this.personal_details	= new HashMap<String, String>();
				this.personal_details.put("Name", jObject.getString("Name"));
				this.personal_details.put("Email", jObject.getString("Email"));
				this.personal_details.put("Address", jObject.getString("Address"));
				this.personal_details.put("ZipCode", jObject.getString("ZipCode"));
				this.personal_details.put("City", jObject.getString("City"));
				this.personal_details.put("IdCountry", jObject.getString("IdCountry"));
				this.personal_details.put("Country", jObject.getString("Country"));
				this.personal_details.put("Mobile", jObject.getString("Mobile"));
				this.personal_details.put("Phone", jObject.getString("Phone"));
				this.personal_details.put("Fax", jObject.getString("Fax"));
				this.personal_details.put("IdGender", jObject.getString("IdGender"));
				this.personal_details.put("Gender", jObject.getString("Gender"));

				try {

					// For "25/12/1980" the pieces give GregorianCalendar(1980, 11, 25), which is
					// then formatted with the formato_data pattern.
					String[] birthdate = jObject.getString("Birthdate").split("/");

					// Data no formato dia/mês/ano; o mês do GregorianCalendar começa em 0
					GregorianCalendar data_evento = new GregorianCalendar(Integer.parseInt(birthdate[2]),
							Integer.parseInt(birthdate[1]) - 1, 
							Integer.parseInt(birthdate[0]));
					Date data = data_evento.getTime();
					SimpleDateFormat formatoFinal = new SimpleDateFormat(context.getString(R.string.formato_data));
					this.personal_details.put("Birthdate", formatoFinal.format(data));
				}catch (Exception e) {
				}

				// If the birth date is missing or not three numeric parts, the error is swallowed,
				// the rebuilt map has no Birthdate key, and reading continues with the remaining
				// fields.
				this.personal_details.put("IdLanguage", jObject.getString("IdLanguage"));
				this.personal_details.put("Language", jObject.getString("Language"));
				this.personal_details.put("IdCurrency", jObject.getString("IdCurrency"));
				this.personal_details.put("Currency", jObject.getString("Currency"));
				this.personal_details.put("IdTimeZone", jObject.getString("IdTimeZone"));
				this.personal_details.put("TimeZone", jObject.getString("TimeZone"));
				this.personal_details.put("ShowContacts", jObject.getString("ShowContacts"));
				
				/**
				 * Estado de erro
				 */
				jsonObj		= jObject.getJSONObject("Status");
				// Code is parsed before success is set, so for HasError true and Code "7",
				// error_code is 7 and success false; a non-numeric Code goes to the catch with
				// success unchanged.
				if (jsonObj.getBoolean("HasError")) {
					this.error_code	= Integer.parseInt(jsonObj.getString("Code"));
				}
				this.success			= ! jsonObj.getBoolean("HasError");
			}
			catch (Exception e) {
				this.showAlerta 	= true;
			}
		}
	}

	/**
	 * INTERNAL USE
	 * 
	 * Obtem dados JSON do webservice
	 * @param url
	 * @return JSONObject
	 */
	private JSONObject getDataFromWebService(String url) {
		JSONObject jsonObj;
		String response;
		
		RestClient client	= new RestClient(url);
		client.AddParam("UserToken", this.userToken);
		try {
			client.Execute(RestClient.RequestMethod.POST);
		}
		catch (Exception e) {
			this.showAlerta 	= true;
		}		
		response	= "";
		// A null reply becomes the text null, which fails to parse, so the method returns null.
		response	+= client.getResponse();
		try {
			jsonObj	= new JSONObject(response);
		}
		catch (Exception e) {
			this.showAlerta 	= true;
			jsonObj		= null;
		}
		return jsonObj;
	}	
}
