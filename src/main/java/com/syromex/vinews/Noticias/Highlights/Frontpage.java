/*
 * Shows a swipeable gallery of front-page images whose captions and download URLs are read from a
 * local database when the screen is created. A background task caches each image as a numbered
 * file and reports each index, so the page on screen is redrawn once its file is ready. Three
 * ImageViews inside a ViewFlipper take turns: a fling moves currentIndex with wraparound, and
 * currentView tracks which of the three slots is showing. resetImage fits and centres the image in
 * flipper_actual_size, which a single tap switches between the measured flipper height and nearly
 * the whole screen. A banner ad slides in and out on Handler timers.
 */
package com.syromex.vinews.Noticias.Highlights;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.buuuk.android.ui.touch.TouchActivity;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.Noticias.MainActivityNoticias;
import com.syromex.vinews.Noticias.Objects.DataBaseHandler;
import com.syromex.vinews.R;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.util.ByteArrayBuffer;

public class Frontpage extends TouchActivity {

	/**
	 * Milliseconds the banner stays on screen after sliding in, before runnableHidePub is posted
	 * to slide it out.
	 */
	public static int timeVisivelPub = 5000;
	/**
	 * Milliseconds to wait after an ad loads or fails before sliding the banner in.
	 */
	public static int timeBetweenPub = 10000;
	
	/**
	 * One map per cover: "url" is the download address, "data" the caption, and "image" the local
	 * file path, which stays empty until the task reports that index.
	 */
	private List<HashMap<String, String>> capas;
    private ViewFlipper viewFlipper;
    
    private Drawable no_frontpage;
    private AlertDialog connectionDialog;
    
    private GestureDetector gestureDetector; 
    View.OnTouchListener gestureListener;
    private Animation slideLeftIn;
    private Animation slideLeftOut;
    private Animation slideRightIn;
    private Animation slideRightOut;
    /**
     * Swipe limits in pixels and pixels per second: a fling must travel more than 120 horizontally
     * at over 200, with no more than 250 of vertical drift.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    
    /**
     * currentView is the slot (0, 1 or 2) shown in the flipper; currentIndex is the position in
     * capas; maxIndex is capas.size()-1, so it is -1 when there are no covers.
     */
    private int currentView = 0;
    private int currentIndex = 0;
    private int maxIndex = 0;
    
    private LoadImageTask loadImageTask;
    
    /**
     * Heights in pixels; flipper_height and statusBarHeight stay 0 until onWindowFocusChanged
     * measures the laid-out views.
     */
    private int screen_height;
    private int flipper_height;
    private int flipper_actual_size;
    private int statusBarHeight;
    
    /**
     * Last fit-to-area scale worked out by resetImage; it is returned through getMinZoomScale.
     */
    private float mMinZoomScale = 1;
    
    /**
     * Set once the views are measured, so progress updates only redraw after the sizes are known.
     */
    private Boolean ready = false;
    
    private String analytics = "";
    /**
     * Path of the last cover sent to analytics, so the same caption is not tracked twice in a row.
     */
    private String analytics_capa = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);
        
        setContentView(R.layout.frontpage);
        
    	// Shown by the download task when there is no connection; its settings button opens
    	// wireless settings with request code 69, which onActivityResult handles.
    	connectionDialog = new AlertDialog.Builder(this).create();
        connectionDialog.setTitle(R.string.ooopsss);
        connectionDialog.setMessage(getString(R.string.error_connection));
        connectionDialog.setButton(getString(R.string.definicoes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
				    startActivityForResult(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), 69);
				} catch( Exception e ) { }
			}
		});
        connectionDialog.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				
			}
		});
    	
    	// Until the views are measured, the image area is taken as the whole screen height.
    	screen_height = this.getWindowManager().getDefaultDisplay().getHeight();
    	
    	flipper_actual_size = screen_height;
    	flipper_height = 0;
    	
    	// An empty configured label falls back to the string resource.
    	String tabText = MainActivityNoticias.getConfigValue("NFMText");
    	if(tabText.length() == 0) {
    		tabText = getString(R.string.frontpage);
    	}
    	((TextView)findViewById(R.id.frontpage_text_tag)).setText(tabText);
    	// A missing or malformed colour string makes parseColor throw, and the layout colour is
    	// kept.
    	try{
    		((TextView)findViewById(R.id.frontpage_text_tag)).setTextColor(Color.parseColor(MainActivityNoticias.getConfigValue("HFColor")));
    	}catch (Exception e){}

    	//seccao
    	setFont("FPPTFType", "FPPTFStyle", "FPPTFColor", "FPPTFSize", (TextView)findViewById(R.id.frontpage_field_data));
    	
        setBackground("FPTABImage", "FPTABTColor", "FPTABBColor", R.id.frontpage_layout_data);
        
        // The built-in placeholder is replaced by a custom FPNOPHoto.png when that file exists in
        // the app files directory.
        no_frontpage = new BitmapDrawable(this.getResources(), BitmapFactory.decodeResource(this.getResources(), R.drawable.no_frontpage));
        if(new File(this.getFilesDir() + "/imgs/FPNOPHoto.png").exists())
			no_frontpage = new BitmapDrawable(this.getResources(), BitmapFactory.decodeFile(this.getFilesDir() + "/imgs/FPNOPHoto.png"));
        
        try {
    		findViewById(R.id.frontpage_layout_capa).setBackgroundColor(Color.parseColor(MainActivityNoticias.getConfigValue("FPPBColor")));
    	}catch (Exception e){}
    	
    	
    	// loadImages fills capas from the database synchronously and starts the download, so
    	// maxIndex is correct right after it returns.
    	capas = new ArrayList<HashMap<String,String>>();
    	loadImages();
    	maxIndex = capas.size()-1;
    	
    	viewFlipper = (ViewFlipper) this.findViewById(R.id.flipper);
    	slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
        
        // Fades are used until the first fling swaps in the slide animations.
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        
        // Gesture detection
        gestureDetector = new GestureDetector(new MyGestureDetector());
        // Passes touches to gestureDetector and reports whether a gesture consumed them.
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }
                return false;
            }
        };
        
        gerePublicidadeBanner();
    }	
    
  //=================================================================
  //RESULTADOS ACTIVITIES
  //=================================================================
  @Override 
  protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
	  // When the settings screen returns with RESULT_CANCELED, this instance finishes and starts
	  // the activity again through its action name built from str_package.
	  if (requestCode == 69) {
          
          if (resultCode == RESULT_CANCELED) {
          	
              finish();
              
              Intent intent = new Intent(getString(R.string.str_package)+".FRONTPAGE");
              intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
              
              startActivity(intent);
          }
        }
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

      boolean bRet = false;

      // Only the first back press is handled here; repeats from a held key go to the superclass.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

      	goBack();

          bRet = true;

      } else {

          bRet = super.onKeyDown(keyCode, event);

      }
      return bRet;
  }
  	
  public void goBack() {
	  
	  // Sets the flag that doInBackground checks after each image and onProgressUpdate checks
	  // before touching views, then also asks AsyncTask to interrupt; any failure is ignored.
	  if(loadImageTask != null){
  		try{
  			loadImageTask.cancel = true;
  			loadImageTask.cancel(true);
  		}catch (Exception e) {}
  	}
	  
	  finish();
  }
  
  /**
   * Atualiza a string para o google analytics mantendo um controlo das capas que ja foram visitadas
   */
  protected void setAnalyticsString(){
	  
	  // Tracks a page view only when the caption differs from the last tracked one. For example,
	  // moving from caption "A" to "B" sends language + news + "/" + tab text + "/B", while two
	  // covers with the same caption next to each other count once.
	  if(!analytics_capa.equals("/" + capas.get(currentIndex).get("data"))){
		  analytics_capa = "/" + capas.get(currentIndex).get("data");
		  analytics = getString(R.string.analytics_language) + getString(R.string.analytics_news) + "/" + ((TextView)findViewById(R.id.frontpage_text_tag)).getText() + analytics_capa;
	        
		  if(analytics.length() > 0)
	  			EasyTracker.getTracker().trackPageView(analytics);
	  }
  }
  
  /**
   * Turns double taps, single taps and flings into zoom, bar toggling and cover changes on
   * whichever ImageView slot currentView selects.
   */
  class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	  
  	@Override
  	public boolean onDoubleTap(MotionEvent e) {
  		
		ImageView iv;
		switch (currentView) {
			case 0:
				iv = (ImageView) findViewById(R.id.zero);
				break;
			case 1:
				iv = (ImageView) findViewById(R.id.one);
				break;
			case 2:
				iv = (ImageView) findViewById(R.id.two);
				break;
			default:
				iv = (ImageView) findViewById(R.id.zero);
				break;
		}
		// With doubleTap true, resetImage switches to scale 1.0 when the image sits at its fit
		// scale, and back to the fit scale otherwise.
		resetImage(iv, iv.getDrawable(), true);
		
		return true;
  	}
  	
  	@Override
  	public boolean onSingleTapConfirmed(MotionEvent e) {
  		
  		ImageView iv;
		switch (currentView) {
			case 0:
				iv = (ImageView) findViewById(R.id.zero);
				break;
			case 1:
				iv = (ImageView) findViewById(R.id.one);
				break;
			case 2:
				iv = (ImageView) findViewById(R.id.two);
				break;
			default:
				iv = (ImageView) findViewById(R.id.zero);
				break;
		}
		
		
  		// Toggles the top bar and caption bar together; hiding them lets the image use the screen
  		// minus the status bar, showing them goes back to the measured flipper height, and either
  		// way the image is refitted.
  		if(findViewById(R.id.frontpage_layout_barra_superior).getVisibility() == View.VISIBLE){
  			findViewById(R.id.frontpage_layout_barra_superior).setVisibility(View.GONE);
  			findViewById(R.id.frontpage_layout_data).setVisibility(View.GONE);
  			
  			flipper_actual_size = screen_height-statusBarHeight;
  			resetImage(iv, iv.getDrawable(), false);
  		}else{
  			findViewById(R.id.frontpage_layout_barra_superior).setVisibility(View.VISIBLE);
  			findViewById(R.id.frontpage_layout_data).setVisibility(View.VISIBLE);
  			
  			flipper_actual_size = flipper_height;
  			resetImage(iv, iv.getDrawable(), false);
  		}
  		
  		return true;
  	}
  	
  	@Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
  		
          // Flings change covers only when there are at least two.
          int size = capas.size();
          
  		try {
  			if(size > 1){
	  			
	              if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	                  return false;
	              
	              // right to left swipe
	              if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && maxIndex > 0) {
	            	  
	            	  viewFlipper.setInAnimation(slideRightIn);
	            	  viewFlipper.setOutAnimation(slideLeftOut);
	            	  
	            	  // Forward wraps around: with three covers, index 2 goes back to 0.
	            	  if(currentIndex == maxIndex){
	            		  currentIndex = 0;
	            	  }else{
	            		  currentIndex++;
	            	  }
	            	  
	            	  ImageView iv;
	            	  // A missing file falls back to the placeholder drawable.
	            	  Drawable d = no_frontpage;
	            	  if(new File(capas.get(currentIndex).get("image")).exists()){
	            		  d = new BitmapDrawable(getResources(),BitmapFactory.decodeFile(capas.get(currentIndex).get("image")));
	            	  }
	            	  
	            	  // Forward rotates the slots 0 to 1 to 2 to 0, in step with showNext, so the
	            	  // new image is loaded into the view that is about to appear.
	            	  if(currentView == 0){
	            		  currentView = 1;
	            		  iv = (ImageView) findViewById(R.id.one);
	            		  setImage(iv, d);
	            		  System.gc();
	            	  }else if(currentView == 1){
	            		  currentView = 2;
	            		  iv = (ImageView) findViewById(R.id.two);
	            		  setImage(iv, d);
	            		  System.gc();
	            	  }else{
	                		  currentView = 0;
	                		  iv = (ImageView) findViewById(R.id.zero);
	                		  setImage(iv, d);
		                		  System.gc();
	                	  }
	            	  resetImage(iv, d, false);
	            	  
	            	  viewFlipper.showNext();
	            	  return true;
	              }else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && maxIndex > 0) {
	            	  
	            	  viewFlipper.setInAnimation(slideLeftIn);
	            	  viewFlipper.setOutAnimation(slideRightOut);
	            	  
	            	  // Backward wraps from 0 to maxIndex.
	            	  if(currentIndex == 0){
	            		  currentIndex = maxIndex;
	            	  }else{
	            		  currentIndex--;
	            	  }
	            	  
	            	  ImageView iv;
	            	  Drawable d = no_frontpage;
	            	  if(new File(capas.get(currentIndex).get("image")).exists()){
	            		  d = new BitmapDrawable(getResources(),BitmapFactory.decodeFile(capas.get(currentIndex).get("image")));
	            	  }
	            	  
	            	  // Backward rotates the slots 0 to 2 to 1 to 0, in step with showPrevious.
	            	  if(currentView == 0){
	            		  currentView = 2;
	            		  iv = (ImageView) findViewById(R.id.two);
	            		  setImage(iv, d);
	            		  System.gc();
	            	  }else if(currentView == 2){
	            		  currentView = 1;
	            		  iv = (ImageView) findViewById(R.id.one);
	            		  setImage(iv, d);
	            		  System.gc();
	            	  }else{
	            		  currentView = 0;
	            		  iv = (ImageView) findViewById(R.id.zero);
	            		  setImage(iv, d);
	            		  System.gc();
	            	  }
	            	  
	              	  resetImage(iv, d, false);
	            	  
	            	  viewFlipper.showPrevious();
	            	  
	            	  return true;
	              }
	             
  			}
          } catch (Exception e) {}
          // Any exception inside the handler ends in false, so the fling is not treated as
          // consumed.
          return false;
      }
  	
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
  	super.onConfigurationChanged(newConfig);
  	
  	// Re-measures the screen after rotation and refits the image in the current slot;
  	// statusBarHeight keeps the value from the last focus measurement.
  	if(capas!=null && capas.size() > 0){
  		
  		ImageView iv = (ImageView) findViewById(R.id.zero);
  		
  		switch (currentView) {
  			case 0:
  				iv = (ImageView) findViewById(R.id.zero);
  				break;
  			case 1:
  				iv = (ImageView) findViewById(R.id.one);
  				break;
  			case 2:
  				iv = (ImageView) findViewById(R.id.two);
  				break;
  		}
  		
  		screen_height = this.getWindowManager().getDefaultDisplay().getHeight();
  		flipper_height = screen_height - (findViewById(R.id.frontpage_layout_barra_superior).getHeight()+
	   			  						 findViewById(R.id.frontpage_layout_data).getHeight()+
	   			  						 statusBarHeight);
  		
  		if(findViewById(R.id.frontpage_layout_barra_superior).getVisibility() == View.VISIBLE){
	  			flipper_actual_size = flipper_height;
  		}else{
  			flipper_actual_size = screen_height-statusBarHeight;
  		}
  		
  		resetImage(iv, iv.getDrawable(), false);
  			
  	}
  	
  }
  
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
  	
  	// statusBarHeight is whatever screen height remains after the top bar, caption bar and
  	// flipper. With a screen of 800, bars of 60 and 40 and a flipper of 675, it is 25, so
  	// flipper_height works out to 800-(60+40+25)=675, the flipper's own height.
  	screen_height = this.getWindowManager().getDefaultDisplay().getHeight();
  	
  	statusBarHeight = screen_height - (findViewById(R.id.frontpage_layout_barra_superior).getHeight()+
    								  findViewById(R.id.frontpage_layout_data).getHeight()+
    								  viewFlipper.getHeight());
  	
  	flipper_height = screen_height - (findViewById(R.id.frontpage_layout_barra_superior).getHeight()+
   			  						 findViewById(R.id.frontpage_layout_data).getHeight()+
   			  						 statusBarHeight);
  	
  	flipper_actual_size = flipper_height;
  	
  	
  	// Runs on every focus change and always draws the current cover into slot zero.
  	if(capas.size() > 0){
	  	ImageView iv = (ImageView) findViewById(R.id.zero);
	  	
	  	Drawable d = no_frontpage;
	  	if(new File(capas.get(currentIndex).get("image")).exists()){
	  		d = new BitmapDrawable(getResources(),BitmapFactory.decodeFile(capas.get(currentIndex).get("image")));
	  	}
	  	setImage(iv, d);
	  	
	  	resetImage(iv, d, false);
	  	
	  	System.gc();
  	}
  	
  	ready = true;
  }
  
  private void setImage(ImageView iv, Drawable d){
	  
	  try{
		  // An empty image path means the task has not reported this cover yet, so the loading
		  // indicator stays visible.
		  if(capas.get(currentIndex).get("image").length() > 0){
	    		findViewById(R.id.loading).setVisibility(View.GONE);
	    	}else{
	    		findViewById(R.id.loading).setVisibility(View.VISIBLE);
	    	}
		  
		  // Each image shown goes through analytics tracking first.
		  setAnalyticsString();
		  
		  iv.setImageDrawable(d);
	  }catch (Exception e) {}
	  
  }
  
  @Override
  public void resetImage(ImageView iv, Drawable draw, Boolean doubleTap) {
	  
	  try{
		    // caption
		  	String top = capas.get(currentIndex).get("data");
		  	if(top.length() <= 0) top = "";
		  	((TextView)findViewById(R.id.frontpage_field_data)).setText(top);
		 } catch(Exception e) {}
	         
      try {
          // Reset the matrix.
          matrix = new Matrix();
          matrix.setTranslate(1f, 1f);
          
          float scale;
          // A double tap at the fit scale shows the image at its own size; any other call fits it
          // to the area.
          if (this.actualScale == mMinZoomScale && doubleTap) {
              scale = 1.0f;
          }
          else {
              // Calculate the minimum scale (showing the whole picture).
        	  float scale_w = (float) getWindowManager().getDefaultDisplay().getWidth()  / draw.getIntrinsicWidth();
              float scale_h = (float) flipper_actual_size / draw.getIntrinsicHeight();
              scale = Math.min(scale_w, scale_h);
              mMinZoomScale = scale;
          }
          
          actualScale = scale;
          matrix.postScale(scale, scale);
          iv.setImageMatrix(matrix);
          
          // Center the image
          float transX = (float) getWindowManager().getDefaultDisplay().getWidth() / 2 -
                  ((float) draw.getIntrinsicWidth() * scale) / 2f;
          transX -= 1;
          float transY = (float) flipper_actual_size / 2 -
                  ((float) draw.getIntrinsicHeight() * scale) / 2f;
          
          matrix.postTranslate(transX, transY);
          iv.setImageMatrix(matrix);
          
      } catch (Exception e) {}
  }

  /**
   * Overrides the superclass hook so its touch zoom uses the fit scale from resetImage as the
   * minimum.
   */
  @Override
  public float getMinZoomScale() {
      return mMinZoomScale;
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent rawEvent) {
	  
	  // Touches that the gesture detector does not consume go to the superclass handler with the
	  // current slot's view; the event is always reported as handled.
	  if (!gestureDetector.onTouchEvent(rawEvent)) {
		  ImageView iv;
		  switch (currentView) {
		  	case 0:
		  		iv = (ImageView) findViewById(R.id.zero);
		  		break;
		  	case 1:
		  		iv = (ImageView) findViewById(R.id.one);
		  		break;
		  	case 2:
		  		iv = (ImageView) findViewById(R.id.two);
		  		break;
		  	default:
		  		iv = (ImageView) findViewById(R.id.zero);
		  		break;
		  }
          try{
        	  onTouchEvented(iv, rawEvent);
          }catch (Exception e) {}
      }
      
      return true;
  }
  
  /**
   * Downloads each cover to MainActivity.path/noticias/capas/capa<i>.jpg, numbered by its position
   * in capas, and publishes each index for the UI thread to record the path.
   */
  private class LoadImageTask extends AsyncTask<Object, Integer, Object> {
	  
	  /**
	   * Set by goBack; checked after each image and before any UI update.
	   */
	  public Boolean cancel = false;
	  private Boolean noConnection = false;
	  
	  @Override
	  protected Object doInBackground(Object... params) {
		  
		  // Only files that do not exist yet are downloaded, so images cached on an earlier run
		  // are reused for the same position.
		  if(Utils.checkConnection(Frontpage.this)){
			  
			  if(capas.size() > 0 ){
				  for (int i = 0; i < capas.size(); i++) {

					  String str_url = capas.get(i).get("url");
					  
					  if(getWindowManager().getDefaultDisplay().getHeight()>320){
						//TODO ALTERAR A URL DA CAPA DEPENDENDO DO TAMANHO
						  str_url.replace("images/l/", "images/xl/");
					  }
					  
					  try {
						    
						    File dir_img = new File(MainActivity.path  + "/noticias/capas/capa"+i+".jpg");
	
							if(!dir_img.exists()){
								URL url = new URL(str_url);
							    URLConnection connection = url.openConnection();
							  
							    InputStream is = connection.getInputStream();
							    BufferedInputStream bis = new BufferedInputStream(is,8190);
							    
							  
								// Reads the stream one byte at a time into a growable buffer that
								// starts at 50 bytes.
								ByteArrayBuffer baf = new ByteArrayBuffer(50);
								
								int current = 0;
								while ((current = bis.read()) != -1) {
									baf.append((byte) current);
								}
	
								byte[] imageData = baf.toByteArray();
								
								saveImage(imageData, "capa"+i+".jpg" );
								
							}
							if(cancel){
						  		return null;
						  	}
							// The index is published whether the file was just downloaded or
							// already cached; an exception for one cover skips only that cover's
							// update.
							this.publishProgress(i);
					  } catch (Exception e) {}
				  }
			  }
		  }else{
			  // Without a connection every index is still published, so each cover gets a cached
			  // file or the placeholder path, and the dialog is shown when the task ends.
			  noConnection = true;
			  if(capas.size() > 0){
				  for (int i = 0; i < capas.size(); i++) {
					  this.publishProgress(i);
				  }
			  }
		  }
		  
	      return null;
	  }
	  
	  @Override
	  protected void onProgressUpdate(Integer... progress) {
		  if(!cancel){
			  // Stores the cached file path when it exists, otherwise the FPNOPHoto.png path;
			  // later decodes check existence and fall back to no_frontpage.
			  File fp = new File(MainActivity.path  + "/noticias/capas/capa"+progress[0]+".jpg");
			  if(fp.exists()){
				  capas.get(progress[0]).put("image", MainActivity.path  + "/noticias/capas/capa"+progress[0]+".jpg");
			  }else{
				  capas.get(progress[0]).put("image", getFilesDir() + "/imgs/FPNOPHoto.png");
			  }
			  
			  maxIndex = capas.size()-1;
			  
			  // Redraws only when the reported cover is the one on screen and the views have been
			  // measured.
			  if(progress[0] == currentIndex && ready){
				  ImageView iv = (ImageView) findViewById(R.id.zero);
				  
				  if(currentView == 2){
					  iv = (ImageView) findViewById(R.id.two);
            	  }else if(currentView == 1){
            		  iv = (ImageView) findViewById(R.id.one);
            	  }else{
            		  iv = (ImageView) findViewById(R.id.zero);
            	  }
	    		  
	    		  Drawable d = no_frontpage;
	            	  if(new File(capas.get(currentIndex).get("image")).exists()){
	            		  d = new BitmapDrawable(getResources(),BitmapFactory.decodeFile(capas.get(currentIndex).get("image")));
	            	  }
	            	  setImage(iv, d);
	            	  resetImage(iv, d, false);
	            	  
		    		  System.gc();
			  }
		  }
	  }
	  
	  @Override
	  protected void onPostExecute(Object result) { 
		  // The flag is cleared after showing the dialog so it appears once per run.
		  if(noConnection){
			  connectionDialog.setMessage(getString(R.string.error_connection));
			  connectionDialog.show();
			  noConnection = false;
		  }
	  }
  }
  

  
  
  private void loadImages() {
	  
	  try{ 
  		    
  		DataBaseHandler dataBaseHandler = new DataBaseHandler(this);
  		dataBaseHandler.openDataBase();
  		
  		// Selects the caption and URL of news rows whose section belongs to the module named
  		// 'Frontpages'; row order fixes each cover's index and cache file number.
  		String query = "SELECT imagecaption, content_url FROM noticias WHERE (" +
  													"SELECT _id FROM seccoes WHERE (" +
  																					"SELECT _id FROM modulos WHERE modulos.name = 'Frontpages' AND modulos._id = seccoes.id_modulo" +
  																					" AND noticias.id_seccao = seccoes._id" +
  													"))";
  		
  		Cursor c = dataBaseHandler.getData(query, null);
  		
  		if (c != null && c.moveToFirst()) {
  			HashMap<String, String> capa;
		
	      	do {   
	      		capa = new HashMap<String, String>();
	      		capa.put("url", c.getString(c.getColumnIndex("content_url")));
	      		capa.put("data", c.getString(c.getColumnIndex("imagecaption")));
	      		// Left empty so setImage shows the loading indicator until the task fills it.
	      		capa.put("image", "");
	      		capas.add(capa);
	  			
	  		} while (c.moveToNext());
  		}
      	
      	c.close();
      	
      	dataBaseHandler.close();
	}catch (Exception e) {}
  	
      // The task starts even if the query failed; with no covers it only checks the connection.
      loadImageTask = new LoadImageTask();
      loadImageTask.execute();
  }
  
  private void saveImage(byte[] imageData, String fileName) { 
  	
  	//path de gravacao do ficheiro
  	String directoryPath = MainActivity.path  + "/noticias/capas";
  	
  	//cria directorios caso nao existam
  	File f = new File(directoryPath);
      
      // Creates the cache directory on first use.
      if(!f.exists() || !f.isDirectory()){
  		f.mkdirs();
  	}
      
      //ficheiro de destino
      File sdImageMainDirectory = new File(f, fileName);

      //cria bitmap
      int quality=100;
      // The downloaded bytes are decoded and re-encoded as JPEG at quality 100 instead of being
      // written directly.
      Bitmap myImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

      //pipe de stream para gravar data
      try{
          FileOutputStream fileOutputStream = new FileOutputStream(sdImageMainDirectory);
          BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream,8190);
          
          //comprime bitmap
          myImage.compress(Bitmap.CompressFormat.JPEG, quality, bos);
          bos.flush();
          bos.close();
          
      } catch (Exception e) {
  	} 
      
      // Frees the bitmap's pixel memory once it has been written.
      myImage.recycle();
      
      System.gc();
  }
  
  
  //=====================================
  //METODOS DE MODELACAO
  //=====================================
  
  /**
   * Funcao auxiliar que aplica a fonte, a cor e o tamanho do texto
   */
   protected void setFont(String keyType, String keyStyle, String keyColor, String keySize, TextView tv){
 	  
 	  // Each attribute sits in its own try, so one bad config value does not stop the others; the
 	  // style key must hold an integer Typeface style and the size is in dip.
 	  try{
 	  	  tv.setTypeface(Typeface.create(MainActivityNoticias.getConfigValue(keyType), Integer.parseInt(MainActivityNoticias.getConfigValue(keyStyle))));
 	  }catch (Exception e) {}
 	  
 	  try{
 		 tv.setTextColor(Color.parseColor(MainActivityNoticias.getConfigValue(keyColor)));
 	  }catch (Exception e) {}
 	  
 	  try{
		 tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(MainActivityNoticias.getConfigValue(keySize)));
 	  }catch (Exception e) {}
   }
   
   /**
    * Funcao auxiliar que aplica a imagem ou o gradiente de fundo das seccoes
    */
    protected void setBackground(String keyImage, String keyColorTop, String keyColorBottom, int resource){
 	  
 	  // An image file named after keyImage takes precedence; if it exists but is empty, nothing is
 	  // applied and the gradient is not tried either.
 	  String imgPath = getFilesDir() + "/imgs/"+keyImage+".png";
 	  
 	  if(new File(imgPath).exists()){
 		  if(new File(imgPath).length() > 0){
 			  try{
 				 findViewById(resource).setBackgroundDrawable(new BitmapDrawable(this.getResources(), BitmapFactory.decodeFile(imgPath)));
 			  }catch (Exception e) {}
 		  } 
 	  }else if(MainActivityNoticias.getConfigValue(keyColorTop).length() > 0 && 
 			   MainActivityNoticias.getConfigValue(keyColorBottom).length() > 0){
 		  
 		  // The top-to-bottom gradient is used only when both colour keys are set; a bad colour
 		  // string leaves the background unchanged.
 		  try{
 			  int[] colors = {
 					  		Color.parseColor(MainActivityNoticias.getConfigValue(keyColorTop)),
 					  		Color.parseColor(MainActivityNoticias.getConfigValue(keyColorBottom))
 			  			};
 			  
 			  GradientDrawable gDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
 			  
 			  findViewById(resource).setBackgroundDrawable(gDrawable);
 	 	  }catch (Exception e) {}
 	  }
   }
   
   @Override
   protected void onStop() {
  	super.onStop();
  	
  	// Finishing on stop means the screen is rebuilt, and the covers reloaded, on the next visit.
  	finish();
  	System.gc();
   }
   
   protected void gerePublicidadeBanner(){
	   
	   // Starts a cycle: an instant slide down by posHidePub, whose end handler loads an ad and
	   // hides the view; a load or failure waits timeBetweenPub and slides it in; that end handler
	   // waits timeVisivelPub and slides it out, which loads the next ad.
	   mAdView = (MoPubView) findViewById(R.id.adview);
		setBanner();
		
		showHideAd(0, posHidePub, 0);
		
       runnableShowPub = new Runnable(){
           public void run() {
        	   showHideAd(posHidePub, 0, timeAnimPub);
           }
       };
       
       runnableHidePub = new Runnable(){
           public void run() {
        	   showHideAd(0, posHidePub, timeAnimPub);
           }
       };
		
       handlerPub = new Handler();
       mAdView.setOnAdLoadedListener(new MoPubView.OnAdLoadedListener() {
			public void OnAdLoaded(MoPubView mpv) {
				
				// Pending show and hide runnables are removed before posting, so repeated load
				// events do not stack timers.
				handlerPub.removeCallbacks(runnableShowPub);
				handlerPub.removeCallbacks(runnableHidePub);
				
				handlerPub.postDelayed(runnableShowPub, timeBetweenPub);
			}
	   	});
       mAdView.setOnAdFailedListener(new MoPubView.OnAdFailedListener() {
   		
   		@Override
		public void OnAdFailed(MoPubView m) {
   			
   			handlerPub.removeCallbacks(runnableShowPub);
			handlerPub.removeCallbacks(runnableHidePub);
			
   			handlerPub.postDelayed(runnableShowPub, timeBetweenPub);
   		}
   		});
   }
   
   protected void setBanner(){
	   // The ad unit is chosen again for every load, using the weighted pick from getOption.
	   mAdView.setAdUnitId(MainActivity.idsPubBanner.get(getOption()));
   }
   
   protected int getOption(){
	   
	   Random randomGenerator = new Random();
	   int result = 0;
	   
	   // Picks 0, 1 or 2 with odds given by the three ratios. With ratios 3, 1, 1, nextInt(5)
	   // gives 0-2 for 0, 3 for 1 and 4 for 2; the ratios must add up to more than zero for
	   // nextInt.
	   int sum1 = MainActivity.ratios.get(0)+MainActivity.ratios.get(1);
	   int int_random = randomGenerator.nextInt(sum1+MainActivity.ratios.get(2));
	   
	   if(int_random < MainActivity.ratios.get(0)) result = 0;
	   else if(int_random < MainActivity.ratios.get(0)+MainActivity.ratios.get(1)) result = 1;
	   else result = 2;
	   
	   return result;
   }
   
   
   protected Handler handlerPub;
   protected MoPubInterstitial interstitial;
   protected MoPubView mAdView;
   protected Runnable runnableShowPub;
   protected final int timeAnimPub = 500;
   /**
    * Vertical offset in pixels of the hidden banner position; timeAnimPub is the slide time in
    * milliseconds.
    */
   protected int posHidePub = 50;
   protected Runnable runnableHidePub;
   /**
    * Slides the banner from yInic to yFin over time milliseconds; fillAfter keeps it at the final
    * offset once the animation ends.
    */
   protected void showHideAd(int yInic, int yFin, int time){
		
		// Made visible first so the slide can be seen even after a previous hide set it GONE.
		mAdView.setVisibility(View.VISIBLE);
		
		AnimationSet animSet = new AnimationSet(true); 
		animSet.setInterpolator(new AccelerateInterpolator()); 
		animSet.setFillAfter(true); 
		
		TranslateAnimation transAnim=new TranslateAnimation(0, 0, 
				yInic, 
				yFin);
		transAnim.setFillAfter(true);
		
		transAnim.setDuration(time); 
		animSet.addAnimation(transAnim);
		
		mAdView.setPadding(0, 0, 0, 0);
		
		animSet.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				
				// A downward slide is a hide, so it ends by loading a new ad and removing the
				// view; an upward slide is a show, so it schedules the hide.
				if(yInic < yFin) {
					
					setBanner();
					mAdView.loadAd();
					
					mAdView.setVisibility(View.GONE);
					
				}else{
					
					
					handlerPub.removeCallbacks(runnableShowPub);
					handlerPub.removeCallbacks(runnableHidePub);
					
					handlerPub.postDelayed(runnableHidePub, timeVisivelPub);
					
				}
	        }
        });
       
        mAdView.startAnimation(animSet);
		
	}
   
}
