/*
 * Holds one ad as plain fields filled through setters, together with its photos, properties, image
 * ids and an Owner. Most string getters turn the literal text "null" into "-", so screens can show
 * a field without further checks, while a few return the stored value as is. The two date setters
 * store a date reformatted by Utils.getData instead of the raw input. getArrayAdRegions turns the
 * stored JSON region array into a list of string maps.
 */
package com.syromex.vinews.Anuncios.Objects;

import com.syromex.vinews.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class Anuncio {
	
	/**
	 * String fields start as empty strings, so the getters can call equals on them before any
	 * setter has run.
	 */
	private String adPubKey = "";
	private String adUrl = "";
	private String templateTitle = "";
	private String templateLine1 = "";
	private String templateLine2 = "";
	private String templateLine3 = "";
	private String templateLine4 = "";
	private String adAge = "";
	/**
	 * Null until setAdRegions is called; getArrayAdRegions treats null as no regions.
	 */
	private JSONArray adRegions;
	private String adUserRef = "";
	
	private String category = "";
	private String categoryName= "";
	private String comments= "";
	private String curClipName= "";
	private String currency= "";
	private String description= "";
	private String displayCurrency= "";
	private String displayPrice= "";
	private String language= "";
	private String modificationDateTime= "";
	private String originalPrice= "";
	private String photosUrlTemplate= "";
	private String price= "";
	private String shortTitle= "";
	private String subCategory= "";
	private String subCategoryName= "";
	private String title= "";
	/**
	 * A Boolean object left null until set, so getIsTrade can return null.
	 */
	private Boolean isTrade;
	
	private String idStatus = "";
	private String status = "";
	private String expirationDate = "";
	/**
	 * Stays 0 until set; it is not derived from expirationDate here.
	 */
	private int daysToExpire = 0;
	
	private ArrayList<String> imgs = new ArrayList<String>();
	
	private ArrayList <Propriedade> properties;
	private ArrayList <Photo> photos;
	
	private Owner owner;
	
	private String imageThumbId = "";
	
	/**
	 * Boxed Boolean; the constructor also sets it to false, so isFavorito returns false, not null,
	 * for a new ad.
	 */
	private Boolean favorito = false;
	/**
	 * The ad's JSON object, stored by reference as given.
	 */
	private JSONObject jAd;
	private boolean selected = false;
	
	/**
	 * Creates empty photo, property and image lists and an empty Owner, so the add methods and
	 * getOwner work before any setter runs.
	 */
	public Anuncio(){
		this.favorito = false;
		photos = new ArrayList <Photo>();
		properties = new ArrayList <Propriedade>();
		imgs = new ArrayList <String>();
		owner = new Owner();
	}

	public Boolean getIsTrade() {
		return isTrade;
	}

	public void setIsTrade(Boolean isTrade) {
		this.isTrade = isTrade;
	}


	public void setDaysToExpire(int daysToExpire) {
		this.daysToExpire = daysToExpire;
	}
	
	public int getDaysToExpire() {
		return this.daysToExpire;
	}


	public String getIdStatus() {
		return idStatus;
	}


	public void setIdStatus(String idStatus) {
		this.idStatus = idStatus;
	}


	public String getStatus() {
		return status;
	}


	public void setStatus(String status) {
		this.status = status;
	}

	public String getExpirationDate() {
		return expirationDate;
	}
	
	/**
	 * Stores the result of Utils.getData for the input and MainActivity.formato_data, not the raw
	 * string; getExpirationDate returns that stored value without the "null" mapping.
	 */
	public void setExpirationDate(String date) {
		expirationDate = Utils.getData(date, MainActivity.formato_data);
	}
	
	/**
	 * Returns the live list, so changes a caller makes to it change this ad.
	 */
	public ArrayList<String> getImgs() {
		return imgs;
	}

	/**
	 * Replaces the list reference; addImg then appends to the list passed here.
	 */
	public void setImgs(ArrayList<String> imgs) {
		this.imgs = imgs;
	}
	
	public void addImg(String img) {
		this.imgs.add(img);
	}

	public Owner getOwner() {
		return owner;
	}

	public void setOwner(Owner owner) {
		this.owner = owner;
	}

	public String getAdPubKey() {
		// Every getter written this way returns "-" when the stored text is exactly "null" and
		// otherwise returns the stored text, so an empty string comes back unchanged.
		return adPubKey.equals("null") ? "-" : adPubKey;
	}

	public void setAdPubKey(String adPubKey) {
		this.adPubKey = adPubKey;
	}

	public String getAdUrl() {
		return adUrl.equals("null") ? "-" : adUrl;
	}

	public void setAdUrl(String adUrl) {
		this.adUrl = adUrl;
	}

	public String getTemplateTitle() {
		return templateTitle.equals("null") ? "-" : templateTitle;
	}

	public void setTemplateTitle(String templateTitle) {
		this.templateTitle = templateTitle;
	}

	public String getTemplateLine1() {
		return templateLine1.equals("null") ? "-" : templateLine1;
	}

	public void setTemplateLine1(String templateLine1) {
		this.templateLine1 = templateLine1;
	}

	public String getTemplateLine2() {
		return templateLine2.equals("null") ? "-" : templateLine2;
	}

	public void setTemplateLine2(String templateLine2) {
		this.templateLine2 = templateLine2;
	}

	public String getTemplateLine3() {
		return templateLine3.equals("null") ? "-" : templateLine3;
	}

	public void setTemplateLine3(String templateLine3) {
		this.templateLine3 = templateLine3;
	}

	public String getTemplateLine4() {
		return templateLine4.equals("null") ? "-" : templateLine4;
	}

	public void setTemplateLine4(String templateLine4) {
		this.templateLine4 = templateLine4;
	}

	public String getAdAge() {
		return adAge.equals("null") ? "-" : adAge;
	}

	public void setAdAge(String adAge) {
		this.adAge = adAge;
	}

	/**
	 * Returns the raw array, which may be null.
	 */
	public JSONArray getAdRegions() {
		return adRegions;
	}

	public void setAdRegions(JSONArray adRegions) {
		this.adRegions = adRegions;
	}

	public String getAdUserRef() {
		return adUserRef.equals("null") ? "-" : adUserRef;
	}

	public void setAdUserRef(String adUserRef) {
		this.adUserRef = adUserRef;
	}

	public String getCategory() {
		return category.equals("null") ? "-" : category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategoryName() {
		return categoryName.equals("null") ? "-" : categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getComments() {
		return comments.equals("null") ? "-" : comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getCurClipName() {
		return curClipName.equals("null") ? "-" : curClipName;
	}

	public void setCurClipName(String curClipName) {
		this.curClipName = curClipName;
	}

	public String getCurrency() {
		return currency.equals("null") ? "-" : currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getDescription() {
		// Besides the "null" mapping, each exact "<br>" becomes a newline, so "a<br>b" gives "a",
		// a newline, then "b"; other spellings such as "<BR>" stay as they are.
		return description.equals("null") ? "-" : description.replace("<br>", "\n");
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDisplayCurrency() {
		return displayCurrency.equals("null") ? "-" : displayCurrency;
	}

	public void setDisplayCurrency(String displayCurrency) {
		this.displayCurrency = displayCurrency;
	}

	public String getDisplayPrice() {
		return displayPrice.equals("null") ? "-" : displayPrice;
	}

	public void setDisplayPrice(String displayPrice) {
		this.displayPrice = displayPrice;
	}

	public String getLanguage() {
		return language.equals("null") ? "-" : language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getModificationDateTime() {
		return modificationDateTime.equals("null") ? "-" : modificationDateTime;
	}

	public void setModificationDateTime(String modificationDateTime) {
		// Stored after reformatting by Utils.getData with the date-and-time pattern, so the
		// getter's "null" check applies to that result, not to the input.
		this.modificationDateTime = Utils.getData(modificationDateTime, MainActivity.formato_data_hora);
	}

	public String getOriginalPrice() {
		return originalPrice.equals("null") ? "-" : originalPrice;
	}

	public void setOriginalPrice(String originalPrice) {
		this.originalPrice = originalPrice;
	}

	public ArrayList<Photo>getPhotos() {
		return photos;
	}
	
	/**
	 * Returned without the "null" mapping used by most other getters.
	 */
	public String getPhotosUrlTemplate() {
		return photosUrlTemplate;
	}

	public void setPhotosUrlTemplate(String photosUrlTemplate) {
		this.photosUrlTemplate = photosUrlTemplate;
	}

	public void setPhotos(ArrayList<Photo> photos) {
		this.photos = photos;
	}
	
	public void addPhoto(Photo photo) {
		this.photos.add(photo);
	}

	public String getPrice() {
		return price.equals("null") ? "-" : price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public ArrayList<Propriedade> getProperties() {
		return properties;
	}

	public void setProperties(ArrayList<Propriedade> properties) {
		this.properties = properties;
	}
	
	public void addPropriedade(Propriedade propriedade) {
		this.properties.add(propriedade);
	}
	
	public String getShortTitle() {
		return shortTitle.equals("null") ? "-" : shortTitle;
	}

	public void setShortTitle(String shortTitle) {
		this.shortTitle = shortTitle;
	}

	public String getSubCategory() {
		return subCategory.equals("null") ? "-" : subCategory;
	}

	public void setSubCategory(String subCategory) {
		this.subCategory = subCategory;
	}

	public String getSubCategoryName() {
		return subCategoryName.equals("null") ? "-" : subCategoryName;
	}

	public void setSubCategoryName(String subCategoryName) {
		this.subCategoryName = subCategoryName;
	}

	public String getTitle() {
		return title.equals("null") ? "-" : title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImageThumbId() {
		return imageThumbId.equals("null") ? "-" : imageThumbId;
	}

	public void setImageThumbId(String imageThumbUrl) {
		this.imageThumbId = imageThumbUrl;
	}

	public Boolean isFavorito() {
		return favorito;
	}

	public void setFavorito(Boolean favorito) {
		this.favorito = favorito;
	}

	public JSONObject getjAd() {
		return jAd;
	}
	
	public void setjAd(JSONObject jAd) {
		this.jAd = jAd;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Builds one map per element of adRegions, holding the keys IdRegion, Name and Level read as
	 * strings from each JSON object; a null or empty array gives an empty list.
	 */
	public ArrayList<HashMap<String, String>> getArrayAdRegions() {
		
		//converter as regiões do anúncio numa lista de mapas

		ArrayList<HashMap<String, String>> regions = new ArrayList<HashMap<String, String>>();
		
		// The catch wraps the whole loop, so the first element that fails to read ends the
		// conversion and the regions read before it are returned; with three regions where the
		// second lacks "Level", the result holds only the first.
		try {		
			if(adRegions != null && adRegions.length() > 0) {
				
				for(int i=0; i<adRegions.length();i++) {
					Map<String,String> region = new HashMap<String,String>();
					region.put("IdRegion", adRegions.getJSONObject(i).getString("IdRegion"));
					region.put("Name", adRegions.getJSONObject(i).getString("Name"));
					region.put("Level", adRegions.getJSONObject(i).getString("Level"));
					
					// The cast holds because every map here is created as a HashMap.
					regions.add((HashMap<String, String>) region);
				}
			}
		} catch (Exception e){}
		
		return regions;
	}
}
