/*
 * Sends one image operation for an ad with a POST to the MyAds ManageAdImage endpoint addressed by
 * application key and ad public key, and reports the server's OperationResult as success. Callers
 * fill whichever setters the operation needs, call execute, then read success, the error code and
 * the alert flag. Every field is posted on each call, so any one not set goes out as an empty
 * string; the user token comes from the static Homepage.userToken.
 */
package com.syromex.vinews.Anuncios.Webservices;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;

import org.json.JSONObject;

public class ManageAdImage {

    /**
     * All values are kept as strings and posted as given; this class does no conversion or
     * validation of order, isMain or operation.
     */
    private String adPublicKey, applicationKey, adAuthenticationToken, imageId, order, name, imageBase64, imageUrl, isMain, operation;
    private Boolean showAlerta, success;
    private int error_code;

    public ManageAdImage(){

        adPublicKey = "";
        applicationKey = "";
        adAuthenticationToken = "";
        imageId = "";
        order = "";
        name = "";
        imageBase64 = "";
        imageUrl = "";
        isMain = "";
        operation = "";

        showAlerta = false;
        // Not reset by execute; a failed request keeps the previous value, which is true on a new
        // instance.
        success = true;
        error_code = -1;
    }

    // getters


    public int getError_code() {
        // Returns the same field as getErrorCode.
        return error_code;
    }

    // setters


    public void setAdPublicKey(String adPublicKey) {
        this.adPublicKey = adPublicKey;
    }

    public void setAdAuthenticationToken(String adAuthenticationToken) {
        this.adAuthenticationToken = adAuthenticationToken;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImageBase64(String imageBase64) {
        this.imageBase64 = imageBase64;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setIsMain(String isMain) {
        this.isMain = isMain;
    }

    public void setOperation(String operation) {
        this.operation = operation;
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

    public Boolean execute(){
        getResults();
        return success;
    }

    private void getResults() {

        String url = Homepage.ambiente + "//UserArea/MyAds/ManageAdImage/" + applicationKey + "/" + adPublicKey + ".json";
        JSONObject jObject = getDataFromWebService(url);

        if(jObject != null){
            try {
                // Read before Status, so it is kept when Status is missing and the alert is
                // raised.
                success = jObject.getBoolean("OperationResult");


                JSONObject jObjectStatus = jObject.getJSONObject("Status");
                if(jObjectStatus.getBoolean("HasError")){
                    // Set only on error; otherwise it stays -1 or the code from an earlier call on
                    // this instance.
                    error_code = Integer.parseInt(jObjectStatus.getString("Code"));
                }
            }
            catch (Exception e){showAlerta = true;}
        }
    }

    private JSONObject getDataFromWebService(String url){

        RestClient client = new RestClient(url);
        client.AddParam("UserToken", Homepage.userToken);
        client.AddParam("AdAuthenticationToken",adAuthenticationToken);
        client.AddParam("ImageId",imageId);
        client.AddParam("Name",name);
        client.AddParam("Order",order);
        // The image is posted inline as the string passed to setImageBase64; this class does not
        // encode it.
        client.AddParam("ImageBase64",imageBase64);
        client.AddParam("ImageUrl",imageUrl);
        client.AddParam("IsMain",isMain);
        client.AddParam("Operation",operation);


        // A failure here only sets the alert; the response is still read and parsed.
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
