/*
 * Holds one ad form field: its id, name, type, required flag, length and decimal places, the ids
 * of the fields it depends on, its possible values and the subset currently chosen. The lists are
 * created empty in the constructor and handed out by reference, so a caller that changes a
 * returned list changes the field itself.
 */
package com.syromex.vinews.Anuncios.Objects;

import java.util.ArrayList;

public class Field {
	private String idField;
	private String name;
	private String type;
	private boolean required;
	private String imageUrl;
	private int length;
	private int decimalPlaces;
	private ArrayList<String> fathers;
	private ArrayList<Value> values;
	private ArrayList<Value> selectedValues;
	private boolean edit;
	private Boolean utilizado;
	
	public Field() {
		this.idField = "";
		this.name = "";
		this.type = "";
		this.required = false;
		this.imageUrl = "";
		this.length = 0;
		this.decimalPlaces = 0;
		this.fathers = new ArrayList<String>();
		this.values = new ArrayList<Value>();
		this.selectedValues = new ArrayList<Value>();	// valores seleccionados (as mesmas instâncias de values)
		this.edit = false;
		this.utilizado = false;
	}

	public String getIdField() {
		return idField;
	}

	public void setIdField(String idField) {
		this.idField = idField;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getDecimalPlaces() {
		return decimalPlaces;
	}

	public void setDecimalPlaces(int decimalPlaces) {
		this.decimalPlaces = decimalPlaces;
	}

	public ArrayList<String> getFathers() {
		return fathers;
	}

	/**
	 * Duplicates are kept; each call appends one more id.
	 */
	public void addFather(String idFather) {
		fathers.add(idFather);
	}

	public ArrayList<Value> getValues() {
		return values;
	}

	/**
	 * Stores the caller's list itself, so a later clearValues also empties that same list.
	 */
	public void setValues(ArrayList<Value> values) {
		this.values = values;
	}
	
	public void clearValues() {
		this.values.clear();
	}

	public ArrayList<Value> getSelectedValues() {
		return selectedValues;
	}

	/**
	 * Stores the caller's list itself, so addSelectedValue, removeSelectedValue and
	 * clearSelectedValues then act on that list.
	 */
	public void setSelectedValues(ArrayList<Value> selectedValues) {
		this.selectedValues = selectedValues;
	}
	
	public void addSelectedValue(Value value) {
		selectedValues.add(value);
	}
	
	/**
	 * ArrayList.remove(Object) drops only the first element that is equal by equals, so a value
	 * added twice needs two calls.
	 */
	public void removeSelectedValue(Value value) {
		selectedValues.remove(value);
	}
	
	public void clearSelectedValues() {
		this.selectedValues.clear();
	}

	public boolean getEdit() {
		return edit;
	}

	public void setEdit(boolean edit) {
		this.edit = edit;
	}
	
	/**
	 * Each call flips utilizado, starting from false, so two calls return it to where it was.
	 */
	public void setUtilizado() {
		this.utilizado = !utilizado;
	}
}
