/*
 * A full-screen viewer for an image file with pinch, pan and tap gestures, built on TouchActivity.
 * It reads the file path, section label and analytics path from the launching intent's bundle and
 * decodes the file into the image view. Each layout change (focus, rotation, bar toggle)
 * recomputes how much height the image may use and refits it through resetImage. Gestures go to a
 * GestureDetector first, and unconsumed events fall through to the inherited touch handling. A
 * button opens DialogFullPicViewOptions, which gets its own decoded copy of the same file.
 */
package com.syromex.vinews.Noticias.Highlights;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.buuuk.android.ui.touch.TouchActivity;
import com.syromex.vinews.Noticias.MainActivityNoticias;
import com.syromex.vinews.R;
import com.google.android.apps.analytics.easytracking.EasyTracker;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class FullPictureView extends TouchActivity {

	/**
	 * -1 until resetImage first computes the fit-to-screen scale, and afterwards the scale at
	 * which the whole image fits.
	 */
	private float mMinZoomScale = -1;
	private ImageView view;
	private int statusBarHeight;
	private int flipper_height;
	/**
	 * The height the image is fitted into: flipper_height while the top bar is visible, or the
	 * full screen_height when it is hidden.
	 */
	private int flipper_actual_size;
	private int screen_height;
	private DialogFullPicViewOptions dialogFullPicViewOptions;
	private GestureDetector gestureDetector;
	protected View.OnTouchListener gestureListener;
	FileOutputStream output = null;
	OutputStreamWriter writer = null;
	protected String path_analytics = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	setContentView(R.layout.full_picture_view);		

	// Obter dados de outras Activities
	String pathName = "";
	String section = "";
	Intent startingIntent = this.getIntent();
	if (startingIntent != null) {
		Bundle bundle = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
		if (bundle != null) {
			pathName = bundle.getString("pathName");
			section = bundle.getString("section");
			path_analytics = bundle.getString("analytics");
		}
	}

	// Analytics
	trackPageView();

	// View para carregamento da imagem (Centrar imagem)
	view = (ImageView)findViewById(R.id.zero);

	// Obter imagem
	view.setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeFile(pathName)));


	// Apresentar secção
	((TextView)findViewById(R.id.full_picture_view_field_section)).setText(section);
	
	// Cor header & footer
	try {((TextView)findViewById(R.id.full_picture_view_field_section)).setTextColor(Color.parseColor((MainActivityNoticias.getConfigValue("HFColor"))));} catch(Exception ex) {}
	
	// Taps (Agrupar imagem, Fim imagem)	
	gestureDetector = new GestureDetector(new MyGestureDetector());

	// Listener de toque
	gestureListener = new View.OnTouchListener() {
		// Forwards view touches to the gesture detector and reports whether it consumed them.
		public boolean onTouch(View v, MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}
	};
	
	
	// Menu Options
	dialogFullPicViewOptions = new DialogFullPicViewOptions(this);
	// The file is decoded a second time, so the dialog holds a separate bitmap from the one on
	// screen.
	dialogFullPicViewOptions.setPhoto(BitmapFactory.decodeFile(pathName));
	dialogFullPicViewOptions.setPathName(pathName);
		// Listener Botões
		findViewById(R.id.full_picture_view_bt_options).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dialogFullPicViewOptions.show();
			}
		});
    
	((TextView)findViewById(R.id.full_picture_view_field_powered)).setText(getString(R.string.copyright) + " " + getString(R.string.publisher) + " - " + getString(R.string.news_powered));
}

	// Analytics
	protected void trackPageView() {
		// Only a non-empty analytics path is tracked, so a launch without a bundle sends no page
		// view.
		if(path_analytics.length() > 0)
		EasyTracker.getTracker().trackPageView(path_analytics);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		screen_height = getWindowManager().getDefaultDisplay().getHeight();
		// Reuses the statusBarHeight found at the last focus change, since the view's own height
		// is stale right after rotation.
		flipper_height = screen_height - (findViewById(R.id.full_picture_view_layout_barra_superior).getHeight() + statusBarHeight);
		
		if(findViewById(R.id.full_picture_view_layout_barra_superior).getVisibility() == View.VISIBLE)
			flipper_actual_size = flipper_height;
		else 
			flipper_actual_size = screen_height;
		
		resetImage(view, view.getDrawable(), false);
	}

	public void onWindowFocusChanged(boolean hasFocus) {

		screen_height = getWindowManager().getDefaultDisplay().getHeight();
		// The status bar height is inferred as what remains after the top bar and image view. For
		// example, screen 1920, bar 150 and view 1700 gives 70, and then flipper_height = 1920 -
		// (150 + 70) = 1700.
		statusBarHeight = screen_height - (findViewById(R.id.full_picture_view_layout_barra_superior).getHeight() + view.getHeight());
		flipper_height = screen_height - (findViewById(R.id.full_picture_view_layout_barra_superior).getHeight() + statusBarHeight);
		// Focus changes assume the bars are visible and fit the image below them.
		flipper_actual_size = flipper_height;
		
		resetImage(view, view.getDrawable(), false);
		
	}

	@Override
	public void resetImage(ImageView iv, Drawable draw, Boolean doubleTap) {
		
		// matrix and actualScale are not declared here, so they come from TouchActivity.
		matrix = new Matrix();
		matrix.setTranslate(1f, 1f);

		float initialScale; 

		// A double tap while at the fit scale (exact float equality) shows the image at natural
		// size (scale 1). Any other call refits and records the new minimum.
		if(actualScale == mMinZoomScale && doubleTap){
			initialScale = 1f;
		}else{
			
			float scaleX = (float) getWindowManager().getDefaultDisplay().getWidth() / draw.getIntrinsicWidth();
			float scaleY = (float) flipper_actual_size / draw.getIntrinsicHeight();
			// Fits the whole image. For example, width 1080, area 1700 and image 2000x1000 give
			// scaleX 0.54 and scaleY 1.7, so 0.54 is used.
			initialScale = Math.min(scaleX, scaleY);

			mMinZoomScale = initialScale;
		}
		
		actualScale = initialScale;

		
		matrix.postScale(initialScale, initialScale);
		iv.setImageMatrix(matrix);

		float deltaX = getWindowManager().getDefaultDisplay().getWidth() / 2f - (float)draw.getIntrinsicWidth() * initialScale  / 2f;
		deltaX = deltaX - 1f;
		// Centres vertically in the usable area. In the example above, 1700/2 - 1000*0.54/2 = 850
		// - 270 = 580.
		float deltaY = (float)flipper_actual_size / 2f  - (float)draw.getIntrinsicHeight() * initialScale  / 2f;

		matrix.postTranslate(deltaX, deltaY);
		iv.setImageMatrix(matrix);
	}

	@Override
	public float getMinZoomScale() {
		return mMinZoomScale;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent rawEvent) {
		
		// Taps go to the gesture detector first, and only events it does not consume reach the
		// inherited pan and zoom handling. The event is always reported as handled.
		if (!gestureDetector.onTouchEvent(rawEvent))
			onTouchEvented(view, rawEvent);
		
		return true;
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        
		// Agrupar imagem
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Toggles between the fit scale and natural size, because resetImage checks whether
			// the current scale is still the minimum.
			resetImage(view, view.getDrawable(), true);
			return true;
		}

		// Mostrar/esconder barras
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Menu on top visibility
			if(findViewById(R.id.full_picture_view_layout_barra_superior).getVisibility() == View.VISIBLE) {
				// Hiding the top bar and footer lets the image use the full screen height, so it
				// is refitted. Showing them again restores flipper_height.
				findViewById(R.id.full_picture_view_layout_barra_superior).setVisibility(View.GONE);
				findViewById(R.id.full_picture_view_field_powered).setVisibility(View.GONE);
				flipper_actual_size = screen_height;
				resetImage(view, view.getDrawable(), false);
			} else {
				findViewById(R.id.full_picture_view_layout_barra_superior).setVisibility(View.VISIBLE);
				findViewById(R.id.full_picture_view_field_powered).setVisibility(View.VISIBLE);
				flipper_actual_size = flipper_height;
				resetImage(view, view.getDrawable(), false);
			}
			return true;
		}
		
	}
}
