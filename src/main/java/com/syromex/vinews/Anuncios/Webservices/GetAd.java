/*
 * Fetches the details of one ad from the web service and maps the JSON reply into an Anuncio with
 * its photos, properties and owner. A caller sets the application key and the ad public key, then
 * calls execute. It builds a GET URL from the environment and currency held in Homepage plus the
 * localized language string, parses the reply, and returns the filled Anuncio. Afterwards
 * getSuccess reflects the reply's Status.HasError flag, and getShowAlerta reports whether the
 * request or the JSON parsing failed. Parsing is lenient: photos, properties and owner each sit in
 * their own try block, so a missing field there does not stop the other blocks.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;
import android.util.Log;

import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Objects.Owner;
import com.syromex.vinews.Anuncios.Objects.Photo;
import com.syromex.vinews.Anuncios.Objects.Propriedade;
import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAd {

    private Context context;
    private String applicationKey;
    private String adPublickey;
    /**
     * Starts true and is only assigned from the reply's Status. When the request or parse fails,
     * it keeps its previous value, which is true on a fresh instance.
     */
    private Boolean success;
    /**
     * Raised on a network or JSON failure. execute never resets it, so once raised it stays raised
     * for later calls on the same instance.
     */
    private Boolean showAlerta;
    private Anuncio anuncio;

    public GetAd(Context context) {
        this.context = context;
        this.applicationKey = "";
        this.adPublickey = "";
        this.success = true;
        this.showAlerta = false;
        this.anuncio = new Anuncio();
    }

    public void setAdPublickey(String adPublickey) {
        this.adPublickey = adPublickey;
    }

    public Boolean getSuccess() {
        return success;
    }

    public Anuncio getAnuncio() {
        return anuncio;
    }

    public Boolean getShowAlerta() {
        return showAlerta;
    }

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    /**
     * Each call works on a new Anuncio. On a network or parse failure the caller gets an empty
     * Anuncio, not null.
     */
    public Anuncio execute() {
        anuncio = new Anuncio();
        getDetalhesAnuncios();
        return anuncio;
    }

    private void getDetalhesAnuncios() {

        // For example, with application key "K", ad key "A1", currency "1" and language "pt", the
        // path ends in "/Ads/Ad/getAd/K/A1/1/pt.json" after Homepage.ambiente.
        String url = Homepage.ambiente + "/Ads/Ad/getAd/" + applicationKey + "/" + adPublickey + "/" + Homepage.idCurrency + "/" + context.getString(R.string.ws_language) + ".json";
        JSONObject jObject = getDataFromWebService(url);
        anuncio = new Anuncio();
        if (jObject != null) {
            try {
                // success is taken before AdDetail is read, so it stays set even when AdDetail is
                // missing. In that case getJSONObject throws into the outer catch and the Anuncio
                // stays empty.
                success = !jObject.getJSONObject("Status").getBoolean("HasError");
                JSONObject jAd = jObject.getJSONObject("AdDetail");
                if (jAd != null) {
                    try {
                        // The raw AdDetail object is kept on the Anuncio along with the parsed
                        // fields below.
                        anuncio.setjAd(jAd);
                        anuncio.setAdAge(jAd.getString("AdAge"));
                        anuncio.setAdPubKey(jAd.getString("AdPubKey"));
                        anuncio.setAdUrl(jAd.getString("AdUrl"));
                        // AdRegions is optional: a missing array is ignored and the fields after
                        // it still load.
                        try {
                            anuncio.setAdRegions(jAd.getJSONArray("AdRegions"));
                        } catch (JSONException e) {

                        }
                        // From here on, a missing string field skips only the remaining
                        // assignments in this block. Photos, properties and owner are still parsed
                        // below.
                        anuncio.setAdUserRef(jAd.getString("AdUserRef"));
                        anuncio.setCategory(jAd.getString("Category"));
                        anuncio.setCategoryName(jAd.getString("CategoryName"));
                        anuncio.setComments(jAd.getString("Comments"));
                        anuncio.setCurrency(jAd.getString("Currency"));
                        anuncio.setDescription(jAd.getString("Description"));
                        anuncio.setDisplayCurrency(jAd.getString("DisplayCurrency"));
                        anuncio.setDisplayPrice(jAd.getString("DisplayPrice"));
                        // IsTrade is optional in the same way as AdRegions.
                        try {
                            anuncio.setIsTrade(jAd.getBoolean("IsTrade"));
                        } catch (JSONException e) {

                        }
                        anuncio.setLanguage(jAd.getString("Language"));
                        anuncio.setModificationDateTime(jAd.getString("ModificationDateTime"));
                        anuncio.setOriginalPrice(jAd.getString("OriginalPrice"));
                        anuncio.setPrice(jAd.getString("Price"));
                        anuncio.setShortTitle(jAd.getString("ShortTitle"));
                        anuncio.setSubCategory(jAd.getString("SubCategory"));
                        anuncio.setSubCategoryName(jAd.getString("SubCategoryName"));
                        anuncio.setTemplateTitle(jAd.getString("TemplateTitle"));
                        anuncio.setTemplateLine1(jAd.getString("TemplateLine1"));
                        anuncio.setTemplateLine2(jAd.getString("TemplateLine2"));
                        anuncio.setTemplateLine3(jAd.getString("TemplateLine3"));
                        anuncio.setTemplateLine4(jAd.getString("TemplateLine4"));
                        anuncio.setTitle(jAd.getString("Title"));
                        anuncio.setPhotosUrlTemplate(jAd.getString("PhotosUrlTemplate"));
                        anuncio.setIdStatus(jAd.getString("IdStatus"));
                        anuncio.setStatus(jAd.getString("Status"));
                        anuncio.setExpirationDate(jAd.getString("ExpirationDate"));
                        // The days until expiry are derived from ExpirationDate by
                        // Utils.daysBetween. Because this runs last, a failure here leaves every
                        // earlier field set.
                        anuncio.setDaysToExpire(Utils.daysBetween(jAd.getString("ExpirationDate")));
                    } catch (Exception e) {

                    }

                    try {
                        JSONArray photosArray = jAd.getJSONArray("Photos");
                        if (photosArray != null) {
                            // Each photo is parsed in its own try, so one malformed entry drops
                            // only that photo.
                            for (int i = 0; i < photosArray.length(); i++) {
                                try {

                                    // The Photo gets ImageId, Size, IsMain and Order in that
                                    // order. IsMain is read as a boolean here.
                                    Photo photo = new Photo(photosArray.getJSONObject(i).getString("ImageId"), photosArray.getJSONObject(i).getString("Size"), photosArray.getJSONObject(i).getBoolean("IsMain"), photosArray.getJSONObject(i).getInt("Order"));
                                    // The thumbnail is chosen by reading IsMain as text. If
                                    // several photos are marked main, the last one wins: with
                                    // IsMain false, true, true, the third photo's ImageId is kept.
                                    if (photosArray.getJSONObject(i).getString("IsMain").contains("true")) {
                                        anuncio.setImageThumbId(photosArray.getJSONObject(i).getString("ImageId"));
                                    }
                                    // Photos are added in array order. The Order value is only
                                    // passed to the Photo constructor.
                                    anuncio.addPhoto(photo);


                                } catch (Exception e) {

                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                    try {
                        JSONArray propertiesArray = jAd.getJSONArray("Properties");
                        if (propertiesArray != null) {
                            for (int i = 0; i < propertiesArray.length(); i++) {
                                try {
                                    // The property whose PropertyID is the string "10015" is left
                                    // out. The comparison is on the text value.
                                    if (!propertiesArray.getJSONObject(i).getString("PropertyID").equals("10015")) {
                                        // Any missing key among Label, PropertyID, Value,
                                        // ShortView and ShortViewOrder drops just that property.
                                        Propriedade p = new Propriedade(propertiesArray.getJSONObject(i).getString("Label"), propertiesArray.getJSONObject(i).getString("PropertyID"), propertiesArray.getJSONObject(i).getString("Value"), propertiesArray.getJSONObject(i).getString("ShortView"), propertiesArray.getJSONObject(i).getString("ShortViewOrder"));
                                        anuncio.addPropriedade(p);
                                    }
                                } catch (Exception e) {

                                }
                            }
                        }

                    } catch (Exception e1) {

                    }

                    try {
                        JSONObject oInfo = jAd.getJSONObject("OwnerInfo");
                        if (oInfo != null) {
                            // The owner is attached only after every field below parses. One
                            // missing key leaves the Anuncio with no owner at all.
                            Owner owner = new Owner();
                            try {
                                owner.setAddress(oInfo.getString("Address"));
                                owner.setAdvName(oInfo.getString("AdvName"));
                                owner.setCity(oInfo.getString("City"));
                                owner.setFax(oInfo.getString("Fax"));
                                owner.setIcon(oInfo.getString("Icon"));
                                owner.setMobile(oInfo.getString("Mobile"));
                                owner.setPhone(oInfo.getString("Phone"));
                                owner.setUrl(oInfo.getString("Url"));
                                owner.setZipCode(oInfo.getString("ZipCode"));
                                owner.setShowContactInfo(oInfo.getString("ShowContactInfo"));
                                owner.setIsProfessional(oInfo.getBoolean("IsProfessional"));
                                Log.d("WOW", oInfo.getString("ShowContactInfo"));
                                anuncio.setOwner(owner);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e1) {

                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The ad is marked as a favorite whenever the reply parsed, by comparing its public
            // key with each id in Homepage.idsFavoritos.
            for (String idFavorito : Homepage.idsFavoritos) {
                if (anuncio.getAdPubKey().equals(idFavorito)) {
                    anuncio.setFavorito(true);
                }
            }

        }
    }

    /**
     * Makes a GET request. A failed Execute only raises showAlerta, and the response is still read
     * and parsed, so the result depends on what the client holds.
     */
    private JSONObject getDataFromWebService(String address) {
        RestClient client = new RestClient(address);
        JSONObject json;
        try {
            client.Execute(RestClient.RequestMethod.GET);
        } catch (Exception e) {
            showAlerta = true;
        }

        // String concatenation turns a null response into the text "null". JSONObject rejects that
        // text, so the case ends in the catch below with null returned and showAlerta raised.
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
}
