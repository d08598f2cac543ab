/*
 * Changes the status of one or more ads. The caller gives a JSON object of ad keys and operations
 * plus the application key. execute posts these, with the shared user token, to a ChangeAdStatus
 * address. Only the first AdsList entry of the reply is read: its OperationType decides success
 * and its ExpireDate is stored. Status.HasError supplies error_code, and any failure only sets
 * showAlerta.
 */
package com.syromex.vinews.Anuncios.Webservices;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeAdStatus {
    private String applicationKey, expireDate;
    private Boolean showAlerta, success;
    private int error_code;
    /**
     * This object is sent as its JSON text. The default is an empty object, so calling execute
     * without the setter posts "{}".
     */
    private JSONObject adPublicKeysOperations;

    public String getExpireDate() {
        return expireDate;
    }

    public ChangeAdStatus() {
        expireDate = "";
        applicationKey = "";
        showAlerta = false;
        success = true;
        adPublicKeysOperations = new JSONObject();
        error_code = -1;
    }

    public void setAdPublicKeysOperations(JSONObject adPublicKeysOperations) {
        this.adPublicKeysOperations = adPublicKeysOperations;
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
        String url = Homepage.ambiente + "/UserArea/MyAds/ChangeAdStatus/" + applicationKey + ".json";
        JSONObject json = getDataFromWebService(url);

        if (json != null) {
            try {
                JSONArray jsonArray = json.getJSONArray("AdsList");
                // Only index 0 is examined. An empty AdsList throws here, sets showAlerta and
                // leaves success and expireDate unchanged.
                String operationType = jsonArray.getJSONObject(0).getString("OperationType");
                // This is a substring test. "info", or any OperationType that contains it, gives
                // true; any other value gives false.
                success = operationType.contains("info");
                expireDate = jsonArray.getJSONObject(0).getString("ExpireDate");

                JSONObject status = json.getJSONObject("Status");

                if (status.getBoolean("HasError")) {
                    error_code = Integer.parseInt(status.getString("Code"));
                }
            } catch (Exception e) {
                showAlerta = true;
            }
        }
    }

    private JSONObject getDataFromWebService(String url) {
        RestClient restClient = new RestClient(url);

        // The token is whatever Homepage.userToken holds at the moment execute runs; no setter
        // supplies it.
        restClient.AddParam("UserToken", Homepage.userToken);
        restClient.AddParam("AdPublicKeysOperations", adPublicKeysOperations.toString());

        try {
            restClient.Execute(RestClient.RequestMethod.POST);
        } catch (Exception e) {
            showAlerta = true;
        }

        String result = "";

        // A null response becomes "null" here, the parse fails, and success keeps its prior value.
        result += restClient.getResponse();

        JSONObject json = null;

        try {
            json = new JSONObject(result);
        } catch (Exception e) {
            showAlerta = true;
        }

        return json;
    }
}
