/*
 * Fetches the selectable values of one form field, filtered by a location and field id in the URL
 * and by parentID and parentValue sent as request parameters. Callers set those four strings and
 * call execute, which clears values, valuesDefault and showAlerta before calling getResults; they
 * then read the returned Value list and getValuesDefault. getResults walks a Values object holding
 * a Values array of Value, Father and Label entries, then a DefaultValues array whose Value
 * strings form the default list.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Objects.Value;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFieldValues {
	private ArrayList<Value> values;
	private ArrayList<String> valuesDefault;
	private Context context;
	private Boolean showAlerta;
	private String parentID;
	private String parentValue;
	private String localizacao;
	/**
	 * All four filter fields start empty; an unset localizacao and fieldID give
	 * "/getFieldValues///" followed by the language.
	 */
	private String fieldID;

	public GetFieldValues(Context c) {
		context = c;
		values = new ArrayList<Value>();
		valuesDefault = new ArrayList<String>();
		parentID = "";
		parentValue = "";
		localizacao = "";
		fieldID = "";
		showAlerta = false;
	}

	public void setParentID(String newParentID) {
		parentID = newParentID;
	}

	public void setParentValue(String newParentValue) {
		parentValue = newParentValue;
	}

	public void setLocalizacao(String newLocalizacao) {
		localizacao = newLocalizacao;
	}

	public void setFieldID(String newFieldID) {
		fieldID = newFieldID;
	}

	public Boolean getShowAlerta() {
		return showAlerta;
	}

	public ArrayList<String> getValuesDefault() {
		return valuesDefault;
	}

	public ArrayList<Value> execute() {
		// Fresh lists mean a list returned by an earlier execute is not changed by this call.
		values = new ArrayList<Value>();
		valuesDefault = new ArrayList<String>();
		showAlerta = false;
		getResults();
		return values;
	}

	/*
	 * Prepares and runs the Web Service
	 */

	private void getResults() {

		String ws_url = Homepage.ambiente
				+ "/Configurations/AdClip/getFieldValues/" + localizacao + "/"
				+ fieldID + "/" + context.getString(R.string.ws_language)
				+ ".json";
		JSONObject jsonObject = getDataFromWebService(ws_url);
		if (jsonObject != null) {
			try {
				// If the reply has no Values object this throws straight to the outer catch, so
				// DefaultValues are not read either.
				JSONObject jsonObjectValues = jsonObject
						.getJSONObject("Values");
				if (jsonObjectValues != null && jsonObject != null) {
					// This inner try lets a Values object without a Values array still fall
					// through to the DefaultValues step.
					try {
						JSONArray jsonArray = jsonObjectValues
								.getJSONArray("Values");
						if (jsonArray != null) {
							for (int i = 0; i < jsonArray.length(); i++) {
								try {
									// Entries whose Value is "-1" are left out of the result.
									if (!jsonArray.getJSONObject(i)
											.getString("Value").equals("-1")) {
										// The Value constructor receives Value, Father and Label
										// in that order.
										Value value = new Value(jsonArray
												.getJSONObject(i).getString(
														"Value"), jsonArray
												.getJSONObject(i).getString(
														"Father"), jsonArray
												.getJSONObject(i).getString(
														"Label"));
										values.add(value);
									}
								} catch (Exception e) {
								}
							}
						}
					} catch (Exception e) {
					}
				}

				// Getting DefaultValues info
				JSONArray jsonArrayDefaultValues = jsonObject
						.getJSONArray("DefaultValues");
				// A missing DefaultValues key throws JSONException, caught below, leaving
				// valuesDefault empty while values stays filled.
				if (jsonArrayDefaultValues != null) {
					for (int i = 0; i < jsonArrayDefaultValues.length(); i++) {
						// Each default entry is read on its own, so one without a Value is
						// skipped.
						try {
							valuesDefault.add(jsonArrayDefaultValues
									.getJSONObject(i).getString("Value"));
						} catch (Exception e) {
						}
					}
				}
			} catch (JSONException e) {
			}
		}
	}

	/*
	 * Method to get Json from API
	 */
	private JSONObject getDataFromWebService(String ws_url) {
		JSONObject json = null;

		RestClient client = new RestClient(ws_url);
		// Both parameters are added even when they are still empty.
		client.AddParam("parentID", parentID);
		client.AddParam("parentValue", parentValue);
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
