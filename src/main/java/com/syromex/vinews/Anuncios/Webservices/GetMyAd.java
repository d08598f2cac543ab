/*
 * Fetches one of the user's ads from the web service and turns the JSON reply into an Anuncio. A
 * caller sets the application key and ad public key, then calls execute. execute builds the URL
 * from Homepage's environment and currency, posts the user token through RestClient, and parses
 * the AdDetail object into ad fields, photos, properties and owner info. Parsing is best effort:
 * each section has its own try block, so a missing field in one section leaves the others filled
 * in. Afterwards getSuccess and getShowAlerta report the server's error flag and whether the
 * request or JSON parsing failed.
 */
package com.syromex.vinews.Anuncios.Webservices;

import android.content.Context;

import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Objects.Owner;
import com.syromex.vinews.Anuncios.Objects.Photo;
import com.syromex.vinews.Anuncios.Objects.Propriedade;
import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMyAd {
	
	
	/**
	 * applicationKey and adPublickey start as empty strings and become path segments of the
	 * request URL, so both need setting before execute.
	 */
	private String applicationKey;
	private String adPublickey;
	/**
	 * Set to true when the request throws or the reply is not valid JSON; only the constructor
	 * sets it back to false, so a reused instance keeps an earlier failure.
	 */
	private Boolean showAlerta;	
	/**
	 * Starts true and changes only when a reply with a Status object is parsed, so a null reply
	 * leaves it at its previous value.
	 */
	private Boolean success;


	private Anuncio anuncio;
	
	private Context context;
	
	public GetMyAd(Context context) {
		super();
		this.context=context;
		
		this.applicationKey="";
		this.adPublickey="";
		this.success=true;
		this.showAlerta=false;
		
		this.anuncio=new Anuncio();
		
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

	public Anuncio execute() {
		this.anuncio=new Anuncio();
		getDetalhesAnuncios();
	return anuncio;
	}
	
	
	/*
	 * Fetches the ad details and fills the anuncio
	 * */
	private void getDetalhesAnuncios() {
	    // With application key K and ad key A this becomes ambiente +
	    // "/UserArea/MyAds/GetMyAd/K/A/" + idCurrency + "/" + language + ".json"; empty keys give
	    // empty path segments.
	    String url=Homepage.ambiente+"/UserArea/MyAds/GetMyAd/"+applicationKey+"/"+adPublickey+"/"+Homepage.idCurrency+"/"+context.getString(R.string.ws_language)+".json";
		JSONObject jObject=getDataFromWebService(url);
		
		// A fresh Anuncio is made before the null check, so callers get a non-null object, empty
		// when the request failed.
		anuncio=new Anuncio();
		if(jObject==null){
			return;
		}
		/*
		 * Analyse the response (jObject)
		 */
		try {
			// success is the negation of Status.HasError; a missing Status throws into the outer
			// catch and skips the whole ad.
			success=!jObject.getJSONObject("Status").getBoolean("HasError");
			JSONObject jAd=jObject.getJSONObject("AdDetail");

			/*
			 * Extracts the ad details
			 */
				if(jAd!=null){
					// These fields are read in order inside one try block, so the first missing
					// one stops the remaining fields; AdRegions and IsTrade have their own catches
					// and are skipped alone, and photos, properties and owner are still parsed
					// afterwards.
					try{
					anuncio.setjAd(jAd);
					anuncio.setAdAge(jAd.getString("AdAge"));
					anuncio.setAdPubKey(jAd.getString("AdPubKey"));
					anuncio.setAdUrl(jAd.getString("AdUrl"));
					try{
					anuncio.setAdRegions(jAd.getJSONArray("AdRegions"));
					}catch(JSONException e){}
					anuncio.setAdUserRef(jAd.getString("AdUserRef"));
					anuncio.setCategory(jAd.getString("Category"));
					anuncio.setCategoryName(jAd.getString("CategoryName"));
					anuncio.setComments(jAd.getString("Comments"));
					anuncio.setCurrency(jAd.getString("Currency"));
					anuncio.setDescription(jAd.getString("Description"));
					anuncio.setDisplayCurrency(jAd.getString("DisplayCurrency"));
					anuncio.setDisplayPrice(jAd.getString("DisplayPrice"));
					try{
					anuncio.setIsTrade(jAd.getBoolean("IsTrade"));
					}catch(JSONException e){}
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
					// DaysToExpire is derived from the same ExpirationDate string through
					// Utils.daysBetween.
					anuncio.setDaysToExpire(Utils.daysBetween(jAd.getString("ExpirationDate")));
					}catch(Exception e){
					}
					
					try{
					JSONArray jArrayPhotos=jAd.getJSONArray("Photos");
					if(jArrayPhotos!=null){
						
							// Each photo has its own try, so one bad entry is skipped and the loop
							// goes on.
							for (int j = 0; j < jArrayPhotos.length(); j++) {
								try{
									
									Photo photo=new Photo(jArrayPhotos.getJSONObject(j).getString("ImageId"), jArrayPhotos.getJSONObject(j).getString("Size"), jArrayPhotos.getJSONObject(j).getBoolean("IsMain"),jArrayPhotos.getJSONObject(j).getInt("Order"));
									// IsMain is read here as text and matched with
									// contains("true"); when several photos match, the last one
									// sets the thumbnail.
									if(jArrayPhotos.getJSONObject(j).getString("IsMain").contains("true")){
										anuncio.setImageThumbId(jArrayPhotos.getJSONObject(j).getString("ImageId"));
									}
									anuncio.addPhoto(photo);
								}catch(Exception e){}
							}
						
					}
					
					}catch(Exception e){}
					
					try{
					JSONArray jArrayProperties=jAd.getJSONArray("Properties");
					if(jArrayProperties!=null){
						
							for (int j = 0; j < jArrayProperties.length(); j++) {
								try{
									// Properties whose PropertyID is "10015" are left out of the
									// ad.
									if(!jArrayProperties.getJSONObject(j).getString("PropertyID").equals("10015")){
										
										
										Propriedade propriedade=new Propriedade(jArrayProperties.getJSONObject(j).getString("Label"),jArrayProperties.getJSONObject(j).getString("PropertyID"),jArrayProperties.getJSONObject(j).getString("Value"),jArrayProperties.getJSONObject(j).getString("ShortView"),jArrayProperties.getJSONObject(j).getString("ShortViewOrder"));
										propriedade.setShowLabel(jArrayProperties.getJSONObject(j).getBoolean("ShowLabel"));
										propriedade.setShow(jArrayProperties.getJSONObject(j).getBoolean("Show"));
										// Each Values entry becomes a map with "Value" and "Key",
										// added in array order; a missing Values array throws and
										// drops this whole property through the per-item catch.
										JSONArray jArrayValues=jArrayProperties.getJSONObject(j).getJSONArray("Values");
										if(jArrayValues!=null){
											for (int k = 0; k < jArrayValues.length(); k++) {
												Map<String,String> map = new HashMap<String,String>();
												map.put("Value", jArrayValues.getJSONObject(k).getString("Value"));
												map.put("Key", jArrayValues.getJSONObject(k).getString("Key"));
												propriedade.addValue((HashMap<String, String>) map);
											}
										}
										anuncio.addPropriedade(propriedade);
										

									}
								}catch(Exception e){}
							}

					}
					
					}catch(Exception e){}
					
					try{
					// If OwnerInfo or any of its fields is missing, the exception is swallowed and
					// no owner is set.
					JSONObject jOwner=jAd.getJSONObject("OwnerInfo");
					if(jOwner!=null){
						Owner owner=new Owner();
						owner.setAddress(jOwner.getString("Address"));
						owner.setAdvName(jOwner.getString("AdvName"));
						owner.setCity(jOwner.getString("City"));
						owner.setFax(jOwner.getString("Fax"));
						owner.setIcon(jOwner.getString("Icon"));
						owner.setMobile(jOwner.getString("Mobile"));
						owner.setPhone(jOwner.getString("Phone"));
						owner.setUrl(jOwner.getString("Url"));
						owner.setZipCode(jOwner.getString("ZipCode"));
						owner.setShowContactInfo(jOwner.getString("ShowContactInfo"));
						owner.setIsProfessional(jOwner.getBoolean("IsProfessional"));
						anuncio.setOwner(owner);
					}
					}catch(Exception e){}

				}

		} catch (Exception e) {
			e.printStackTrace();
		}

			// Marks the ad as a favourite when its public key matches an id in
			// Homepage.idsFavoritos; this runs after parsing even if parsing failed.
			for (String id : Homepage.idsFavoritos) {
				if(anuncio.getAdPubKey().equals(id)){
					anuncio.setFavorito(true);
				}
			}
			
		return;
	}


	/*
	 * Builds, sends the request and gets the response
	 * @return JSONObject of the response
	 */
	private JSONObject getDataFromWebService(String url)
	{
		// The user token from Homepage is the only posted parameter; the application and ad keys
		// travel in the URL.
		RestClient cliente=new RestClient(url);
		
		cliente.AddParam("UserToken", Homepage.userToken);
		
		
		String response="";
		JSONObject jObject = null;
	
		// A network failure sets showAlerta but does not stop; the response is still read and
		// parsed.
		try {cliente.Execute(RestClient.RequestMethod.POST);} catch (Exception e) {showAlerta=true;}
		
		// Concatenating onto "" turns a null response into the text "null", which is not a JSON
		// object, so the parse below fails and null is returned.
		response+=cliente.getResponse();
		
		try {jObject= (new JSONObject(response));} catch (Exception e) {showAlerta=true;}
		
		
		return jObject;
		
	}

}
