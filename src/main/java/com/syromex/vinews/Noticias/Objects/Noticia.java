/*
 * Holds one news item's text fields, its section id and two UI flags, favorite and selected. Every
 * String setter passes its value through texto, which is what keeps the text non-null. The
 * publication date is stored as text and formatted only when asked: getPubDate(Context) passes a
 * resource pattern to getDateFormated, which parses the text as milliseconds.
 */
package com.syromex.vinews.Noticias.Objects;

import android.content.Context;

import com.syromex.vinews.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Notícia: os campos das tabelas noticias e favoritos.
 * Os textos nunca são null (as colunas vazias da base de dados chegam como null).
 */
public class Noticia {

	private String id = "";
	/**
	 * Stays -1 until setId_seccao is called.
	 */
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
	// data de publicação em milissegundos (texto), como o NoticiasHandler a grava
	private String pubDate = "";

	/**
	 * Both flags start false and change only through their setters.
	 */
	private boolean favorito = false;
	private boolean selected = false;

	public Noticia() {
	}

	/**
	 * Maps null to an empty string and passes any other value through. Each String setter routes
	 * through here.
	 */
	private String texto(String valor) {
		return valor != null ? valor : "";
	}

	// getters

	public String getId() {
		return id;
	}

	public int getId_seccao() {
		return id_seccao;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getAuthor() {
		return author;
	}

	public String getStrapline() {
		return strapline;
	}

	public String getLead() {
		return lead;
	}

	public String getPretitle() {
		return pretitle;
	}

	public String getImagecredits() {
		return imagecredits;
	}

	public String getImagecaption() {
		return imagecaption;
	}

	public String getContent_url() {
		return content_url;
	}

	public String getThumbnail_url() {
		return thumbnail_url;
	}

	public String getVideo_url() {
		return video_url;
	}

	public String getVideo_title() {
		return video_title;
	}

	public String getVideo_thumbnail() {
		return video_thumbnail;
	}

	public String getCategory() {
		return category;
	}

	public String getEncoded() {
		return encoded;
	}

	/** Secção da notícia, como as listas a mostram (a categoria do feed) */
	public String getSection() {
		// Returns the same field as getCategory. There is no separate section value.
		return category;
	}

	public String getPubDate() {
		return pubDate;
	}

	/**
	 * Data de publicação para mostrar, no formato R.string.formato_data_min
	 */
	public String getPubDate(Context context) {
		// Delegates to getDateFormated, so a pubDate that is not a millisecond count comes back
		// unchanged.
		return getDateFormated(context.getString(R.string.formato_data_min));
	}

	/**
	 * Data de publicação no formato pedido; se a data não estiver em milissegundos devolve-a como está
	 */
	public String getDateFormated(String formato) {
		// pubDate "1000" becomes the instant one second after the Unix epoch, formatted in the
		// default time zone and locale. A non-numeric pubDate such as "abc", or an invalid
		// pattern, throws and falls to the catch.
		try {
			return new SimpleDateFormat(formato).format(new Date(Long.parseLong(pubDate)));
		} catch (Exception e) {
			// Returns the stored text as is, which is empty when no date was set.
			return pubDate;
		}
	}

	public boolean isFavorito() {
		return favorito;
	}

	public boolean isSelected() {
		return selected;
	}

	// setters

	public void setId(String id) {
		// A null id is stored as an empty string, as with every text setter here.
		this.id = texto(id);
	}

	public void setId_seccao(int id_seccao) {
		this.id_seccao = id_seccao;
	}

	public void setTitle(String title) {
		this.title = texto(title);
	}

	public void setLink(String link) {
		this.link = texto(link);
	}

	public void setAuthor(String author) {
		this.author = texto(author);
	}

	public void setStrapline(String strapline) {
		this.strapline = texto(strapline);
	}

	public void setLead(String lead) {
		this.lead = texto(lead);
	}

	public void setPretitle(String pretitle) {
		this.pretitle = texto(pretitle);
	}

	public void setImagecredits(String imagecredits) {
		this.imagecredits = texto(imagecredits);
	}

	public void setImagecaption(String imagecaption) {
		this.imagecaption = texto(imagecaption);
	}

	public void setContent_url(String content_url) {
		this.content_url = texto(content_url);
	}

	public void setThumbnail_url(String thumbnail_url) {
		this.thumbnail_url = texto(thumbnail_url);
	}

	public void setVideo_url(String video_url) {
		this.video_url = texto(video_url);
	}

	public void setVideo_title(String video_title) {
		this.video_title = texto(video_title);
	}

	public void setVideo_thumbnail(String video_thumbnail) {
		this.video_thumbnail = texto(video_thumbnail);
	}

	public void setCategory(String category) {
		this.category = texto(category);
	}

	public void setEncoded(String encoded) {
		this.encoded = texto(encoded);
	}

	public void setPubDate(String pubDate) {
		this.pubDate = texto(pubDate);
	}

	public void setFavorito(boolean favorito) {
		this.favorito = favorito;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
