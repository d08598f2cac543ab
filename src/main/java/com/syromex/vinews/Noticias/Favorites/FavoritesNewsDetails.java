/*
 * A detail screen for a saved news item that builds on the parent detail screen. It reads a
 * show_favorites flag from the bundle stored under the launching intent's EXTRA_INTENT extra and
 * hides the favourite button unless that flag is true. It also hides the section field and sets
 * the headline to 22 dip before calling initScreen.
 */
package com.syromex.vinews.Noticias.Favorites;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.syromex.vinews.Noticias.Highlights.NewsDetails;
import com.syromex.vinews.R;

public class FavoritesNewsDetails extends NewsDetails {
	@Override
	protected void initActivity() {
		// Stays false when the intent, its bundle or the key is absent, because getBoolean
		// defaults to false, so the favourite button is hidden by default.
		Boolean show_favorites = false;
		Intent startingIntent = this.getIntent();
		if (startingIntent != null) {
			Bundle bundle = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
			if (bundle != null) {
				show_favorites = bundle.getBoolean("show_favorites");
			}
		}
		
		if (!show_favorites)
			findViewById(R.id.noticia_bt_favorite).setVisibility(View.GONE);
		
		findViewById(R.id.noticia_field_section).setVisibility(View.GONE);
		((TextView) findViewById(R.id.noticia_field_current_news)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
		initScreen();
	}
}
