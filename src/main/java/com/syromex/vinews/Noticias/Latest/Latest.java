/*
 * Sets up the inherited news-list screen for the latest-news section and builds its empty-results
 * panel. initSection sets the section keys and the tag text, installs handlers that other code can
 * post messages to, creates the photo and mosaic adapters with the same tag, and then calls
 * initEcra(0). Those handlers toggle the update indicator, refresh the photo view or open a story.
 * showNoResults tracks a page view and swaps the list for a panel whose image and two texts come
 * from a stored file or config values, with string resources as the fallback.
 */
package com.syromex.vinews.Noticias.Latest;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syromex.vinews.Noticias.Highlights.Highlights;
import com.syromex.vinews.Noticias.Objects.Adapter_Photo_Noticias;
import com.syromex.vinews.Noticias.Objects.ExpandableListAdapter_Mosaic;
import com.syromex.vinews.R;

import java.io.File;

public class Latest extends Highlights {
	
	/**
	 * Until initSection replaces it, this is a plain Handler whose handleMessage does nothing.
	 * Because it is static, it can be reached without a reference to this activity, and each call
	 * to initSection overwrites it.
	 */
	public static Handler handlerPhotosViewLast = new Handler();
	@Override
	protected void onResume()
	{
		 super.onResume();
		 // Marks this section's entry in the level menu on every resume, not only on first
		 // creation.
		 setLevelMenuSelected(N_ULTIMAS);
	}
	
	public static Handler handlerMosaicViewLast = new Handler();
	
	@Override
	protected void initSection()
	{
		analytics_screen = "/" + str_latest;
		
		// The tag is passed to both adapters through setModulo further down, so it has to be
		// assigned before they are created.
		tag = "Last";
		key_highlight_first_news		= "HFNLSection";
		key_show_strapline = "SStraplineNewsListLatest";
		
		((TextView)findViewById(R.id.highlights_text_tag)).setText(str_latest);
		((ImageView)findViewById(R.id.highlights_no_results_image)).setImageResource(R.drawable.ic_no_latest);
		
		// msg.what is passed straight to setVisibility, so senders must put View.VISIBLE,
		// View.INVISIBLE or View.GONE in it.
		handlerLast = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				findViewById(R.id.highlights_layout_checking_updates).setVisibility(msg.what);
			}
		 };
		
		// Shows the indicator right away when an update check is already running as the section
		// starts.
		if(checkingUpdates)
			findViewById(R.id.highlights_layout_checking_updates).setVisibility(View.VISIBLE);
			
		
		// arg1 is forwarded unchanged to updatePhotoView.
		handlerPhotosViewLast = new Handler() {
			@Override 
			public void handleMessage(Message msg) {
				updatePhotoView(msg.arg1);
			}
		};
		 
	
		adapter_photos = new Adapter_Photo_Noticias(this);
		adapter_photos.setModulo(tag);
		
		// arg1 and arg2 are forwarded to goNoticia in that order.
		handlerMosaicViewLast = new Handler() {
			@Override 
			public void handleMessage(Message msg) {
				goNoticia(msg.arg1, msg.arg2);
			}
		};
		
		adapter_mosaics = new ExpandableListAdapter_Mosaic(this);
		adapter_mosaics.setModulo(tag);
			
		// Runs last, after the tag, the handlers and both adapters are in place.
		initEcra(0);
		
	}	

	@Override
	protected void showNoResults()
	{
		// Builds the tracked path from the language and news prefixes plus analytics_screen, which
		// initSection set to "/" + str_latest.
		analytics 		= getString(R.string.analytics_language) + getString(R.string.analytics_news) + analytics_screen;
		trackPageView();
		
		configNoResults();
		
		// The custom image is used only when the file exists and is not empty. A decode exception
		// is swallowed, and the ic_no_latest drawable set in initSection stays.
		String pathImage = getFilesDir() + "/imgs/NLAImage.png"; 
		if((new File(pathImage)).exists() && (new File(pathImage)).length() > 0) {		
			try
			{
				((ImageView)findViewById(R.id.highlights_no_results_image)).setImageBitmap(BitmapFactory.decodeFile(pathImage));
			}
			catch(Exception e)
			{
			}
		}
		
		// An empty config value falls back to the string resource. The same pattern repeats for
		// the second line.
		String line1 = getConfigValue("NLText");
		if(line1.length() == 0)
			line1 = getString(R.string.no_latest);
		((TextView)findViewById(R.id.highlights_no_results_field1)).setText(line1);
		
		String line2 = getConfigValue("NLSText");
		if(line2.length() == 0)
			line2 = getString(R.string.latest_empty);
		((TextView)findViewById(R.id.highlights_no_results_field2)).setText(line2);
		
		findViewById(R.id.highlights_layout_no_results).setVisibility(View.VISIBLE);
		
		// The results area is hidden with INVISIBLE, so it keeps its layout space, while the two
		// buttons are removed with GONE.
		findViewById(R.id.highlights_layout_results).setVisibility(View.INVISIBLE);
		findViewById(R.id.highlights_bt_vista).setVisibility(View.GONE);
		findViewById(R.id.highlights_bt_frontpage).setVisibility(View.GONE);		
	}
}
