/*
 * Downloads the search filters for the current country, the selected category and the app
 * language, and splits them into two lists: filters nested under each entry of the response's
 * Groups array go to filtrosSec, and filters in its top-level ListFilters array go to filtrosPri.
 * Callers set the category, call execute, then read both lists and getShowAlerta. getResults
 * builds the URL from the static Homepage.ambiente and Homepage.localizacao, fetchFilters performs
 * a GET and parses the body, and each filter entry becomes a Filtro carrying its Value options.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.Filtro;
import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Objects.Value;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSearchFilters {

    private Context context;
    private String selectedCategoria;
    /**
     * Set to true by a failed request, a failed parse or a missing key; nothing in this class sets
     * it back to false, so it stays true for later execute calls on the same instance.
     */
    private Boolean showAlerta;
    /**
     * Created empty here and appended to by each execute, so the getters never return null.
     */
    private ArrayList<Filtro> filtrosPri, filtrosSec;

    public GetSearchFilters(Context context){
        this.context = context;
        selectedCategoria = "";
        showAlerta = false;
        filtrosPri = new  ArrayList<>();
        filtrosSec = new  ArrayList<>();
    }

    // getters

    public Boolean getShowAlerta() {
        return showAlerta;
    }

    public ArrayList<Filtro> getFiltrosPri() {
        return filtrosPri;
    }

    public ArrayList<Filtro> getFiltrosSec() {
        return filtrosSec;
    }

    // setters

    public void setSelectedCategoria(String selectedCategoria) {
        // Must be called before execute; left at its default empty string, the category segment of
        // the URL is empty.
        this.selectedCategoria = selectedCategoria;
    }


    // public methods

    public void execute(){
        getResults();

    }

    // private methods

    private void getResults() {

        // Example: with country id 1, category 5 and language en, the URL ends in
        // /Configurations/Categories/GetSearchFilters/1/5/en.json after the Homepage.ambiente
        // base.
        String url = Homepage.ambiente + "/Configurations/Categories/GetSearchFilters/" +
                    Homepage.localizacao.getIdPais() + "/"  + selectedCategoria + "/" +  context.getString(R.string.ws_language) + ".json";

        // A null result means the request or the parse already failed and showAlerta is set, so
        // all parsing is skipped.
        JSONObject jObject = fetchFilters(url);

        try {
            if (jObject != null) {

                // getJSONArray throws when Groups is missing, which jumps to the outer catch and
                // so also skips the top-level ListFilters below.
                JSONArray jArrayGr = jObject.getJSONArray("Groups");

                if (jArrayGr != null) {

                    for (int i = 0; i < jArrayGr.length(); i++) {
                        JSONArray jArrayFl = jArrayGr.getJSONObject(i).getJSONArray("ListFilters");

                        for (int k = 0; k < jArrayFl.length(); k++) {
                            ArrayList<Value> values = new ArrayList<>();

                            // Errors while reading Values are swallowed: the filter is still built
                            // with the options read so far, possibly none, and showAlerta is not
                            // set.
                            try {
                                JSONArray jArrayVa = jArrayFl.getJSONObject(k).getJSONArray("Values");

                                for (int j = 0; j < jArrayVa.length(); j++) {

                                    // Entries whose Value is the string -1 are left out of the
                                    // options.
                                    if( ! jArrayVa.getJSONObject(j).getString("Value").equals("-1")){

                                        Value value = new Value(jArrayVa.getJSONObject(j).getString("Value"),
                                                jArrayVa.getJSONObject(j).getString("Father"),
                                                jArrayVa.getJSONObject(j).getString("Label"));

                                        values.add(value);
                                    }
                                }
                            }
                            catch (Exception e){ }

                            // A missing key here throws to the outer catch, which abandons every
                            // remaining filter, top-level ones included, while keeping those
                            // already added.
                            Filtro filtro = new Filtro(jArrayFl.getJSONObject(k).getString("DefaultValue"),
                                                       jArrayFl.getJSONObject(k).getString("FilterType"),
                                                       jArrayFl.getJSONObject(k).getString("Label"),
                                                       jArrayFl.getJSONObject(k).getString("DependsOn"),
                                                       jArrayFl.getJSONObject(k).getString("AdField"),
                                                       jArrayFl.getJSONObject(k).getString("Id"),
                                                       jArrayFl.getJSONObject(k).getString("Suggestions"),
                                                       values,
                                                       jArrayFl.getJSONObject(k).getString("ImageUrl"));

                            filtrosSec.add(filtro);
                        }
                    }
                }


                // Reached only after every group parsed without error; a missing ListFilters key
                // throws to the outer catch and sets showAlerta.
                JSONArray jArraySubFilters = jObject.getJSONArray("ListFilters");

                if(jArraySubFilters != null){

                    for(int l = 0; l < jArraySubFilters.length(); l++){
                        ArrayList<Value> values = new ArrayList<>();

                        try {
                            JSONArray jArrayVa = jArraySubFilters.getJSONObject(l).getJSONArray("Values");

                            for (int j = 0; j < jArrayVa.length(); j++) {

                                if( ! jArrayVa.getJSONObject(j).getString("Value").equals("-1")) {

                                    Value value = new Value(jArrayVa.getJSONObject(j).getString("Value"),
                                            jArrayVa.getJSONObject(j).getString("Father"),
                                            jArrayVa.getJSONObject(j).getString("Label"));

                                    values.add(value);
                                }
                            }
                        }
                        catch (Exception e){ }
                        Filtro filtro = new Filtro(jArraySubFilters.getJSONObject(l).getString("Label"),
                                jArraySubFilters.getJSONObject(l).getString("FilterType"),
                                jArraySubFilters.getJSONObject(l).getString("Label"),
                                jArraySubFilters.getJSONObject(l).getString("DependsOn"),
                                jArraySubFilters.getJSONObject(l).getString("AdField"),
                                jArraySubFilters.getJSONObject(l).getString("Id"),
                                jArraySubFilters.getJSONObject(l).getString("Suggestions"),
                                values,
                                jArraySubFilters.getJSONObject(l).getString("ImageUrl"));

                        // Top-level filters are added in response order.
                        filtrosPri.add(filtro);
                    }
                }



            }
        }
        catch (Exception e){showAlerta=true;}
    }
    /**
     * Returns the parsed response object, or null after setting showAlerta.
     */
    private JSONObject fetchFilters(String url){

        RestClient client = new RestClient(url);
        // A failed Execute only raises the alert; the response is still read and parsed below.
        try {client.Execute(RestClient.RequestMethod.GET);}catch (Exception e){showAlerta=true;}
        String response = "";
        // Concatenating with an empty string yields a non-null String even if getResponse returns
        // null (it becomes the text null), so an unusable body ends up as a parse failure in the
        // next catch.
        response = response + client.getResponse();

        JSONObject jObject;
        try {jObject = new JSONObject(response);}
        catch (Exception e){jObject=null;showAlerta=true;}

        return jObject;
    }
}
