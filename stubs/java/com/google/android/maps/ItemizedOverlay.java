// Stand-in for the Google Maps v1 add-on's ItemizedOverlay (stubs/, not the real library): a list of markers; a tap on a point goes to the nearest item.
package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final List<Item> items = new ArrayList<Item>();

	/**
	 * The marker is ignored here; the Maps add-on draws it for items.
	 */
	public ItemizedOverlay(Drawable defaultMarker) {
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++)
			items.add(createItem(i));
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		int nearest = -1;
		long best = Long.MAX_VALUE;
		for (int i = 0; i < items.size(); i++) {
			long dLat = items.get(i).getPoint().getLatitudeE6() - p.getLatitudeE6();
			long dLon = items.get(i).getPoint().getLongitudeE6() - p.getLongitudeE6();
			if (dLat * dLat + dLon * dLon < best) {
				best = dLat * dLat + dLon * dLon;
				nearest = i;
			}
		}
		return nearest >= 0 && onTap(nearest);
	}

	protected static Drawable boundCenterBottom(Drawable balloon) {
		balloon.setBounds(-balloon.getIntrinsicWidth() / 2, -balloon.getIntrinsicHeight(), balloon.getIntrinsicWidth() / 2, 0);
		return balloon;
	}
}
