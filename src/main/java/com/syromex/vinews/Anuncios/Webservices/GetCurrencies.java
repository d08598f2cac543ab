/*
 * Fetches the currency list for the app language, turns each item into a map of Code, Symbol, Name
 * and IdCurrency, and returns the list sorted by name. execute clears showAlerta, runs getResults,
 * which calls getDataFromWebService to fetch the Items array, and returns the shared currencies
 * list. The list is never cleared, so calling execute twice on one instance appends a second copy
 * of every currency before sorting.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCurrencies {
	private Context context;
	private ArrayList<HashMap<String, String>> currencies;
	/**
	 * Orders maps by their Name value ignoring case, so "dollar", "Euro", "real" sort in that
	 * order regardless of capitals.
	 */
	private Comparator<HashMap<String, String>> compMoedas;
	private Boolean showAlerta;

	public GetCurrencies(Context c) {
		context = c;
		showAlerta = false;
		currencies = new ArrayList<HashMap<String, String>>();
		compMoedas = new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> obj1,
					HashMap<String, String> obj2) {
				return obj1.get("Name").compareToIgnoreCase(obj2.get("Name"));
			}
		};
	}

	public Boolean getShowAlerta() {
		return showAlerta;
	}

	public void setShowAlerta(Boolean newShowAlerta) {
		showAlerta = newShowAlerta;
	}

	public ArrayList<HashMap<String, String>> execute() {
		showAlerta = false;
		getResults();
		return currencies;
	}

	/*
	 * Prepares and runs the Web Service
	 */

	private void getResults() {
		String ws_url = Homepage.ambiente
				+ "/Configurations/Currencies/GetCurrencies/"
				+ context.getString(R.string.ws_language) + ".json";

		JSONArray jsonArray = getDataFromWebService(ws_url);
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				// Each item has its own try, so an item lacking one of the four keys is skipped
				// and the rest are still added.
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("Code",
							jsonArray.getJSONObject(i).getString("Code"));
					map.put("Symbol",
							jsonArray.getJSONObject(i).getString("Symbol"));
					map.put("Name",
							jsonArray.getJSONObject(i).getString("Name"));
					map.put("IdCurrency",
							jsonArray.getJSONObject(i).getString("IdCurrency"));
					// The map was created as a HashMap, so this cast holds.
					currencies.add((HashMap<String, String>) map);
				} catch (Exception e) {
				}
			}

			// Sorting happens only when the Items array was obtained; otherwise the list is
			// returned as it was.
			Collections.sort(currencies, compMoedas);
		}
	}

	/*
	 * Method to get Json from API
	 */
	private JSONArray getDataFromWebService(String ws_url) {
		JSONArray jsonArray = null;
		JSONObject jsonObj = null;

		RestClient client = new RestClient(ws_url);

		try {
			client.Execute(RestClient.RequestMethod.GET);
		} catch (Exception e1) {
			showAlerta = true;
		}

		String response = "";
		response += client.getResponse();
		try {
			jsonObj = new JSONObject(response);
			// A reply that parses but has no Items array also lands in the catch, setting
			// showAlerta and returning null.
			jsonArray = jsonObj.getJSONArray("Items");
		} catch (Exception e) {
			showAlerta = true;
		}
		return jsonArray;
	}
}
