/*
 * Changes a password. The old and new passwords, plus the shared user token from Homepage, are
 * posted to a ChangePassword address built from the application key. IsPasswordChanged in the
 * reply becomes success. When HasError is true, Status.Code becomes error_code. Any posting or
 * parsing failure only sets showAlerta.
 */
package com.syromex.vinews.Anuncios.Webservices;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;

import org.json.JSONObject;

public class ChangeUserPassword {
    private String oldPassword, newPassword, applicationKey;
    private Boolean showAlerta, success;
    private int error_code;

    public ChangeUserPassword() {
        oldPassword = "";
        newPassword = "";
        applicationKey = "";
        showAlerta = false;
        success = true;
        // -1 stays when no error is reported or the reply never parses.
        error_code = -1;
    }

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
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

    /**
     * When no reply parsed, this still returns the initial true, so check getShowAlerta as well.
     */
    public Boolean execute() {
        getResults();

        return success;
    }

    private void getResults() {
        String url = Homepage.ambiente + "/UserArea/Authentication/ChangePassword/" + applicationKey + ".json";
        JSONObject json = getDataFromWebService(url);

        if (json != null) {
            try {
                // success is assigned before Status is read, so a reply without Status still
                // updates success while it sets showAlerta.
                success = json.getBoolean("IsPasswordChanged");
                JSONObject status = json.getJSONObject("Status");

                if (status.getBoolean("HasError")) {
                    error_code = Integer.parseInt(status.getString("Code"));
                }
            } catch (Exception e) {
                showAlerta = true;
            }
        }
    }

    private JSONObject getDataFromWebService(String url) {
        RestClient restClient = new RestClient(url);

        restClient.AddParam("OldPassword", oldPassword);
        restClient.AddParam("NewPassword", newPassword);
        // The token is read from Homepage when the request is built, not from a setter.
        restClient.AddParam("UserToken", Homepage.userToken);
        try {
            restClient.Execute(RestClient.RequestMethod.POST);
        } catch (Exception e) {
            showAlerta = true;
        }

        String result = "";

        // A null response becomes "null", which fails to parse as an object and leaves json null.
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
