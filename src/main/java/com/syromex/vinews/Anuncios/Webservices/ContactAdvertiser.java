/*
 * Sends a message to an ad's advertiser. The contact name, email, phone, message, shared user
 * token and ad key are posted to a ContactAdvertiser address. That address is built from the
 * application key, the ad key and the language string from resources. The reply's IsContactSent
 * becomes success. The Context is used only to read that language string, and no error code is
 * kept.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import org.json.JSONObject;

public class ContactAdvertiser {
    private String contactName, contactEmail, contactPhone, message, adPublicKey, applicationKey;
    private Boolean showAlerta, success;
    /**
     * Used only when the address is built, to read R.string.ws_language, so it must be non-null
     * before execute.
     */
    private Context context;

    public ContactAdvertiser(Context context) {
        this.context = context;
        contactName = "";
        contactEmail = "";
        contactPhone = "";
        message = "";
        adPublicKey = "";
        applicationKey = "";
        showAlerta = false;
        success = true;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setAdPublicKey(String adPublicKey) {
        this.adPublicKey = adPublicKey;
    }

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    public Boolean getShowAlerta() {
        return showAlerta;
    }

    public Boolean getSuccess() {
        return success;
    }

    public Boolean execute() {
        contactaAnunciante();
        return success;
    }

    private void contactaAnunciante() {
        String url = Homepage.ambiente + "/Ads/Ad/ContactAdvertiser/" + applicationKey + "/" + adPublicKey + "/"
                + context.getString(R.string.ws_language) + ".json";
        JSONObject json = estabeleceContacto(url);

        if (json != null) {
            try {
                // A reply without IsContactSent sets success to false as well as showAlerta.
                success = json.getBoolean("IsContactSent");
            } catch (Exception e) {
                success = false;
                showAlerta = true;
            }
        }
    }

    private JSONObject estabeleceContacto(String url) {
        RestClient restClient = new RestClient(url);
        // Parameter names here start in lower case, and adPublicKey is sent in both the address
        // and the body.
        restClient.AddParam("contactName", contactName);
        restClient.AddParam("contactEmail", contactEmail);
        restClient.AddParam("contactPhone", contactPhone);
        restClient.AddParam("message", message);
        restClient.AddParam("userToken", Homepage.userToken);
        restClient.AddParam("adPublicKey", adPublicKey);

        // A failure during Execute raises no flag here; only a later parse failure sets
        // showAlerta.
        try {
            restClient.Execute(RestClient.RequestMethod.POST);
        } catch (Exception e) {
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
