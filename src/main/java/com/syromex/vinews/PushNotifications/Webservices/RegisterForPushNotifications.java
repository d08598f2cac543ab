/*
 * Subscribes a user's device to one notification type for an application key and language by POST.
 * It sends the user token, platform id, device token, notification type and user registration id
 * as parameters. Callers set those values, call execute, and read the registered flag it returns.
 */
package com.syromex.vinews.PushNotifications.Webservices;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;

import org.json.JSONObject;

public class RegisterForPushNotifications {

	private String applicationKey = "";
	private String language = "";
	private String userToken = "";
	private String idPlataform = "";
	private String deviceToken = "";
	private String typeOfNotification = "";
	private String userRegistrationId = "";
	/**
	 * Becomes true only when the response has IsRegistered true and its Status reports no error.
	 */
	private Boolean registered = false;

	// setters

	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public void setIdPlataform(String idPlataform) {
		this.idPlataform = idPlataform;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public void setTypeOfNotification(String typeOfNotification) {
		this.typeOfNotification = typeOfNotification;
	}

	public void setUserRegistrationId(String userRegistrationId) {
		this.userRegistrationId = userRegistrationId;
	}

	// getters

	public Boolean getRegistered() {
		return registered;
	}

	// public methods

	public Boolean execute() {
		getResults();
		return registered;
	}

	// private methods

	private void getResults() {
		String url = Homepage.ambiente + "/PushNotifications/Notifications/RegisterForPushNotifications/" + applicationKey + "/" + language + ".json";
		JSONObject jObject = getDataFromWebService(url);

		// A null response, from a failed request or an unparsable body, leaves registered
		// unchanged.
		if (jObject != null) {
			try {
				// Both conditions must hold: IsRegistered true with HasError true gives false. A
				// missing field throws and also gives false.
				registered = jObject.getBoolean("IsRegistered")
						&& !jObject.getJSONObject("Status").getBoolean("HasError");
			} catch (Exception e) {
				registered = false;
			}
		}
	}

	private JSONObject getDataFromWebService(String url) {
		RestClient client = new RestClient(url);
		// Each of the five values is added even when it is left at its empty default.
		client.AddParam("UserToken", userToken);
		client.AddParam("IdPlataform", idPlataform);
		client.AddParam("DeviceToken", deviceToken);
		client.AddParam("TypeOfNotification", typeOfNotification);
		client.AddParam("UserRegistrationId", userRegistrationId);

		try {
			client.Execute(RestClient.RequestMethod.POST);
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
