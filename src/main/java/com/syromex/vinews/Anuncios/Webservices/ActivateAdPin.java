/*
 * Activates an ad by PIN. The caller sets the ad key, email, PIN and application key, then calls
 * execute. It posts the email and PIN to an ActivateAdPin address built from the application key
 * and ad key. It then parses the JSON reply and keeps the activation flag, the retries-left text
 * and any error code for the getters. A failure at any step only raises showAlerta, and success
 * keeps its earlier value.
 */
package com.syromex.vinews.Anuncios.Webservices;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;

import org.json.JSONObject;

public class ActivateAdPin {
    /**
     * numRetriesLeft keeps the reply's value as text, not a number, and stays empty until a reply
     * is parsed.
     */
    private String adPublicKey, email, pin, numRetriesLeft, applicationKey;
    private Boolean showAlerta, success;
    private int error_code;

    public String getNumRetriesLeft() {
        return numRetriesLeft;
    }

    public ActivateAdPin() {
        adPublicKey = "";
        email = "";
        pin = "";
        numRetriesLeft = "";
        applicationKey = "";
        showAlerta = false;
        // success starts true, so if no reply parses, execute still returns true and only
        // getShowAlerta shows the failure.
        success = true;
        // -1 means no error code was reported. It stays when Status.HasError is false or when the
        // reply never parses.
        error_code = -1;
    }

    public void setAdPublicKey(String adPublicKey) {
        this.adPublicKey = adPublicKey;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPin(String pin) {
        this.pin = pin;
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
        String url = Homepage.ambiente + "/UserArea/MyAds/ActivateAdPin/" + applicationKey + "/" + adPublicKey + ".json";

        JSONObject json = getDataFromWebService(url);

        // A null json means the post or the parse failed, so every result field keeps its default.
        if (json != null) {
            try {
                success = json.getBoolean("IsActive");
                numRetriesLeft = json.getString("NumRetriesLeft");
                JSONObject status = json.getJSONObject("Status");

                if (status.getBoolean("HasError")) {
                    // Code arrives as a string, so "12" becomes 12. Non-numeric text throws here
                    // and sets showAlerta instead.
                    error_code = Integer.parseInt(status.getString("Code"));
                }
            } catch (Exception e) {
                showAlerta = true;
            }
        }
    }

    private JSONObject getDataFromWebService(String url) {
        RestClient restClient = new RestClient(url);

        restClient.AddParam("Email", email);
        restClient.AddParam("PIN", pin);

        try {
            restClient.Execute(RestClient.RequestMethod.POST);
        } catch (Exception e) {
            showAlerta = true;
        }

        String result = "";

        // Adding to "" turns a null response into the text "null". That is not a JSON object, so
        // the parse below fails and null is returned.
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
