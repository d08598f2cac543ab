/*
 * Groups the ads of one status under a label, with a result count, a selection flag and a page
 * number that falls back to 1 whenever its ad list is empty.
 */
package com.syromex.vinews.Anuncios.Objects;

import java.util.ArrayList;

public class Estado {

	private String label;
	private String idStatus;
	private int resultsFoud;
	private Boolean seleccionado;
	private ArrayList <Anuncio> anuncios;
	private int page;
	
	
	/**
	 * Starts with an empty ad list and page 1.
	 */
	public Estado(String label, String idStatus, int resultsFoud, Boolean seleccionado) {
		super();
		
		this.label = label;
		this.idStatus = idStatus;
		this.resultsFoud = resultsFoud;
		this.seleccionado = seleccionado;
		
		this.anuncios = new ArrayList<Anuncio>();
		this.page = 1;
	}

	public int getResultsFoud() {
		return resultsFoud;
	}

	public void setResultsFoud(int resultsFoud) {
		this.resultsFoud = resultsFoud;
	}

	public Boolean getSeleccionado() {
		return seleccionado;
	}

	public void setSeleccionado(Boolean seleccionado) {
		this.seleccionado = seleccionado;
	}

	public String getLabel() {
		return label;
	}

	public String getIdStatus() {
		return idStatus;
	}
	
	/**
	 * True only when the count is above zero and the status is selected.
	 */
	public Boolean isVisivel() {
		return (resultsFoud > 0 && seleccionado ? true : false);
	}
	
	public ArrayList <Anuncio> getAnuncios() {
		return anuncios;
	}

	public void setAnuncios(ArrayList <Anuncio> anuncios) {
		this.anuncios = anuncios;
	}
	
	public void addAnuncio(Anuncio anuncio) {
		this.anuncios.add(anuncio);
	}
	
	/**
	 * An empty ad list resets page to 1 and stores it; with page 3 and the list replaced by an
	 * empty one, this returns 1, and later calls keep 1 until setPage changes it.
	 */
	public int getPage() {
		if (this.anuncios.size() == 0)
			this.page = 1;
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}
}
