// Stand-in for the Google Maps v1 add-on's MapController (stubs/, not the real library): keeps the centre and the zoom level; no map is drawn.
package com.google.android.maps;

public class MapController {

	private GeoPoint center;
	private int zoom = 1;

	public void animateTo(GeoPoint point) {
		center = point;
	}

	public void setCenter(GeoPoint point) {
		center = point;
	}

	public int setZoom(int zoomLevel) {
		zoom = Math.max(1, Math.min(21, zoomLevel));
		return zoom;
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int span = Math.max(Math.abs(latSpanE6), Math.abs(lonSpanE6));
		int level = 21;
		while (level > 1 && (360000000L >> (level - 1)) < span)
			level--;
		zoom = level;
	}
}
