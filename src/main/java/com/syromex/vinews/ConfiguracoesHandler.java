/*
 * SAX handler that reads the saved configuration XML into static fields of Homepage and Favoritos.
 * Element text builds up in stringVal and is stored in endElement, which matches tag names
 * ignoring case. The location parts are held in private fields and combined into a Localizacao
 * only when config closes. The currency map is replaced when config opens, so currency tags must
 * appear inside config to survive.
 */
package com.syromex.vinews;

import com.syromex.vinews.Anuncios.Favoritos.Favoritos;
import com.syromex.vinews.Anuncios.Objects.Localizacao;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfiguracoesHandler extends DefaultHandler {

	/**
	 * Reset at every start and end tag, so it holds only the text since the last tag; a parent's
	 * text before a child tag is discarded.
	 */
	private StringBuffer stringVal;

	/**
	 * Empty defaults mean any missing location tag yields an empty string in the Localizacao.
	 */
	private String idLoc = "", nomeLoc = "", filhosLoc = "", idFatherLoc = "",idPais="";

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		stringVal = new StringBuffer();
		
		if (localName.equalsIgnoreCase("config")) {
			// A fresh map per config element drops any currency values from before it.
			Homepage.currency = new HashMap<String, String>();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (localName.equalsIgnoreCase("config")) {
			// Built at the closing tag because all location children have been read by then.
			Homepage.localizacao = new Localizacao(idLoc,nomeLoc,filhosLoc,idFatherLoc);
			Homepage.localizacao.setIdPais(idPais);
		} else if (localName.equalsIgnoreCase("ambiente")) {
			Homepage.ambiente = stringVal.toString();
		} else if (localName.equalsIgnoreCase("updateFavoritos")) {
			// Boolean.valueOf gives true only for "true" in any case; anything else, including
			// empty text, gives false.
			Homepage.updateFavoritos = Boolean.valueOf(stringVal.toString());
		} else if (localName.equalsIgnoreCase("idMoeda")) {
			Homepage.currency.put("IdCurrency", stringVal.toString());
		} else if (localName.equalsIgnoreCase("moedaSymbol")) {
			Homepage.currency.put("Symbol", stringVal.toString());
		} else if (localName.equalsIgnoreCase("moeda")) {
			Homepage.currency.put("Name", stringVal.toString());
		} else if (localName.equalsIgnoreCase("idLoc")) {
			idLoc = stringVal.toString();
		} else if (localName.equalsIgnoreCase("nomeLoc")) {
			nomeLoc = stringVal.toString();
		} else if (localName.equalsIgnoreCase("filhosLoc")) {
			filhosLoc= stringVal.toString();
		} else if (localName.equalsIgnoreCase("idFatherLoc")) {
			idFatherLoc= stringVal.toString();
		} else if (localName.equalsIgnoreCase("idPais")) {
			idPais= stringVal.toString();
		} else if (localName.equalsIgnoreCase("lastUpdate")) {
			Favoritos.lastUpdate= stringVal.toString();
		} else if (localName.equalsIgnoreCase("appVersion")) {
			Homepage.last_appVersion = stringVal.toString();
		} else if (localName.equalsIgnoreCase("deviceToken")) {
			Homepage.deviceToken = stringVal.toString();
		}  else if (localName.equalsIgnoreCase("registrationId")) {
			Homepage.registrationId = stringVal.toString();
		}
		
		stringVal = new StringBuffer();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// The parser may deliver one element's text in several chunks, so they are appended.
		stringVal.append(ch, start, length);
	}
}
