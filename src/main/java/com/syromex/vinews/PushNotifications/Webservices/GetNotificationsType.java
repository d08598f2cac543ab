/*
 * Fetches the notification types for an application key and language by GET and returns them as a
 * JSON array. execute runs the request and returns jItems, which getjItems also returns
 * afterwards. jItems starts empty and is replaced by the response's Items array.
 */
package com.syromex.vinews.PushNotifications.Webservices;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetNotificationsType {

	private String applicationKey = "";
	private String language = "";
	private JSONArray jItems = new JSONArray();

	// setters

	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	// getters

	/** Tipos de notificação: {Id, Description, RequiresLogin}; nunca null */
	public JSONArray getjItems() {
		return jItems;
	}

	// public methods

	public JSONArray execute() {
		getResults();
		return jItems;
	}

	// private methods

	private void getResults() {
		// The key and language are path segments: key k and language pt end the URL with
		// "/GetNotificationsType/k/pt.json".
		String url = Homepage.ambiente + "/PushNotifications/Notifications/GetNotificationsType/" + applicationKey + "/" + language + ".json";
		JSONObject jObject = getDataFromWebService(url);

		// When the request or the parse fails, jItems keeps its previous value, which is an empty
		// array on a fresh instance. A response without Items resets it to empty.
		if (jObject != null) {
			try {
				jItems = jObject.getJSONArray("Items");
			} catch (Exception e) {
				jItems = new JSONArray();
			}
		}
	}

	private JSONObject getDataFromWebService(String url) {
		RestClient client = new RestClient(url);

		try {
			client.Execute(RestClient.RequestMethod.GET);
		} catch (Exception e) {
			return null;
		}

		String response = "";
		response = response + client.getResponse();

		JSONObject jObject;
		try {
			jObject = new JSONObject(response);
		} catch (Exception e) {
			jObject = null;
		}
		return jObject;
	}
}
