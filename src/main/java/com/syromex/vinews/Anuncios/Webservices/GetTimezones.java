/*
 * Loads the list of time zones for the app language and returns each as a map with the keys
 * IdTimeZone and DisplayName. execute clears the alert flag, getResults walks the Items array that
 * getDataFromWebService extracts from the GET response, and the same list instance is returned
 * every time.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTimezones {

    private Context context;
    private Boolean showAlerta;
    /**
     * Appended to on every execute and never cleared, so repeated calls return a list that grows
     * with each run.
     */
    private ArrayList<HashMap<String, String>> timezones;

    public GetTimezones(Context context){
        this.context = context;
        showAlerta = false;
        timezones = new ArrayList<>();
    }


    // getters

    public Boolean getShowAlerta() {
        return showAlerta;
    }

    // setters

    public void setShowAlerta(Boolean showAlerta) {
        this.showAlerta = showAlerta;
    }


    // public methods

    public ArrayList<HashMap<String, String>> execute(){
        showAlerta = false;
        getResults();
        return timezones;
    }


    // private methods

    private void getResults() {

        String url = Homepage.ambiente + "/Configurations/Timezones/GetTimezones/" +  context.getString(R.string.ws_language) + ".json";
        // Null means the request, the parse or the Items lookup failed and showAlerta is already
        // set.
        JSONArray moedasArray = getDataFromWebService(url);

        if(moedasArray != null){

            for(int i = 0; i< moedasArray.length(); i++){
                // Per-item try: an entry lacking either key is skipped without an alert and the
                // rest are still read.
                try {
                    Map<String, String> timezone = new HashMap<String, String>();

                    timezone.put("IdTimeZone",moedasArray.getJSONObject(i).getString("IdTimeZone"));
                    timezone.put("DisplayName",moedasArray.getJSONObject(i).getString("DisplayName"));

                    // The cast holds because the map is created as a HashMap just above.
                    timezones.add((HashMap<String, String>) timezone);
                }
                catch (Exception e){}

            }
        }
    }

    private JSONArray getDataFromWebService(String url){

        RestClient client = new RestClient(url);

        // An Execute failure only sets the alert; the response is still read.
        try {client.Execute(RestClient.RequestMethod.GET);}catch (Exception e){showAlerta=true;}

        String response = "";

        response = response + client.getResponse();
        JSONArray jsonArray;
        try{
            JSONObject object = new JSONObject(response);
            // A body without an Items array is treated like an unreadable body: null is returned
            // and the alert is raised.
            jsonArray = object.getJSONArray("Items");
        }
        catch (Exception e){ jsonArray = null; showAlerta = true;}

        return jsonArray;
    }

}
