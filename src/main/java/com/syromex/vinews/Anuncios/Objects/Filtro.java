/*
 * Describes one filter by its type, label, dependency and options, along with the ids the user has
 * selected. Whether the filter counts as in use depends first on the selected ids and then on a
 * separate flag. Grouped options are kept as a list of group names and a list of option lists, and
 * each is filled and cleared through its own methods.
 */
package com.syromex.vinews.Anuncios.Objects;

import java.util.ArrayList;

@SuppressWarnings("rawtypes")
public class Filtro {
	private String defaultValue;
	private String filterType;
	private String label;
	private String dependsOn;
	private String adField;
	private String id;
	private String suggestions;
	/**
	 * Options as passed to the constructor; the value may be null there, and addValues and
	 * clearValues need it to be non-null.
	 */
	private ArrayList <Value> values;
	/**
	 * Ids of chosen options, as opposed to the option objects in values; duplicates are possible
	 * because addSelectedValue appends without checking.
	 */
	private ArrayList <String> selectedValues;
	/**
	 * Consulted by isUtilizado only when no value is selected.
	 */
	private Boolean utilizado;
	private String imageUrl;
	private ArrayList<ArrayList<Value>> children = new ArrayList<ArrayList<Value>>();
	private ArrayList<String> groups = new ArrayList<String>();
	
	/**
	 * Selection, children and groups start empty and utilizado starts false; values is stored as
	 * given.
	 */
	public Filtro(String defaultValue, String filterType, String label, String dependsOn, 
			String adField, String id, String suggestions, ArrayList <Value> values, String imageUrl) {
		
		this.defaultValue = defaultValue;
		this.filterType = filterType;
		this.label = label;
		this.dependsOn = dependsOn;
		this.adField = adField;
		this.id = id;
		this.suggestions = suggestions;	
		this.values = values;
		this.imageUrl = imageUrl;
		
		this.selectedValues = new ArrayList<String>();		// ids dos valores seleccionados
		this.children = new ArrayList<ArrayList<Value>>();	
		this.groups = new ArrayList<String>();	
		
		this.utilizado = false;
	}
	
	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDependsOn() {
		return dependsOn;
	}

	public void setDependsOn(String dependsOn) {
		this.dependsOn = dependsOn;
	}

	public String getAdField() {
		return adField;
	}

	public void setAdField(String adField) {
		this.adField = adField;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSuggestions() {
		return suggestions;
	}

	public void setSuggestions(String suggestions) {
		this.suggestions = suggestions;
	}

	public ArrayList <Value> getValues() {
		return values;
	}

	public void setValues(ArrayList <Value> values) {
		this.values = values;
	}
	
	public void addValues(ArrayList <Value> values) {
		this.values.addAll(values);
	}
	
	public void clearValues() {
		this.values.clear();
	}

	public ArrayList<String> getSelectedValues() {
		return selectedValues;
	}

	public void setSelectedValues(ArrayList<String> selectedValues) {
		this.selectedValues = selectedValues;
	}
	
	public void addSelectedValue(String idValue) {
		selectedValues.add(idValue);
	}
	
	public void removeSelectedValue(String idValue) {
		// Removes only the first equal id, so an id added twice stays selected after one removal.
		selectedValues.remove(idValue);
	}
	
	public void clearSelectedValue() {
		this.selectedValues.clear();
	}

	public Boolean isUtilizado() {
		// Any selected id makes this true whatever the flag says; with none selected, the flag
		// decides.
		return (selectedValues.size() > 0 ? true : this.utilizado);
	}
	
	public void setUtilizado() {
		// Toggles the flag: false becomes true, and a second call makes it false again.
		this.utilizado = !utilizado;
	}
	
	public void setUtilizado(Boolean utilizado) {
		this.utilizado = utilizado;
	}
	
	public ArrayList<ArrayList<Value>> getChildren() {
		return children;
	}
	
	public void addChildren(ArrayList<Value> filhos) {
		this.children.add(filhos);
	}
	
	public void setChildren(ArrayList<ArrayList<Value>> children) {
		this.children = children;
	}
	
	public void clearChildren() {
		this.children.clear();
	}
	
	public ArrayList<String> getGroups() {
		return groups;
	}
	
	public void addGroup(String grupo) {
		groups.add(grupo);
	}
	
	public void clearGroups() {
		this.groups.clear();
	}
	
	public void setGroups(ArrayList<String> groups) {
		this.groups = groups;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
