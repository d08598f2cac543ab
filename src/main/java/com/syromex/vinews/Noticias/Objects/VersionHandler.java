/*
 * A SAX handler that collects each element's character data and keeps the trimmed text of the last
 * closed version element. getVersion returns an empty string until such an element is read.
 */
package com.syromex.vinews.Noticias.Objects;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lê o version.xml dos feeds: &lt;version&gt;N&lt;/version&gt;
 */
public class VersionHandler extends DefaultHandler {

	private String version = "";
	private StringBuffer stringVal = new StringBuffer();

	public String getVersion() {
		return version;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		stringVal = new StringBuffer();
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equalsIgnoreCase("version")) {
			version = stringVal.toString().trim();
		}
		// Resetting on both start and end keeps text from nested or sibling elements out of the
		// next value. Characters may arrive in several chunks, so they are appended rather than
		// assigned.
		stringVal = new StringBuffer();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		stringVal.append(ch, start, length);
	}
}
