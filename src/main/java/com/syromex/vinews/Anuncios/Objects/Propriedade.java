/*
 * Holds one property of an item as strings: its label, its id, its value, a short-view flag, a
 * short-view order and a display-near text. It also keeps two display flags and a list of string
 * maps for multiple values. The constructor sets the first five and gives the rest defaults. The
 * values list only grows, through addValue.
 */
package com.syromex.vinews.Anuncios.Objects;

import java.util.ArrayList;
import java.util.HashMap;

public class Propriedade {

	private String Label;
	private String PropertyID;
	private String Value;
	private String shortView;
	private String shortViewOrder;
	private String displayNear;
	private Boolean showLabel;
	private Boolean show;
	private ArrayList<HashMap<String,String>> values;
	
	/**
	 * The caller supplies five fields. displayNear starts empty, both display flags start false,
	 * and the values list starts empty, so no getter returns null for those until a setter stores
	 * one.
	 */
	public Propriedade(String tLabel,String tPropertyID,String tValue,String tShortView, String tShortViewOrder) {
		Label=tLabel;
		PropertyID=tPropertyID;
		Value=tValue;
		shortView=tShortView;
		shortViewOrder=tShortViewOrder;
		displayNear="";
		showLabel=false;
		show=false;
		values=new ArrayList<HashMap<String,String>>();
	}

	public String getLabel() {
		return Label;
	}

	public void setLabel(String label) {
		Label = label;
	}

	public String getPropertyID() {
		return PropertyID;
	}

	public void setPropertyID(String propertyID) {
		PropertyID = propertyID;
	}

	public String getValue() {
		return Value;
	}

	public void setValue(String value) {
		Value = value;
	}
	
	/**
	 * The flag is kept as text and parsed on each call with Boolean.valueOf. Only "true", in any
	 * letter case, gives true: "TRUE" yields true, while "1", "yes" or null yield false.
	 */
	public Boolean getShortView() {
		return Boolean.valueOf(shortView);
	}

	public void setShortView(String shortView) {
		this.shortView = shortView;
	}

	public String getShortViewOrder() {
		return shortViewOrder;
	}



	public void setShortViewOrder(String shortViewOrder) {
		this.shortViewOrder = shortViewOrder;
	}



	public String getDisplayNear() {
		return displayNear;
	}



	public void setDisplayNear(String displayNear) {
		this.displayNear = displayNear;
	}

	public Boolean isToShowLabel() {
		return showLabel;
	}

	public void setShowLabel(Boolean showLabel) {
		this.showLabel = showLabel;
	}

	public Boolean isToShow() {
		return show;
	}

	public void setShow(Boolean show) {
		this.show = show;
	}

	/**
	 * The field's own list is returned, not a copy, so changes the caller makes show up in this
	 * object.
	 */
	public ArrayList<HashMap<String,String>> getValues() {
		return values;
	}

	/**
	 * Appends with no duplicate check, so the same map can be added more than once and the list
	 * keeps insertion order.
	 */
	public void addValue(HashMap<String, String> value) {
		this.values.add(value);
	}
	
}
