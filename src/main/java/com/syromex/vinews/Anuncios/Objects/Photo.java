/*
 * Value holder for one ad photo, filled by its constructor; only the image id and the main-photo
 * flag can be read back.
 */
package com.syromex.vinews.Anuncios.Objects;

public class Photo {

	private String imageId;
	private String size;
	private boolean isMain;
	private int order;
	
	public Photo(String imageId, String size, boolean isMain, int order) {
		this.imageId = imageId;
		this.size = size;
		this.isMain = isMain;
		this.order = order;
	}

	public String getImageId() {
		return imageId;
	}

	public boolean getIsMain() {
		return isMain;
	}
	
}
