/*
 * Turns a SAX parse of a news feed into database rows for one section. Text between tags collects
 * in stringVal, and endElement copies it into the matching field. When an item closes, all fields
 * go to dataBaseHandler.addNoticia and are then cleared. When the channel closes, the section is
 * marked updated and its id is posted to Highlights.handlerNoticias. setDataBaseHandler and
 * setId_seccao must both be called before parsing starts.
 */
package com.syromex.vinews.Noticias.Objects;

import android.os.Message;

import com.syromex.vinews.Noticias.Highlights.Highlights;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NoticiasHandler extends DefaultHandler {

	//estado do xml
	private int STATE = -1;

	private DataBaseHandler dataBaseHandler;

	private String id_noticia = "";
	private int id_seccao = -1;
	private String title = "";
	private String link = "";
	private String author = "";
	private String strapline = "";
	private String lead = "";
	private String pretitle = "";
	private String imagecredits = "";
	private String imagecaption = "";
	private String content_url = "";
	private String thumbnail_url = "";
	private String video_url = "";
	private String video_title = "";
	private String video_thumbnail = "";

	private String category = "";
	private String encoded = "";
	private String pubdate = "";

	private StringBuffer stringVal;

	public void setId_seccao(int id_seccao) {
		this.id_seccao = id_seccao;
	}

	public void setDataBaseHandler(DataBaseHandler dataBaseHandler) {
		this.dataBaseHandler = dataBaseHandler;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// A fresh buffer on every opening tag means text that comes before a nested element is
		// dropped, and only the innermost run of text reaches endElement.
		stringVal = new StringBuffer();
		if (localName.equalsIgnoreCase("channel"))
			STATE = 0;
		else if (localName.equalsIgnoreCase("item"))
			STATE = 1;
		else if (localName.equalsIgnoreCase("content"))
			content_url = attributes.getValue("url");
		else if (localName.equalsIgnoreCase("thumbnail"))
			thumbnail_url = attributes.getValue("url");
		else if (localName.equalsIgnoreCase("videourl")) {
			// Under SAX, getValue returns null for an absent attribute, so these fields can hold
			// null rather than "" when the tag lacks that attribute.
			video_url = attributes.getValue("url");
			video_title = attributes.getValue("title");
			video_thumbnail = attributes.getValue("thumbnail");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// item fields
		if (localName.equalsIgnoreCase("title")) {
			// STATE only becomes 1 at the first item tag, so the channel's own title, link and
			// pubDate, which come before any item, are ignored; the media fields below have no
			// such check.
			if (STATE == 1)
				title = stringVal.toString();
		} else if (localName.equalsIgnoreCase("link")) {
			if (STATE == 1)
				link = stringVal.toString();
		} else if (localName.equalsIgnoreCase("pubDate")) {
			if (STATE == 1)
				pubdate = String.valueOf(getTimeInMillis(stringVal.toString()));

			// item fields media
		} else if (localName.equalsIgnoreCase("id"))
			id_noticia = stringVal.toString();
		else if (localName.equalsIgnoreCase("author"))
			author = stringVal.toString();
		else if (localName.equalsIgnoreCase("strapline"))
			strapline = stringVal.toString();
		else if (localName.equalsIgnoreCase("lead"))
			lead = stringVal.toString();
		else if (localName.equalsIgnoreCase("pretitle"))
			pretitle = stringVal.toString();
		else if (localName.equalsIgnoreCase("imagecredits"))
			imagecredits = stringVal.toString();
		else if (localName.equalsIgnoreCase("imagecaption"))
			imagecaption = stringVal.toString();

		// item field category
		else if (localName.equalsIgnoreCase("category"))
			category = stringVal.toString();

		// item field encoded
		else if (localName.equalsIgnoreCase("encoded"))
			encoded = stringVal.toString();

		else if (localName.equalsIgnoreCase("item")) {
			// Each item is stored with the section id given to setId_seccao, and id_seccao is not
			// cleared here, so every item in one parse shares it.
			dataBaseHandler.addNoticia(id_noticia, id_seccao, title, link,
					author, strapline, lead, pretitle, imagecredits,
					imagecaption, content_url, thumbnail_url, video_url,
					video_title, video_thumbnail, category, encoded, pubdate);
			// Clearing after each item keeps a tag missing from the next item from inheriting this
			// item's value.
			id_noticia = title = link = author = strapline = lead = pretitle = "";
			imagecredits = imagecaption = content_url = thumbnail_url = "";
			video_url = video_title = video_thumbnail = "";
			category = encoded = pubdate = "";
		} else if (localName.equalsIgnoreCase("channel")) {
			// actualiza a secção e notifica os destaques
			dataBaseHandler.updateSeccao(id_seccao);
			
			Message msg = new Message();
			msg.arg1 = id_seccao;
			Highlights.handlerNoticias.sendMessage(msg);
		} else if (localName.equalsIgnoreCase("rss")) {
		}
		// Reset here too, so text after a closing tag does not leak into the next field.
		stringVal = new StringBuffer();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		stringVal.append(ch, start, length);
	}

	private long getTimeInMillis(String pubDate) {
		long aux_i = -1;
		try {
		String[] aux = pubDate.split(" ");
		String[] aux1 = aux[0].split("-");
		String[] aux2 = aux[1].split(":");
		// Expects day-month-year, a space, then hour:minute. aux1[2] is the year and aux1[0] the
		// day, and aux1[1] minus one gives Calendar's zero-based month, so month 12 becomes 11.
		// Seconds are ignored, and the local time zone applies.
		GregorianCalendar calendar = new GregorianCalendar(Integer
				.parseInt(aux1[2]), Integer.parseInt(aux1[1]) - 1, Integer
				.parseInt(aux1[0]), Integer.parseInt(aux2[0]), Integer
				.parseInt(aux2[1]));
		
			aux_i = calendar.getTimeInMillis();
		} catch (Exception e) {
			// A malformed string, such as one with no space or a non-numeric part, falls back to
			// the current time instead of failing the parse.
			aux_i = Calendar.getInstance().getTimeInMillis();
		}
		return aux_i;
	}
}
