/*
 * Fetches a user's favourite ads with a POST that carries Homepage.userToken as the UserToken
 * parameter and the application key in the URL path. execute runs getResults and returns success;
 * results are then read through getTotalAdsFound, getArrayFavorites and getErrorCode.
 * getDataFromWebService performs the request and parsing, and getResults fills the list and then
 * reads the Status block.
 */
package com.syromex.vinews.Anuncios.Webservices;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetFavorites {

	private String applicationKey;
	private int totalAdsFound;
	private ArrayList<HashMap<String, String>> arrayFavorites;
	private Boolean showAlerta;
	private Boolean success;
	private int error_code;

	public GetFavorites() {
		// Left empty, the URL path ends in "/getFavorites/.json"; setApplicationKey must be called
		// before execute to fill it.
		applicationKey = "";
		totalAdsFound = 0;
		// Never cleared, so each execute on the same instance appends to the favourites already
		// held.
		arrayFavorites = new ArrayList<HashMap<String, String>>();
		showAlerta = false;
		success = true;
		error_code = -1;
	}

	public void setApplicationKey(String newApplicationKey) {
		applicationKey = newApplicationKey;
	}

	public int getTotalAdsFound() {
		return totalAdsFound;
	}

	public ArrayList<HashMap<String, String>> getArrayFavorites() {
		return arrayFavorites;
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

	/**
	 * success changes only when a reply parses as JSON, so a failed request returns the prior
	 * value, true on a new instance; getShowAlerta must be checked as well.
	 */
	public Boolean execute() {
		getResults();
		return success;
	}

	private void getResults() {
		String ws_url = Homepage.ambiente
				+ "/UserArea/MyAds/getFavorites/"
				+ applicationKey+ ".json";

		JSONObject jsonObject = getDataFromWebService(ws_url);
		if (jsonObject != null) {
			try {
				// A missing TotalAdsFound or Favorites key jumps to the catch, setting showAlerta
				// and skipping the Status read.
				totalAdsFound = jsonObject.getInt("TotalAdsFound");
				JSONArray jsonArray = jsonObject.getJSONArray("Favorites");
				if (jsonArray != null) {

					for (int i = 0; i < jsonArray.length(); i++) {
						// Each favourite is parsed on its own, so one entry missing a key is
						// dropped without affecting the others.
						try {
							Map<String, String> map = new HashMap<String, String>();
							map.put("AdPublicKey",
									jsonArray.getJSONObject(i).getString(
											"AdPublicKey"));
							map.put("AddedOn",
									jsonArray.getJSONObject(i).getString(
											"AddedOn"));
							map.put("Comments",
									jsonArray.getJSONObject(i).getString(
											"Comments"));
							map.put("Order",
									jsonArray.getJSONObject(i).getString(
											"Order"));
							arrayFavorites.add((HashMap<String, String>) map);
						} catch (Exception e) {
						}
					}
				}

				// Getting Status info
				JSONObject statusObject = jsonObject.getJSONObject("Status");
				// Status is read after the list, so favourites are kept even when HasError is
				// true; a non-numeric Code throws before success is assigned, leaving it
				// unchanged.
				if (statusObject.getBoolean("HasError")) {
					error_code = Integer.parseInt(statusObject.getString("Code"));
				}
				success = statusObject.getBoolean("HasError") ? false : true;
			} catch (Exception e) {
				showAlerta = true;
			}
		}
	}

	/*
	 * Method to get Json from API
	 */
	private JSONObject getDataFromWebService(String ws_url) {
		JSONObject json = null;

		RestClient client = new RestClient(ws_url);
		// The token is read at call time from the static Homepage.userToken.
		client.AddParam("UserToken", Homepage.userToken);
		
		try {
			client.Execute(RestClient.RequestMethod.POST);
		} catch (Exception e1) {
			showAlerta = true;
		}

		String response = "";
		response += client.getResponse();
		try {
			json = new JSONObject(response);
		} catch (Exception e) {
			showAlerta = true;
		}
		return json;
	}
}
