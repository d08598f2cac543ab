/*
 * Holds one selectable option: its value, the value it hangs under as father, its shown label, and
 * a selection flag. The flag starts false and is changed only through setSelected.
 */
package com.syromex.vinews.Anuncios.Objects;

public class Value {

	private String value;
	private String father;
	private String label;
	private Boolean selected;
	
	public Value(String value,String father,String label) {
		this.value=value;
		this.father=father;
		this.label=label;
		this.selected=false;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getFather() {
		return father;
	}

	public void setFather(String father) {
		this.father = father;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Boolean isSelected() {
		return selected;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}
	
	
	
}
