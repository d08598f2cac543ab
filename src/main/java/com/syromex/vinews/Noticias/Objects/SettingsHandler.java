package com.syromex.vinews.Noticias.Objects;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lê o settings.xml dos feeds para as tabelas modulos e seccoes:
 * &lt;settings&gt;
 *   &lt;module name="Highlight" type="news"&gt;
 *     &lt;section name="Nacional" url="http://.../nacional.xml"/&gt;
 *   &lt;/module&gt;
 * &lt;/settings&gt;
 * Os módulos são numerados a partir de 1, pela ordem do ficheiro.
 */
public class SettingsHandler extends DefaultHandler {

	private DataBaseHandler dataBaseHandler;

	// módulo actual
	private int id_modulo = 0;

	public void setDataBaseHandler(DataBaseHandler dataBaseHandler) {
		this.dataBaseHandler = dataBaseHandler;
	}

	@Override
	public void startDocument() throws SAXException {
		// nova versão: apaga módulos, secções e notícias anteriores
		dataBaseHandler.dropTables();
		id_modulo = 0;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (localName.equalsIgnoreCase("module")) {
			id_modulo++;
			dataBaseHandler.addModulo(id_modulo, valor(attributes, "name"), valor(attributes, "type"));
		} else if (localName.equalsIgnoreCase("section")) {
			dataBaseHandler.addSeccao(id_modulo, valor(attributes, "name"), valor(attributes, "url"));
		}
	}

	private String valor(Attributes attributes, String nome) {
		String valor = attributes.getValue(nome);
		return valor != null ? valor : "";
	}
}
