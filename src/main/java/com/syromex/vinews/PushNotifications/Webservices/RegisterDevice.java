/*
 * Registers a device id for an application key by POST and reads back a device token, whether the
 * device is allowed, and the status. Callers set the key and the device id, call execute, and then
 * read getDeviceToken and isDeviceAllowed. execute returns the success flag.
 */
package com.syromex.vinews.PushNotifications.Webservices;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;

import org.json.JSONObject;

public class RegisterDevice {

	private String applicationKey = "";
	private String deviceId = "";
	private Boolean success = false;
	private Boolean deviceAllowed = false;
	private String deviceToken = "";

	// setters

	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	// getters

	public Boolean getSuccess() {
		return success;
	}

	public boolean isDeviceAllowed() {
		return deviceAllowed;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	// public methods

	public Boolean execute() {
		getResults();
		return success;
	}

	// private methods

	private void getResults() {
		String url = Homepage.ambiente + "/PushNotifications/Devices/RegisterDevice/" + applicationKey + ".json";
		JSONObject jObject = getDataFromWebService(url);

		if (jObject != null) {
			try {
				// The fields are read in order, so a missing field stops the reads there. Earlier
				// fields keep their new values, later ones keep their previous values, and success
				// becomes false.
				deviceToken = jObject.getString("DeviceToken");
				deviceAllowed = jObject.getBoolean("IsDeviceAllowed");
				success = !jObject.getJSONObject("Status").getBoolean("HasError");
			} catch (Exception e) {
				success = false;
			}
		}
	}

	private JSONObject getDataFromWebService(String url) {
		RestClient client = new RestClient(url);
		client.AddParam("DeviceId", deviceId);

		try {
			client.Execute(RestClient.RequestMethod.POST);
		} catch (Exception e) {
			// A failed request returns null, so getResults leaves every result field as it was:
			// false and empty on a fresh instance.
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
