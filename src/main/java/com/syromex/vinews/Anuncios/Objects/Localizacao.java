/*
 * Holds one location node with its id, name, parent id and a text flag that says whether it has
 * children; the country id starts empty and is set separately.
 */
package com.syromex.vinews.Anuncios.Objects;

public class Localizacao {

	private String id;
	private String nome;
	private String filhos;
	private String idFather;
	private String idPais;
	
	public Localizacao(String id, String nome, String filhos, String idFather) {
		this.id = id;
		this.nome = nome;
		this.filhos = filhos;
		this.idFather = idFather;
		this.idPais = "";
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public Boolean hasFilhos() {
		// True only when filhos is "true" in any letter case; null or any other text gives false.
		return Boolean.parseBoolean(filhos);
	}

	public void setFilhos(String filhos) {
		this.filhos = filhos;
	}

	public String getIdFather() {
		return idFather;
	}

	public void setIdFather(String idFather) {
		this.idFather = idFather;
	}

	public String getIdPais() {
		return idPais;
	}

	public void setIdPais(String idPais) {
		this.idPais = idPais;
	}
}
