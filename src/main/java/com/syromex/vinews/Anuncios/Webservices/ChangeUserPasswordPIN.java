/*
 * Resets a password with a PIN. The email, PIN and new password are posted, with no user token, to
 * a ChangePasswordPIN address built from the application key. The reply sets success from
 * IsPasswordChanged and stores the remaining attempts as an int. When Status.HasError is true, it
 * also stores a numeric error code. A failure only raises showAlerta and leaves earlier values.
 */
package com.syromex.vinews.Anuncios.Webservices;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;

import org.json.JSONObject;

public class ChangeUserPasswordPIN {
    private String pin, email, newPassword, applicationKey;
    private Boolean showAlerta, success;
    private int error_code, numRetriesLeft;

    public ChangeUserPasswordPIN() {
        pin = "";
        email = "";
        newPassword = "";
        applicationKey = "";
        showAlerta = false;
        success = true;
        error_code = -1;
        // This starts at 0, while ActivateUser starts at -1. So before a reply is parsed, 0 looks
        // the same as a reply saying no attempts remain.
        numRetriesLeft = 0;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    public void setPin(String pin) {
        this.pin = pin;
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

    public int getNumRetriesLeft() {
        return numRetriesLeft;
    }

    public Boolean execute() {
        getResults();

        return success;
    }

    private void getResults() {
        String url = Homepage.ambiente + "/UserArea/Authentication/ChangePasswordPIN/" + applicationKey + ".json";
        JSONObject json = getDataFromWebService(url);

        if (json != null) {
            try {
                success = json.getBoolean("IsPasswordChanged");
                // getInt accepts a number such as 2. A missing or non-numeric value throws after
                // success has already been set.
                numRetriesLeft = json.getInt("NumRetriesLeft");
                JSONObject status = json.getJSONObject("Status");

                if (status.getBoolean("HasError")) {
                    // For example, Code "7" gives error_code 7. Non-numeric text throws instead
                    // and sets showAlerta.
                    error_code = Integer.parseInt(status.getString("Code"));
                }
            } catch (Exception e) {
                showAlerta = true;
            }
        }
    }

    private JSONObject getDataFromWebService(String url) {
        RestClient restClient = new RestClient(url);

        // No UserToken is sent here; the request carries only the email, PIN and new password.
        restClient.AddParam("PIN", pin);
        restClient.AddParam("Email", email);
        restClient.AddParam("NewPassword", newPassword);

        try {
            restClient.Execute(RestClient.RequestMethod.POST);
        } catch (Exception e) {
            showAlerta = true;
        }

        String result = "";

        // A null response turns into "null", the parse fails and the defaults remain.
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
