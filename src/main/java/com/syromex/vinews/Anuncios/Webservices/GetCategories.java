/*
 * Loads the category tree for the current location and builds four index-aligned lists of ids,
 * titles, icon bitmaps and ad counts for display. execute lists the top-level aggregators;
 * executeVertical lists the categories under the first aggregator only. Both use the same GET
 * endpoint and publish the Items array to SelectCategory, and execute also stores both URL
 * templates on Homepage. Icons come from a disk cache under cachePath: a PNG is downloaded and
 * saved only when the cached file is absent, then resized to bmp's dimensions. Counts come from
 * the agregators or results maps, which the caller sets beforehand. The lists are only ever
 * appended to, so a reused instance accumulates entries.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Pesquisar.SelectCategory;
import com.syromex.vinews.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCategories {

    private Context context;
    private String applicationKey;
    /**
     * Only the width and height of this bitmap are used, as the target size for resized icons.
     */
    private Bitmap bmp;
    /**
     * Each map is matched in execute by its "IdAgregator" key and supplies "NumberOfAds".
     */
    private ArrayList<HashMap<String, String>> agregators;
    /**
     * Each map is matched in executeVertical by its "idCategory" key and supplies "resultsFound".
     */
    private ArrayList<HashMap<String, String>> results;
    /**
     * imagens, titulos, ids and quantidades are kept index-aligned: entry i of each describes the
     * same category, and alignLists restores this after a partial failure.
     */
    private ArrayList<Bitmap> imagens;
    private ArrayList<String> titulos;
    private ArrayList<String> ids;
    private ArrayList<String> quantidades;
    /**
     * Substituted for {ImageNumber} in the icon URL templates.
     */
    private String image_number;
    private String cachePath;
    private String urlTemplateSubCategories;
    private File dir;

    private Boolean showAlerta;
    private JSONArray arrayCategories;

    public GetCategories(Context context) {
        this.context = context;
        this.applicationKey = "";
        this.bmp = null;
        this.agregators = new ArrayList<>();
        this.results = new ArrayList<>();
        this.imagens = new ArrayList<>();
        this.titulos = new ArrayList<>();
        this.ids = new ArrayList<>();
        this.quantidades = new ArrayList<>();
        this.arrayCategories = new JSONArray();
        this.showAlerta = false;
        this.image_number = "1";
        this.cachePath = "";
    }

    public String getUrlTemplateSubCategories() {
        return urlTemplateSubCategories;
    }

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    public ArrayList<Bitmap> getImagens() {
        return imagens;
    }

    public ArrayList<String> getTitulos() {
        return titulos;
    }

    public ArrayList<String> getIds() {
        return ids;
    }

    public void setImage_number(String image_number) {
        this.image_number = image_number;
    }

    public ArrayList<String> getQuantidades() {
        return quantidades;
    }

    public void setAgregators(ArrayList<HashMap<String, String>> agregators) {
        this.agregators = agregators;
    }

    public void setResults(ArrayList<HashMap<String, String>> results) {
        this.results = results;
    }

    public JSONArray getArrayCategories() {
        return arrayCategories;
    }

    public void setBmp(Bitmap bmp) {
        this.bmp = bmp;
    }

    public Boolean getShowAlerta() {
        return showAlerta;
    }

    public void setShowAlerta(Boolean showAlerta) {
        this.showAlerta = showAlerta;
    }

    public void setCachePath(String cahePath) {
        this.cachePath = cahePath;
    }

    /**
     * Clears only the alert flag. Lists filled by earlier calls are kept.
     */
    public void execute() {
        showAlerta = false;
        getResults();
    }

    public void executeVertical() {
        this.showAlerta = false;
        getResultsVertical();
    }

    private void getResults() {

        String url = Homepage.ambiente + "/Configurations/Categories/GetCategories/" + Homepage.localizacao.getId() + "/" + applicationKey + "/" + context.getString(R.string.ws_language) + ".json";
        JSONObject jObject = getDataFromWebService(url);
        // A null reply leaves every list untouched; showAlerta has already been raised by
        // getDataFromWebService.
        if (jObject != null) {
            try {
                arrayCategories = jObject.getJSONArray("Items");
                SelectCategory.arrayCategories = arrayCategories;
                String urlTemplateCategories = jObject.getString("UrlTemplateCategories");
                Homepage.urlTemplateCategories = urlTemplateCategories;
                urlTemplateSubCategories = jObject.getString("UrlTemplateSubCategories");
                Homepage.urlTemplateSubCategories = urlTemplateSubCategories;
                dir = new File(cachePath);
                if (!dir.exists() || !dir.isDirectory()) {
                    dir.mkdirs();
                }
                for (int i = 0; i < arrayCategories.length(); i++) {
                    try {
                        String idAggregator = arrayCategories.getJSONObject(i).getString("IdAggregator");
                        ids.add(idAggregator);
                        titulos.add(arrayCategories.getJSONObject(i).getString("Name"));
                        // For example, a template ".../{IdCategory}/{ImageNumber}.png" with
                        // aggregator "7" and image number "1" becomes ".../7/1.png".
                        String icon_url = urlTemplateCategories.replace("{IdCategory}", idAggregator);
                        icon_url = icon_url.replace("{ImageNumber}", image_number);
                        // icons are cached on disk and only downloaded when missing
                        String fileName = applicationKey + "_" + idAggregator + ".png";
                        // The cache file is keyed by application key and aggregator id, so key "K"
                        // and id "7" give "K_7.png" in dir.
                        String pathName = dir + "/" + fileName;
                        File dir_img = new File(pathName);
                        if (!dir_img.exists()) {
                            saveImage(Utils.fetchBitmap(icon_url), fileName);
                        }
                        // The icon is read back from disk even right after a download. If the
                        // download failed, nothing was saved, icon is null, and the null is still
                        // added to keep the lists aligned.
                        Bitmap icon = BitmapFactory.decodeFile(pathName);
                        if (!(icon == null)) {
                            icon = Utils.recizeImage(icon, bmp.getWidth(), bmp.getHeight());
                        }

                        imagens.add(icon);


                        // Defaults to "0" when no aggregator matches. The loop has no break, so
                        // the last matching map wins.
                        String quantidade = "0";
                        for (int k = 0; k < agregators.size(); k++) {
                            if (idAggregator.equals(agregators.get(k).get("IdAgregator"))) {
                                quantidade = Utils.customFormat(context, Double.parseDouble(agregators.get(k).get("NumberOfAds")));
                            }
                        }


                        quantidades.add(quantidade);
                    } catch (Exception e) {
                        // Pads the shorter lists so indexes stay aligned. For example, if Name was
                        // missing after the id was added, ids has 3 entries and titulos 2, so
                        // titulos gets "", imagens null and quantidades "0" until each has 3.
                        alignLists();
                    }
                }

            } catch (Exception e) {

            }
        }

    }

    /**
     * Writes the bitmap as a PNG into dir. A null bitmap is skipped. The bitmap is recycled after
     * writing, so callers must not use it afterwards.
     */
    private void saveImage(Bitmap myImage, String fileName) {
        if (myImage == null) {
            return;
        }
        File sdImageMainDirectory = new File(dir, fileName);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream =
                    new FileOutputStream(sdImageMainDirectory);

            BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream, 8190);
            final int COMPRESSION_QUALITY = 90;
            myImage.compress(Bitmap.CompressFormat.PNG, COMPRESSION_QUALITY,
                    bos);
            bos.flush();
            bos.close();
            myImage.recycle();

        } catch (Exception e) {

        }
        System.gc();

    }

    /**
     * There is no null check on the reply here: a failed request throws into the outer catch and
     * the lists stay untouched.
     */
    private void getResultsVertical() {


        String url = Homepage.ambiente + "/Configurations/Categories/GetCategories/" + Homepage.localizacao.getId() + "/" + applicationKey + "/" + context.getString(R.string.ws_language) + ".json";
        JSONObject jObject = getDataFromWebService(url);
        try {

            arrayCategories = jObject.getJSONArray("Items");
            SelectCategory.arrayCategories = arrayCategories;
            // Subcategory icons use the {IdSubCategory} placeholder instead of {IdCategory}.
            String urlTemplate = jObject.getString("UrlTemplateSubCategories");
            dir = new File(cachePath);
            if (!dir.exists() || !dir.isDirectory()) {
                dir.mkdirs();
            }
            // only the categories of the first aggregator are listed
            for (int i = 0; i <= 0; i++) {
                try {
                    final JSONArray arrayCategorias = arrayCategories.getJSONObject(i).getJSONArray("Categories");


                    for (int j = 0; j < arrayCategorias.length(); j++) {
                        titulos.add(arrayCategorias.getJSONObject(j).getString("Name"));
                        String idCategory = arrayCategorias.getJSONObject(j).getString("IdCategory");
                        ids.add(idCategory);
                        String url_icon = urlTemplate.replace("{IdSubCategory}", idCategory);
                        url_icon = url_icon.replace("{ImageNumber}", image_number);
                        // The "_sub" suffix keeps subcategory icons apart from aggregator icons
                        // that share the same id in the cache.
                        String fileName = applicationKey + "_" + idCategory + "_sub.png";
                        String pathName = dir + "/" + fileName;
                        File dir_img = new File(pathName);
                        if (!dir_img.exists()) {
                            saveImage(Utils.fetchBitmap(url_icon), fileName);
                        }
                        Bitmap icon = BitmapFactory.decodeFile(pathName);
                        if (!(icon == null)) {
                            icon = Utils.recizeImage(icon, bmp.getWidth(), bmp.getHeight());
                        }

                        imagens.add(icon);


                        // Unlike execute, the first matching result wins because of the break.
                        String quant = "0";
                        for (HashMap<String, String> res : results) {
                            if (idCategory.equals(res.get("idCategory"))) {
                                quant = Utils.customFormat(context, Double.parseDouble(res.get("resultsFound")));
                                break;
                            }


                        }
                        quantidades.add(quant);

                    }
                } catch (Exception e) {
                    // This try wraps the whole inner loop, so one bad category stops all the ones
                    // after it. Unlike execute, it also raises showAlerta.
                    alignLists();
                    showAlerta = true;
                }

            }

        } catch (Exception e) {

        }
    }


    /**
     * The target size is the larger of ids and titulos only. imagens and quantidades are padded up
     * to that size with null and "0".
     */
    private void alignLists() {
        int size = Math.max(ids.size(), titulos.size());
        while (ids.size() < size) ids.add("");
        while (titulos.size() < size) titulos.add("");
        while (imagens.size() < size) imagens.add(null);
        while (quantidades.size() < size) quantidades.add("0");
    }

    /**
     * Same handling as the GET helper in GetAd: a null response becomes the text "null", fails to
     * parse, and comes back as null with showAlerta raised.
     */
    private JSONObject getDataFromWebService(String address) {
        RestClient client = new RestClient(address);
        JSONObject json;
        try {
            client.Execute(RestClient.RequestMethod.GET);
        } catch (Exception e) {
            showAlerta = true;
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
}
