/*
 * Posts the user token and a JSON set of operations for one application key to the
 * content-provider authorization web service, and reports the outcome. Callers set the key and
 * operations, call execute, then read getSuccess, getErrorCode and getShowAlerta. success is taken
 * from the response's Status object, and showAlerta is raised by any request, parse or read
 * failure.
 */
package com.syromex.vinews.Anuncios.Webservices;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;

import org.json.JSONObject;

public class SetContentProviderAuthorization {
	private String applicationKey;
	private Boolean showAlerta, success;
	/**
	 * Stays -1 unless the Status reports an error and carries a numeric Code.
	 */
	private int error_code;
	private JSONObject operations;

	public SetContentProviderAuthorization() {
		applicationKey = "";
		showAlerta = false;
		success = true;
		operations = new JSONObject();
		error_code = -1;
	}

	public void setOperations(JSONObject operations) {
		this.operations = operations;
	}

	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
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

	public Boolean execute() {
		getResults();

		return success;
	}

	private void getResults() {
		// The key is a path segment: key abc gives Homepage.ambiente +
		// "/UserArea/ContentProviders/SetContentProviderAuthorization/abc.json".
		String url = Homepage.ambiente + "/UserArea/ContentProviders/SetContentProviderAuthorization/" + applicationKey + ".json";
		JSONObject json = getDataFromWebService(url);

		if (json != null) {
			try {
				JSONObject status = json.getJSONObject("Status");

				if (status.getBoolean("HasError")) {
					error_code = Integer.parseInt(status.getString("Code"));
				}
				success = !status.getBoolean("HasError");
			} catch (Exception e) {
				showAlerta = true;
			}
		}
	}

	private JSONObject getDataFromWebService(String url) {
		RestClient restClient = new RestClient(url);

		restClient.AddParam("UserToken", Homepage.userToken);
		restClient.AddParam("Operations", operations.toString());

		try {
			restClient.Execute(RestClient.RequestMethod.POST);
		} catch (Exception e) {
			showAlerta = true;
		}

		// If getResponse returns null, concatenation yields the text "null" instead of throwing,
		// and that text then fails to parse as an object below.
		String response = "";
		response += restClient.getResponse();

		try {
			return new JSONObject(response);
		} catch (Exception e) {
			showAlerta = true;
			return null;
		}
	}
}
