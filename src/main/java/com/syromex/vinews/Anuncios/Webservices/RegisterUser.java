/*
 * Registers a user by posting name, email and activation type to the Authentication RegisterUser
 * endpoint, with the application key and app language in the URL. execute calls getResults, which
 * gets the parsed body from getDataFromWebService, takes IsUserRegistered as success and records
 * the Status code when HasError is set. Failures are reported only through the alert flag.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import org.json.JSONObject;

public class RegisterUser {

    private Context context;
    private String name, email, typeOfActivation, applicationKey;
    private Boolean showAlerta, success;
    private int error_code;

    public RegisterUser(Context context){
        this.context = context;

        name = "";
        email = "";
        typeOfActivation = "";
        applicationKey = "";
        showAlerta = false;
        // Starts true and is left unchanged when the request or parse fails, so getShowAlerta must
        // be checked too.
        success = true;
        error_code = -1;
    }


    //setters

    public void setName(String name) {
        this.name = name;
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

    //getters

    public int getErrorCode() {
        return error_code;
    }

    public Boolean getShowAlerta() {
        return showAlerta;
    }

    public Boolean getSuccess() {
        return success;
    }

    //public methods

    public Boolean execute(){
        getResults();
        return success;
    }


    //private methods

    private void getResults() {

        // Example: application key k and language en give a URL ending in
        // /UserArea/Authentication/RegisterUser/k/en.json after Homepage.ambiente.
        String url = Homepage.ambiente + "/UserArea/Authentication/RegisterUser/" + applicationKey + "/"+ context.getString(R.string.ws_language) + ".json";
        JSONObject jObject = getDataFromWebService(url);

                if(jObject != null){
                    try {
                        // Set before Status is read, so a missing Status keeps this value while
                        // raising the alert.
                        success = jObject.getBoolean("IsUserRegistered");

                        JSONObject jObjectStatus = jObject.getJSONObject("Status");
                        if(jObjectStatus.getBoolean("HasError")){
                            // A non-numeric Code throws NumberFormatException and is caught below
                            // as an alert.
                            error_code = Integer.parseInt(jObjectStatus.getString("Code"));
                        }
                    }
                    catch (Exception e){showAlerta = true;}
                }
    }

    private JSONObject getDataFromWebService(String url){

        RestClient client = new RestClient(url);
        client.AddParam("Name", name);
        client.AddParam("Email",email);
        client.AddParam("TypeOfActivation",typeOfActivation);

        // An Execute failure only raises the alert; the response is still read.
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
