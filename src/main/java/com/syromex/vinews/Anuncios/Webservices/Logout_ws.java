/*
 * Logs the current user out by posting Homepage.userToken to the Authentication Logout endpoint
 * for the application key, then reports IsUserLoggedOut as success, the server's error code and an
 * alert flag. execute calls getResults, which builds the URL and reads the response parsed by
 * getDataFromWebService.
 */
package com.syromex.vinews.Anuncios.Webservices;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;

import org.json.JSONObject;

public class Logout_ws {

    private String applicationKey;
    private Boolean showAlerta, success;
    private int error_code;

    public Logout_ws(){

        applicationKey = "";
        showAlerta = false;
        // Stays true if the request or parse fails, so getShowAlerta must be checked as well.
        success = true;
        error_code = -1;
    }

    // setters

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }


    // getters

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
        getResults();
        return success;
    }


    // private methods

    private void getResults() {

        String url = Homepage.ambiente + "/UserArea/Authentication/Logout/" + applicationKey + ".json";
        JSONObject jObject = getDataFromWebService(url);

                if(jObject != null){
                    try {
                        // Read before Status; if Status is missing this value is kept while the
                        // alert is raised.
                        success = jObject.getBoolean("IsUserLoggedOut");

                        JSONObject jObjectStatus = jObject.getJSONObject("Status");
                        if(jObjectStatus.getBoolean("HasError")){
                            // A non-numeric Code throws and is caught as an alert.
                            error_code = Integer.parseInt(jObjectStatus.getString("Code"));
                        }
                    }
                    catch (Exception e){showAlerta = true;}
                }
    }

    private JSONObject getDataFromWebService(String url){

        RestClient client = new RestClient(url);
        // The token is read from the shared Homepage field at call time, so it must already hold
        // the logged-in user's token.
        client.AddParam("UserToken", Homepage.userToken);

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
