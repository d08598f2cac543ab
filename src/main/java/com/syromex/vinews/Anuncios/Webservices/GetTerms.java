/*
 * Fetches the terms text for the app language with a GET to the AdClip getTerms endpoint and
 * returns it from execute, with failures flagged through getShowAlerta.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import org.json.JSONObject;

public class GetTerms {

    private Context context;
    private String descricao;
    private Boolean showAlerta;

    public GetTerms(Context context){
        this.context = context;
        descricao = "";
        showAlerta = false;
    }

    // getters

    public Boolean getShowAlerta() {
        return showAlerta;
    }

    // public methods

    public String execute(){
        // Cleared on each call, so getShowAlerta reflects only this run.
        showAlerta = false;
        getResults();
        // If the request or parse fails, or Terms is missing, this is the text from the previous
        // successful call, or the empty string on the first.
        return descricao;
    }

    // private methods

    private void getResults() {

        String url =  Homepage.ambiente + "/Configurations/AdClip/getTerms/" + context.getString(R.string.ws_language) + ".json";

        JSONObject jObject = getDataFromWebService(url);

        if(jObject != null){
            // A missing Terms key is ignored without raising the alert.
            try{descricao = jObject.getString("Terms");}
            catch (Exception e){ }
        }
    }

    private JSONObject getDataFromWebService(String url){

        RestClient client = new RestClient(url);
        try {client.Execute(RestClient.RequestMethod.GET);}catch (Exception e){showAlerta=true;}
        String response = "";
        // The empty-string prefix keeps response non-null (a null becomes the text null), so a bad
        // body fails in the parse below.
        response = response + client.getResponse();

        JSONObject jObject;
        try {jObject = new JSONObject(response);}
        catch (Exception e){jObject=null;showAlerta=true;}

        return jObject;
    }
}
