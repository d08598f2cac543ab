/*
 * SAX handler that builds the favourites list from an XML document. Each item element starts a new
 * Noticia, the url attributes of content and thumbnail set its links, and the text of each field
 * element is assigned when that element ends. The finished item is marked favourite and appended
 * to the list that getFavorites returns once parsing is done.
 */
package com.syromex.vinews.Noticias.Objects;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FavoritesHandler extends DefaultHandler{
	private ArrayList<Noticia> favorites = new ArrayList<Noticia>();
	private Noticia noticia;

	/**
	 * Reset at every start and end tag, so it holds only the text since the last tag; for example,
	 * <title>Foo</title> yields Foo.
	 */
	private StringBuffer stringVal;
	
	public FavoritesHandler(){
	}

	public ArrayList<Noticia> getFavorites(){
		return this.favorites;
	}

	/**
	 * Matches on localName, which SAX fills only when the parser is namespace-aware. content,
	 * thumbnail and the field elements must appear inside an item, since noticia is null until the
	 * first item starts.
	 */
	public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException {
		stringVal = new StringBuffer();
		if (localName.equalsIgnoreCase("item")) {
			noticia = new Noticia();
		}else if (localName.equalsIgnoreCase("content")){
			noticia.setContent_url(attributes.getValue("url"));
		}else if (localName.equalsIgnoreCase("thumbnail")){
			noticia.setThumbnail_url(attributes.getValue("url"));
		}else if (localName.equalsIgnoreCase("videourl")){
			HashMap<String,String>videourl = new HashMap<String, String>();
			videourl.put("url",attributes.getValue("url"));
			videourl.put("title",attributes.getValue("title"));
			videourl.put("thumbnail",attributes.getValue("thumbnail"));
			videourl.put("duration",attributes.getValue("duration"));
		}
	}

	/**
	 * A field that appears twice in one item ends up with the later value.
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equalsIgnoreCase("title")) {
			noticia.setTitle(stringVal.toString());
		}else if (localName.equalsIgnoreCase("link")) {
			noticia.setLink(stringVal.toString());
		}else if (localName.equalsIgnoreCase("pubDate")){
			noticia.setPubDate(stringVal.toString());
		}else if (localName.equalsIgnoreCase("id")) {
			noticia.setId(stringVal.toString());
		}else if (localName.equalsIgnoreCase("author")){
			noticia.setAuthor(stringVal.toString());
		}else if (localName.equalsIgnoreCase("strapline")){
			noticia.setStrapline(stringVal.toString());
		}else if (localName.equalsIgnoreCase("lead")){
			noticia.setLead(stringVal.toString());
		}else if (localName.equalsIgnoreCase("pretitle")){
			noticia.setPretitle(stringVal.toString());
		}else if (localName.equalsIgnoreCase("imagecredits")){
			noticia.setImagecredits(stringVal.toString());
		}else if (localName.equalsIgnoreCase("imagecaption")){
			noticia.setImagecaption(stringVal.toString());
		}else if (localName.equalsIgnoreCase("category")){
			noticia.setCategory(stringVal.toString());
		}else if (localName.equalsIgnoreCase("encoded")){
			noticia.setEncoded(stringVal.toString());
		}else if (localName.equalsIgnoreCase("item")) {
			noticia.setFavorito(true);
			favorites.add(noticia);
		}
		stringVal = new StringBuffer();
	}
	
	/**
	 * Text for one element can arrive in several calls, so each chunk is appended to the buffer.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		stringVal.append("");
		stringVal.append(ch, start, length);
	}
}
