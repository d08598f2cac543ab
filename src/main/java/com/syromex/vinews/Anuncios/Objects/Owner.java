/*
 * Holds an ad owner's contact and profile fields as strings, plus a professional flag. Each string
 * field starts empty, and its getter returns an empty string when the stored text is "null".
 * Anuncio shows "-" in the same case, so such owner fields render as blank instead.
 */
package com.syromex.vinews.Anuncios.Objects;

public class Owner {

	private String address = "";
	private String advName = "";
	private String city = "";
	private String fax = "";
	private String icon = "";
	private String mobile = "";
	private String phone = "";
	private String type = "";
	private String typeDesc = "";
	private String url = "";
	private String zipCode = "";
	private String showContactInfo = "";
	/**
	 * Starts false; unlike the strings it has no "null" mapping and is returned as stored.
	 */
	private Boolean isProfessional = false;
	
	public Owner() {}
	
	public String getAddress() {
		// For "null" the result is an empty string; for any other value, including a blank one, it
		// is the stored text.
		return address.equals("null") ? "" : address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAdvName() {
		return advName.equals("null") ? "" : advName;
	}

	public void setAdvName(String advName) {
		this.advName = advName;
	}

	public String getCity() {
		return city.equals("null") ? "" : city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getFax() {
		return fax.equals("null") ? "" : fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getIcon() {
		return icon.equals("null") ? "" : icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getMobile() {
		return mobile.equals("null") ? "" : mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPhone() {
		return phone.equals("null") ? "" : phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getType() {
		return type.equals("null") ? "" : type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTypeDesc() {
		return typeDesc.equals("null") ? "" : typeDesc;
	}

	public void setTypeDesc(String typeDesc) {
		this.typeDesc = typeDesc;
	}

	public String getUrl() {
		return url.equals("null") ? "" : url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getZipCode() {
		return zipCode.equals("null") ? "" : zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getShowContactInfo() {
		// Returned as text, not parsed into a boolean, so callers read its meaning themselves.
		return showContactInfo.equals("null") ? "" : showContactInfo;
	}

	public void setShowContactInfo(String showContactInfo) {
		this.showContactInfo = showContactInfo;
	}

	public Boolean getIsProfessional() {
		return isProfessional;
	}

	public void setIsProfessional(Boolean isProfessional) {
		this.isProfessional = isProfessional;
	}
}
