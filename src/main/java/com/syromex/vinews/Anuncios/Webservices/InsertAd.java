/*
 * Submits a new ad with a POST and reports whether the server accepted it. Callers set the ad
 * JSON, email, activation type and application key, call execute, then read success, the error
 * code, the alert flag and, on acceptance, the ad's public key and authentication token. The user
 * token comes from the static Homepage.userToken, the ad object is posted as its JSON text, and
 * the application key and language go into the URL.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import org.json.JSONObject;

public class InsertAd {

    private Context context;
    private JSONObject ad;
    private String typeOfActivation, applicationKey, email, adPublicKey, adAuthenticationToken;
    /**
     * success starts true and stays true when the request or parse fails, so callers must also
     * check getShowAlerta; neither flag is reset between calls.
     */
    private Boolean showAlerta, success;
    /**
     * Stays -1 until a response reports HasError with a Code.
     */
    private int error_code;


    public InsertAd(Context context){
        this.context = context;
        ad = new JSONObject();
        typeOfActivation = "";
        applicationKey = "";
        email = "";
        adPublicKey = "";
        adAuthenticationToken = "";
        showAlerta = false;
        success = true;
        error_code = -1;
    }


    // getters


    public String getAdAuthenticationToken() {
        return adAuthenticationToken;
    }

    // setters

    public void setAd(JSONObject ad) {
        this.ad = ad;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setTypeOfActivation(String typeOfActivation) {
        this.typeOfActivation = typeOfActivation;
    }

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    public String getAdPublicKey() {
        return adPublicKey;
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

    // public methods

    public Boolean execute(){
        submitAd();
        return success;
    }

    // private methods

    private void submitAd() {

        String url = Homepage.ambiente + "/UserArea/MyAds/InsertAd/" + applicationKey + "/" + context.getString(R.string.ws_language) + ".json";
        JSONObject jObject = getDataFromWebService(url);

        if(jObject != null){
            try {
                adPublicKey = jObject.getString("AdPublicKey");
                // Both keys are stored before Status is read, so they are kept even when Status is
                // missing or malformed.
                adAuthenticationToken = jObject.getString("AdAuthenticationToken");

                JSONObject jObjectStatus = jObject.getJSONObject("Status");
                if(jObjectStatus.getBoolean("HasError")){
                    // A non-numeric Code throws NumberFormatException, caught below as an alert,
                    // and success then keeps its previous value because the next line is not
                    // reached.
                    error_code = Integer.parseInt(jObjectStatus.getString("Code"));
                }

                // success is the negation of HasError; for example HasError false gives success
                // true.
                success = !jObjectStatus.getBoolean("HasError");
            }
            catch (Exception e){showAlerta = true;}
        }
    }

    private JSONObject getDataFromWebService(String url){

        RestClient client = new RestClient(url);
        client.AddParam("UserToken", Homepage.userToken);
        client.AddParam("TypeOfActivation",typeOfActivation);
        client.AddParam("Email",email);
        // Sent as JSON text, either the object given to setAd or the empty object from the
        // constructor.
        client.AddParam("Ad",ad.toString());

        try {client.Execute(RestClient.RequestMethod.POST);}catch (Exception e){showAlerta=true;}

        String response = "";

        response = response + client.getResponse();

        JSONObject jObject;

        try{ jObject = new JSONObject(response);
        }
        catch (Exception e){ jObject = null;showAlerta=true;}

        return jObject;
    }
}
