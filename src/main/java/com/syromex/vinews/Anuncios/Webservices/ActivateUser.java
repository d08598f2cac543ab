/*
 * Activates a new user account. The setters fill in the PIN, name, email, sex, birth date,
 * country, currency, timezone and password. execute posts all of them to an ActivateUser address
 * keyed by the application key. The JSON reply sets success from IsUserActivated and
 * numRetriesLeft as an int. It also sets error_code from Status when HasError is true. A failure
 * in posting or parsing only sets showAlerta and leaves earlier values in place.
 */
package com.syromex.vinews.Anuncios.Webservices;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;

import org.json.JSONObject;

public class ActivateUser {
    private String pin, name, email, idSex, birthDate, idCountry, idCurrency, idTimezone, password, applicationKey;
    private Boolean showAlerta, success;
    /**
     * Both start at -1, which stands for "not reported". numRetriesLeft changes only when a reply
     * is parsed.
     */
    private int error_code, numRetriesLeft;

    public ActivateUser() {
        pin = "";
        name = "";
        email = "";
        idSex = "";
        birthDate = "";
        idCountry = "";
        idCurrency = "";
        idTimezone = "";
        password = "";
        applicationKey = "";
        showAlerta = false;
        // success starts true, so when no reply parses, execute returns true and only
        // getShowAlerta signals the failure.
        success = true;
        error_code = -1;
        numRetriesLeft = -1;
    }

    public void setName(String name) {
        this.name = name;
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

    public void setIdSex(String idSex) {
        this.idSex = idSex;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setIdCountry(String idCountry) {
        this.idCountry = idCountry;
    }

    public void setIdCurrency(String idCurrency) {
        this.idCurrency = idCurrency;
    }

    public void setIdTimezone(String idTimezone) {
        this.idTimezone = idTimezone;
    }

    public void setPassword(String password) {
        this.password = password;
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
        String url = Homepage.ambiente + "/UserArea/Authentication/ActivateUser/" + applicationKey + ".json";
        JSONObject json = getDataFromWebService(url);

        if (json != null) {
            try {
                // Fields are assigned in order. If NumRetriesLeft or Status is missing, success
                // has already been updated, the later fields keep their defaults, and showAlerta
                // is set.
                success = json.getBoolean("IsUserActivated");
                // getInt needs a numeric value here, while ActivateAdPin reads the same key as
                // text.
                numRetriesLeft = json.getInt("NumRetriesLeft");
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

        restClient.AddParam("PIN", pin);
        restClient.AddParam("Name", name);
        restClient.AddParam("Email", email);
        restClient.AddParam("IdSex", idSex);
        restClient.AddParam("BirthDate", birthDate);
        // The country id is sent under the key IdRegion, not IdCountry.
        restClient.AddParam("IdRegion", idCountry);
        restClient.AddParam("IdCurrency", idCurrency);
        restClient.AddParam("IdTimezone", idTimezone);
        restClient.AddParam("Password", password);

        // An error during Execute does not stop the method; the response is still read and parsed
        // below.
        try {
            restClient.Execute(RestClient.RequestMethod.POST);
        } catch (Exception e) {
            showAlerta = true;
        }

        String result = "";

        // A null response becomes the text "null", which does not parse as an object, so json
        // stays null.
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
