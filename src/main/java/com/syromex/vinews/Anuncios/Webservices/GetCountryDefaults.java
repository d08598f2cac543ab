/*
 * Builds a GET request for one country's default settings, runs it synchronously through
 * RestClient on execute, and exposes the parsed result and status through getters. The constructor
 * takes the country id from Homepage.localizacao, so that must be set before construction;
 * setIdPais can override it before execute. getResults builds the URL, getDataFromWebService
 * fetches and parses the body, and getResults then copies five fields into a map and reads the
 * Status block. Transport and parse failures set showAlerta, while errors reported in the reply
 * set success and error_code.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCountryDefaults {
	private Context context;
	/**
	 * Holds the keys IdCountry, Country, IdTimezone, Language and IdCurrency once a reply parses,
	 * and is replaced with a new map on each parsed reply.
	 */
	private HashMap<String, String> countryDefaults;
	private Boolean success;
	private int error_code;
	private Boolean showAlerta;
	private String idPais;

	public GetCountryDefaults(Context c) {
		context = c;
		countryDefaults = new HashMap<String, String>();
		showAlerta = false;
		success = true;
		// -1 means no error code has been reported; it is never reset, so a code from an earlier
		// execute stays visible after later ones.
		error_code = -1;
		idPais = Homepage.localizacao.getIdPais();
	}

	public void setIdPais(String newIdPais) {
		idPais = newIdPais;
	}

	public int getError_code() {
		return error_code;
	}

	public Boolean getSuccess() {
		return success;
	}

	public Boolean getShowAlerta() {
		return showAlerta;
	}

	public HashMap<String, String> getCountryDefaults() {
		return countryDefaults;
	}

	public void execute() {
		getResults();
	}

	/*
	 * Prepares and runs the Web Service
	 */
	private void getResults() {
		// For example, country id 5 with ws_language "pt" gives ambiente +
		// "/Configurations/Regions/GetCountryDefaults/5/pt.json".
		String ws_url = Homepage.ambiente
				+ "/Configurations/Regions/GetCountryDefaults/" + idPais + "/"
				+ context.getString(R.string.ws_language) + ".json";
		JSONObject jsonObject = getDataFromWebService(ws_url);
		// When the fetch or parse failed, nothing below runs and success keeps its prior value, so
		// the failure shows only through showAlerta.
		if (jsonObject != null) {
			try {
				countryDefaults = new HashMap<String, String>();
				JSONArray countryDefaultsArray = jsonObject
						.getJSONArray("CountryDefaults");
				// Only the first element of the CountryDefaults array is read; an empty array
				// throws here and ends as success false.
				JSONObject countryDefaultsObject = countryDefaultsArray
						.getJSONObject(0);
				// A missing key throws here, leaving the map holding only the entries put before
				// it.
				countryDefaults.put("IdCountry",
						countryDefaultsObject.getString("IdCountry"));
				countryDefaults.put("Country",
						countryDefaultsObject.getString("Country"));
				countryDefaults.put("IdTimezone",
						countryDefaultsObject.getString("IdTimezone"));
				countryDefaults.put("Language",
						countryDefaultsObject.getString("Language"));
				countryDefaults.put("IdCurrency",
						countryDefaultsObject.getString("IdCurrency"));

				// Getting Status info
				JSONObject statusObject = jsonObject.getJSONObject("Status");
				if (statusObject.getBoolean("HasError")) {
					// A non-numeric Code throws NumberFormatException, which the catch turns into
					// success false.
					error_code = Integer.parseInt(statusObject
							.getString("Code"));
				}
				success = statusObject.getBoolean("HasError") ? false : true;
			} catch (Exception e) {
				// Error parsing data
				success = false;
			}
		}
	}

	/*
	 * Method to get Json from API
	 */
	private JSONObject getDataFromWebService(String ws_url) {
		JSONObject json = null;

		RestClient client = new RestClient(ws_url);

		try {
			client.Execute(RestClient.RequestMethod.GET);
		} catch (Exception e1) {
			// Execution continues after a failed request so that whatever response the client
			// holds is still parsed.
			showAlerta = true;
		}

		String response = "";
		// Concatenation turns a null response into the text "null", which JSONObject rejects, so
		// that case also ends with showAlerta set and null returned.
		response += client.getResponse();
		try {
			json = new JSONObject(response);
		} catch (Exception e) {
			showAlerta = true;
		}
		return json;
	}

}
