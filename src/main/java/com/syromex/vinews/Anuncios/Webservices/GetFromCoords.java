/*
 * Looks up the region that contains a latitude and longitude. Callers set the coordinates, call
 * execute, which runs getRegion, and then read the region id, name, child flag, parent id and
 * country id through getters. getRegion builds the URL, getDataFromWebService fetches and parses
 * the body, and the fields are copied from the top-level reply and its Parents array.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetFromCoords {
	private Context context;
	private double latitude;
	private double longitude;
	private String id;
	/**
	 * Built with +=, so a second execute on the same instance appends the new name to the old one.
	 */
	private String nome;
	private String filhos;
	private String idFather;
	private String idPais;
	private Boolean showAlerta;

	public GetFromCoords(Context c) {
		context = c;
		latitude = 0;
		longitude = 0;
		id = "";
		nome = "";
		filhos = "";
		idFather = "";
		idPais = "";
		showAlerta = false;
	}

	public void setLongitude(double newLongitude) {
		longitude = newLongitude;
	}

	public Boolean getShowAlerta() {
		return showAlerta;
	}

	public void setLatitude(double newLatitude) {
		latitude = newLatitude;
	}

	public String getId() {
		return id;
	}

	public String getNome() {
		return nome;
	}

	public String getFilhos() {
		return filhos;
	}

	public String getIdFather() {
		return idFather;
	}

	public String getIdPais() {
		return idPais;
	}

	public void execute() {
		getRegion();
	}

	/*
	 * Prepares and runs the Web Service
	 */
	private void getRegion() {
		// Doubles are written with Double.toString, so latitude 38.72 and longitude -9.14 give
		// "/GetFromCoords/38.72/-9.14/", and unset coordinates give "/0.0/0.0/".
		String ws_url = Homepage.ambiente
				+ "/Configurations/Regions/GetFromCoords/" + latitude + "/"
				+ longitude + "/" + context.getString(R.string.ws_language)
				+ ".json";
		JSONObject jsonObject = getDataFromWebService(ws_url);
		if (jsonObject != null) {
			try {
				JSONObject statusObject = jsonObject.getJSONObject("Status");
				// This overwrites any showAlerta set by a failed request whose response still
				// parsed.
				showAlerta = statusObject.getBoolean("HasError");
				// Fields are assigned in order, so a missing key leaves the earlier ones set and
				// the later ones at their previous values.
				id = jsonObject.getString("IdRegion");
				nome += jsonObject.getString("Name");
				filhos = jsonObject.getString("HasChildRegions");
				idFather = jsonObject.getString("IdParent");

				JSONArray jsonArray = jsonObject.getJSONArray("Parents");
				if (jsonArray != null && jsonArray.length() > 0) {
					// The first Parents entry supplies the country id; an empty or missing array
					// leaves idPais unchanged.
					idPais = jsonArray.getJSONObject(0).getString("IdRegion");
				}
			} catch (Exception e) {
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
