/*
 * Runs an ad search against the web service and loads the full details of each hit in parallel; it
 * can do the same for a slice of the viewing history. execute posts the search parameters given
 * through the setters, reads the total count and the result keys, then starts one thread per
 * result. Each thread calls GetAd and stores the Anuncio at that result's index in anuncios. The
 * volatile state counter goes up once per thread, and the calling thread spins until the counter
 * reaches the number of threads started. After that, search results lose their empty slots;
 * history slices keep them as null.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Historico.Historico;
import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAds {


    private Context context;
    private String searchExpression;
    private String categoryList;
    private String idOrderBy;
    private String page;
    private String resultsPerPage;
    private String emailUserOwnerAds;
    private String jsonFilters;
    private String localizacao;
    private String applicationKey;
    private Boolean showAlerta;
    private ArrayList<Anuncio> anuncios;
    /**
     * Counts finished detail loads. It is volatile so the waiting loop sees the workers' updates,
     * and every increment is made inside a block synchronized on this GetAds instance.
     */
    private volatile int state;
    /**
     * This is the server's total match count, not the size of anuncios.
     */
    private int numResultados;

    public GetAds(Context context) {
        this.context = context;
        this.searchExpression = "";
        this.categoryList = "";
        this.idOrderBy = "";
        this.page = "";
        this.resultsPerPage = "";
        this.emailUserOwnerAds = "";
        this.jsonFilters = "";
        this.localizacao = "";
        this.applicationKey = "";
        this.numResultados = 0;
        this.showAlerta = false;
        this.anuncios = new ArrayList<>();
        this.state = 0;
    }

    public ArrayList<Anuncio> getAnuncios() {
        return anuncios;
    }

    public void setLocalizacao(String localizacao) {
        this.localizacao = localizacao;
    }

    public Boolean getShowAlerta() {
        return showAlerta;
    }

    public void setSearchExpression(String searchExpression) {
        this.searchExpression = searchExpression;
    }

    public void setCategoryList(String categoryList) {
        this.categoryList = categoryList;
    }

    public void setIdOrderBy(String idOrderBy) {
        this.idOrderBy = idOrderBy;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public void setResultsPerPage(String resultsPerPage) {
        this.resultsPerPage = resultsPerPage;
    }

    public void setEmailUserOwnerAds(String emailUserOwnerAds) {
        this.emailUserOwnerAds = emailUserOwnerAds;
    }

    public void setJsonFilters(String jsonFilters) {
        this.jsonFilters = jsonFilters;
    }

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    public int getNumResultados() {
        return numResultados;
    }

    /**
     * Resets the counter and the list before each search. It returns the same list that the worker
     * threads filled.
     */
    public ArrayList<Anuncio> execute() {
        state = 0;
        anuncios = new ArrayList<>();
        getResults();
        return anuncios;
    }

    /**
     * start is inclusive and end exclusive, both indexes into Historico.idsHistorico. For example,
     * start 10 and end 15 give a list of 5 slots, where slots 0 to 4 hold history entries 10 to
     * 14. A slot whose load failed stays null.
     */
    public ArrayList<Anuncio> executeHistoric(final int start, final int end) {
        state = 0;
        anuncios = new ArrayList<>();
        getHistoric(start, end);
        return anuncios;
    }

    private void getResults() {

        // Only localizacao and applicationKey go into the URL path. The search parameters are sent
        // as POST parameters by getAds.
        String url = Homepage.ambiente + "/Search/Ads/getSearchResults/" + localizacao + "/" + applicationKey + "/" + context.getString(R.string.ws_language) + ".json";
        JSONObject jObject = getAds(url);
        try {
            if (jObject != null) {
                numResultados = Integer.parseInt(jObject.getString("TotalRecordsFound").toString());
                // A missing Results array throws into the outer catch, which leaves anuncios
                // empty.
                final JSONArray itemsArray = jObject.getJSONArray("Results");
                if (itemsArray != null) {
                    // reserve one slot per result so each thread can fill its own position
                    for (int x = 0; x < itemsArray.length(); x++) {

                        anuncios.add(null);
                    }

                    for (int i = 0; i < itemsArray.length(); i++) {
                        // The loop index is copied into a final local so each anonymous thread
                        // keeps its own position.
                        final int pos = i;
                        Thread checkUpdate = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // If the result has no AdPublickey, the catch below still
                                    // counts this thread. Without that, the wait loop would never
                                    // reach its target.
                                    getDetalhesAnuncios(itemsArray.getJSONObject(pos).getString("AdPublickey"), pos);

                                } catch (Exception e) {
                                    synchronized (GetAds.this) { state++; }
                                }
                            }
                        };
                        checkUpdate.start();
                    }
                }

                // wait until every detail request has finished
                while (state < itemsArray.length()) {

                }
                // The loop walks backwards so that removals do not shift entries not yet visited.
                // It drops slots left null by failed loads and ads with an empty public key. For
                // example, [A, null, B] becomes [A, B].
                for (int i = anuncios.size() - 1; i >= 0; i--) {
                    if (anuncios.get(i) == null || anuncios.get(i).getAdPubKey().length() == 0) {
                        anuncios.remove(i);
                    }
                }
            }

        } catch (Exception e) {

        }

    }

    private void getHistoric(final int start, final int end) {

        for (int x = start; x < end; x++) {

            anuncios.add(null);
        }

        for (int i = start; i < end; i++) {
            // insert is the slot in anuncios and pos is the index into the history. Both move
            // together, offset by start.
            final int insert = i - start;
            final int pos = i;
            Thread checkUpdate = new Thread() {
                @Override
                public void run() {
                    try {
                        getDetalhesAnuncios(Historico.idsHistorico.get(pos), insert);

                    } catch (Exception e) {
                        synchronized (GetAds.this) { state++; }
                    }
                }
            };
            checkUpdate.start();
        }

        // wait until every detail request has finished
        while (state < end - start) {

        }


    }

    /**
     * Sends a POST with the search parameters. userToken and idCurrency come from the shared
     * Homepage fields. A failed Execute does not raise showAlerta here; only a failed parse does.
     */
    private JSONObject getAds(String address) {
        RestClient client = new RestClient(address);
        client.AddParam("searchExpression", searchExpression);
        client.AddParam("userToken", Homepage.userToken);
        client.AddParam("categoryList", categoryList);
        client.AddParam("idOrderBy", idOrderBy);
        client.AddParam("page", page);
        client.AddParam("resultsPerPage", resultsPerPage);
        client.AddParam("idCurrency", Homepage.idCurrency);
        client.AddParam("emailUserOwnerAds", emailUserOwnerAds);
        client.AddParam("jsonFilters", jsonFilters);

        JSONObject json;
        try {
            client.Execute(RestClient.RequestMethod.POST);
        } catch (Exception e) {

        }

        String response = "";
        response += client.getResponse();

        try {
            json = new JSONObject(response);

        } catch (Exception e) {
            showAlerta = true;
            json = null;
        }

        return json;

    }

    /**
     * Delegates to a fresh GetAd. Only a successful reply fills slot pos, and a pos past the end
     * appends instead. The counter is bumped once per call whether or not the load succeeded. If
     * an exception escapes before that, the thread's catch bumps it instead, so each thread is
     * counted exactly once.
     */
    private void getDetalhesAnuncios(String adPublicKey, int pos) {


        Anuncio anuncio = new Anuncio();

        GetAd ga = new GetAd(context);
        ga.setApplicationKey(applicationKey);
        ga.setAdPublickey(adPublicKey);
        anuncio = ga.execute();
        if (ga.getSuccess()) {
            if (pos < anuncios.size()) {
                anuncios.set(pos, anuncio);
            } else {
                anuncios.add(anuncio);
            }


            // Favorite marking is repeated here, on the Anuncio that is stored in the list.
            for (String idFavorito : Homepage.idsFavoritos) {
                if (anuncio.getAdPubKey().equals(idFavorito)) {
                    anuncio.setFavorito(true);
                }
            }
        }
        synchronized (this) { state++; }

    }
}
