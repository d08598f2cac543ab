/*
 * Submits an edited ad. The ad JSON and the shared user token are posted to an EditAd address
 * built from the application key and the resource language string. The reply's AdPublicKey is
 * stored, and success is the negation of Status.HasError. Status.Code is parsed into error_code
 * when an error is flagged. A posting or parsing failure only sets showAlerta.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import org.json.JSONObject;

public class EditAd_ws {
    private JSONObject ad;
    /**
     * adPublicKey is output only. It is filled from the reply and has no setter.
     */
    private String applicationKey, adPublicKey;
    private Boolean showAlerta, success;
    private int error_code;
    private Context context;

    public EditAd_ws(Context context) {
        this.context = context;
        ad = new JSONObject();
        applicationKey = "";
        adPublicKey = "";
        showAlerta = false;
        success = true;
        error_code = -1;
    }

    public void setAd(JSONObject ad) {
        this.ad = ad;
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

    public Boolean execute() {
        submitAd();

        return success;
    }

    private void submitAd() {
        String url = Homepage.ambiente + "/UserArea/MyAds/EditAd/" + applicationKey + "/"
                + context.getString(R.string.ws_language) + ".json";
        JSONObject json = getDataFromWebService(url);

        if (json != null) {
            try {
                // This is read first, so a reply without AdPublicKey throws before success is
                // touched, and success stays true.
                adPublicKey = json.getString("AdPublicKey");
                JSONObject status = json.getJSONObject("Status");

                if (status.getBoolean("HasError")) {
                    error_code = Integer.parseInt(status.getString("Code"));
                }

                // For example, HasError true with Code "3" gives error_code 3 and success false.
                // HasError false gives success true and leaves error_code at -1.
                success = !status.getBoolean("HasError");
            } catch (Exception e) {
                showAlerta = true;
            }
        }
    }

    private JSONObject getDataFromWebService(String url) {
        RestClient restClient = new RestClient(url);
        restClient.AddParam("UserToken", Homepage.userToken);
        // The ad is sent as its JSON text; the default empty object is sent as "{}".
        restClient.AddParam("Ad", ad.toString());

        try {
            restClient.Execute(RestClient.RequestMethod.POST);
        } catch (Exception e) {
            showAlerta = true;
        }

        String result = "";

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
