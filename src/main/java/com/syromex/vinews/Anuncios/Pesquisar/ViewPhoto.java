/*
 * A photo viewer screen that shows a list of image paths one at a time in a swipeable gallery. It
 * has a position counter, previous and next buttons, a looping slideshow and a grid of all photos.
 * currentImg is the one index kept in step by gallery selection, button taps, slideshow ticks and
 * grid taps, and each change rewrites the "n/total" counter. The list reference from
 * Adapter_Foto.photos is also put into the static photos fields of ImageAdapter and
 * Adapter_ViewPhoto, so all three read the same list. Across a configuration change, the index,
 * the playing flag and the grid flag are kept in an int array that onCreate reads back.
 */
package com.syromex.vinews.Anuncios.Pesquisar;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.syromex.vinews.Anuncios.Adapters.Adapter_Foto;
import com.syromex.vinews.Anuncios.Adapters.Adapter_Foto;
import com.syromex.vinews.Anuncios.Adapters.Adapter_ViewPhoto;
import com.syromex.vinews.Anuncios.Adapters.ImageAdapter;
import com.syromex.vinews.Anuncios.Objects.MyGallery;
import com.syromex.vinews.R;

import java.util.ArrayList;

public class ViewPhoto extends Activity implements ViewSwitcher.ViewFactory{

	/**
	 * Set true in onCreate and false in onStop, so other code can tell whether the viewer is on
	 * screen.
	 */
	public static Boolean visible = false;
	/**
	 * Replaced on each onCreate; a message refreshes the grid adapter when the grid is shown,
	 * otherwise the gallery adapter.
	 */
	public static Handler handler_photos;
	
	private Adapter_ViewPhoto adapter;
	private ImageAdapter adapter_foto;
	private MyGallery gallery;
	/**
	 * Zero-based index of the shown photo; the counter shows it one-based, so index 2 of 5 photos
	 * reads "3/5".
	 */
	private int currentImg = 0;
	private TextView tag;
	private TextView tag_galeria;
	private ImageButton bt_back;
	private ImageButton bt_next;
	private ImageButton bt_play;
	private Button bt_see_all;
	private String title;
	private boolean isPlaying = false;
	/**
	 * Main-thread handler that schedules the slideshow runnable.
	 */
	private Handler handler = new Handler();
	private Runnable runnable;
	private ArrayList<String> arrayImgs = new ArrayList<String>();
	private Boolean wasPlaying = false;
	private Boolean wasSeeAll = false;
	private Boolean fromFavoritos = false;
	private TextView field_titulo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.view_photo);
	    visible = true;
	    
	    Intent startingIntent = getIntent();
	    if (startingIntent != null) 
	    {
	        // Extras come from a Bundle nested under Intent.EXTRA_INTENT, not from the intent
	        // itself; missing keys give position 0, a null title and false.
	        Bundle b = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
	        if (b != null) 
	        {
	            currentImg = b.getInt("position");
	            title = b.getString("title");
	            fromFavoritos = b.getBoolean("fromFavoritos");
	        }
	    }
	    
	    field_titulo = (TextView) findViewById(R.id.view_photo_titulo);
	    field_titulo.setText(title);
	    
	    if (fromFavoritos)
	    {
	    	// The list reference is assigned, not copied, so the viewer and Adapter_ViewPhoto
	    	// share one list.
	    	arrayImgs = Adapter_Foto.photos;
	    	Adapter_ViewPhoto.photos = Adapter_Foto.photos;
	    }
	    else
	    {
	    	arrayImgs = Adapter_Foto.photos;
	    	Adapter_ViewPhoto.photos = Adapter_Foto.photos;
	    }
	    
	    // Non-null only when the activity is recreated after a configuration change; it is then
	    // the int array built in onRetainNonConfigurationInstance, and its index overrides the one
	    // from the intent.
	    Object data = getLastNonConfigurationInstance();
	    if(data != null)
	    {
	    	int[] d = (int[]) getLastNonConfigurationInstance();
	    	currentImg = d[0];
	    	if (d[1] == 1)
	    		wasPlaying = true;
	    	if (d[2] == 1)
	    		wasSeeAll = true;
	    }
	    
	    tag = (TextView)findViewById(R.id.view_photo_tag);
	    tag_galeria = (TextView)findViewById(R.id.view_photo_tag_galeria);
	    tag.setText((currentImg+1)+"/"+arrayImgs.size());
	    tag_galeria.setText("");
	    
	    bt_back = (ImageButton)findViewById(R.id.view_photo_bt_previous);
	    bt_back.setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
				goPrevious();
			}
	   });
	    
	    bt_next = (ImageButton)findViewById(R.id.view_photo_bt_next);
	    bt_next.setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
				goNext();
			}
	    });
	    
	    bt_play = (ImageButton)findViewById(R.id.view_photo_bt_play);
	    bt_play.setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
				goPlay();
			}
	    });
	    
	    gallery = (MyGallery)findViewById(R.id.view_photo_img_gallery);
	    adapter_foto = new ImageAdapter(this);
	    ImageAdapter.photos = arrayImgs;
	    gallery.setAdapter(adapter_foto);
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) 
			{
				// Keeps currentImg and the counter in step when the gallery selection changes, as
				// on a swipe.
				currentImg = position;
				tag.setText((currentImg+1)+"/"+arrayImgs.size());
				tag_galeria.setText("");
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
        // Opens on the photo chosen by the intent or the retained state.
        gallery.setSelection(currentImg, true);    
        
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) 
			{
				// Tapping the photo toggles the bars in landscape; see hideBarras.
				hideBarras();
			}
		});
        
        runnable = new Runnable() 
        {
			@Override
			public void run() 
			{
				// Advances with wraparound, so with 5 photos index 4 goes to 0. Removing callbacks
				// before posting leaves at most one pending tick, even though goPlay also calls
				// run directly.
				currentImg= (currentImg < (arrayImgs.size()-1))?currentImg+1:0;
				gallery.setSelection(currentImg, true);
				tag.setText((currentImg+1)+"/"+arrayImgs.size());
				tag_galeria.setText("");
		        handler.removeCallbacks(runnable);
		        handler.postDelayed(this, 5000);
			}
		};
	    
		bt_see_all = (Button)findViewById(R.id.view_photo_bt_see_all);
		bt_see_all.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				goSeeAll();
			}
	   });
		
		GridView gridview = (GridView)findViewById(R.id.view_photo_grid);
        adapter = new Adapter_ViewPhoto(this);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
            {
            	goBack(position);
            }
        });
        
	    // Retained modes are replayed only after all views, adapters and the runnable exist,
	    // because goPlay and goSeeAll use them.
	    if(wasPlaying)
	    	goPlay();
	    
	    if(wasSeeAll)
	    	goSeeAll();
	    
	    ViewPhoto.handler_photos = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				if (findViewById(R.id.view_photo_layout_grid).getVisibility() == View.VISIBLE)
					adapter.notifyDataSetChanged();
				else
					adapter_foto.notifyDataSetChanged();
			}
		}; 
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{	
		// A repeat count of 0 reacts once per press; in grid mode Back returns to the single-photo
		// view instead of closing.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
			goBack(currentImg);
            return true;
        }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Used for grid taps, where pos is the tapped cell, and for Back, where pos is currentImg. In
	 * grid mode pos becomes the shown photo and the single-photo layout is restored; otherwise the
	 * activity finishes.
	 */
	private void goBack(int pos)
	{
		if (findViewById(R.id.view_photo_layout_grid).getVisibility() == View.VISIBLE)
		{
        	currentImg = pos;
        	gallery.setSelection(currentImg, true);
        	tag.setText((currentImg+1)+"/"+arrayImgs.size());
        	tag_galeria.setText("");
        	bt_see_all.setClickable(true);
        	bt_see_all.setVisibility(View.VISIBLE);
        	findViewById(R.id.view_photo_layout_grid).setVisibility(View.GONE);
        	findViewById(R.id.view_photo_layout_center).setVisibility(View.VISIBLE);
        	findViewById(R.id.view_photo_layout_bottom).setVisibility(View.VISIBLE);
        	field_titulo.setVisibility(View.VISIBLE);
		}
        else
        	this.finish();		
	}
	
	@Override
	protected void onStop() 
	{
		visible = false;
		super.onStop();
	}

	@Override
	protected void onDestroy() 
	{
		// Drops any pending slideshow tick so the runnable does not fire after the activity is
		// destroyed.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// Each resume passes through the same toggle, so in landscape the bars flip visibility and
		// elsewhere they are shown.
		hideBarras();
	}
	
	private void hideBarras()
	{
        // Only in landscape with the grid hidden does this toggle the top bar, the bottom bar and
        // the title together; in portrait or grid mode all three are forced visible.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && findViewById(R.id.view_photo_layout_grid).getVisibility() == View.GONE)
        {
	        if(findViewById(R.id.view_photo_layout_bottom).getVisibility() == View.VISIBLE)
	        {
	        	findViewById(R.id.view_photo_layout_bottom).setVisibility(View.GONE);
	        	findViewById(R.id.view_photo_layout_top).setVisibility(View.GONE);
	        	field_titulo.setVisibility(View.GONE);
	        }
	        else
	        {
	        	findViewById(R.id.view_photo_layout_bottom).setVisibility(View.VISIBLE);
	        	findViewById(R.id.view_photo_layout_top).setVisibility(View.VISIBLE);
	        	field_titulo.setVisibility(View.VISIBLE);
	        }
        }
        else
        {
        	findViewById(R.id.view_photo_layout_bottom).setVisibility(View.VISIBLE);
        	findViewById(R.id.view_photo_layout_top).setVisibility(View.VISIBLE);
        	field_titulo.setVisibility(View.VISIBLE);
        }
	}
	
	@Override
    public Object onRetainNonConfigurationInstance() 
    {
		// The slideshow is stopped because this instance is being replaced; play = 1 lets the new
		// instance restart it through goPlay.
		int play = 0;
		if(isPlaying)
		{
			isPlaying = false;
	        handler.removeCallbacks(runnable);
	        onPauseSlideShow();
	        play = 1;
		}
		
		// the "see all" button is hidden while the grid is shown
		int grid = (bt_see_all.getVisibility() == View.GONE)?1:0;
		
		// current image, slideshow playing, grid shown
        return new int[]{currentImg, play, grid};
    }
	
	private void goPrevious()
	{
		// Wraps backward: with 5 photos, index 0 goes to 4.
		currentImg = (currentImg > 0)?currentImg-1:arrayImgs.size()-1;
		gallery.setSelection(currentImg, true);
		tag.setText((currentImg+1)+"/"+arrayImgs.size());
		tag_galeria.setText("");
	}
	
	private void goNext()
	{
		// Wraps forward: with 5 photos, index 4 goes to 0.
		currentImg = (currentImg < arrayImgs.size()-1)?currentImg+1:0;
		gallery.setSelection(currentImg, true);
		tag.setText((currentImg+1)+"/"+arrayImgs.size());
		tag_galeria.setText("");
	}
	
	private void goPlay()
	{
		// Acts as a toggle. Starting calls run at once, so the photo advances immediately and then
		// every 5 seconds.
		if(!isPlaying)
		{
			isPlaying = true;
	        runnable.run();
	        onPlaySlideShow();
		}
    	else
		{
			isPlaying = false;
	        handler.removeCallbacks(runnable);
	        onPauseSlideShow();
		}
	}
	
	private void onPlaySlideShow()
	{
		// While playing, previous and next cannot be clicked and are dimmed with a translucent
		// black overlay; onPauseSlideShow undoes both.
		bt_play.setImageResource(R.drawable.ic_menu_pause_clip);
        bt_back.setClickable(false);
        bt_back.setColorFilter(Color.argb(175, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
        bt_next.setClickable(false);
        bt_next.setColorFilter(Color.argb(175, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
	}
	
	private void onPauseSlideShow()
	{
		bt_play.setImageResource(R.drawable.ic_menu_play_clip);
        bt_back.setClickable(true);
        bt_back.clearColorFilter();
        bt_next.setClickable(true);
        bt_next.clearColorFilter();
	}

	@Override
	public View makeView() 
	{
		// Builds a full-size ImageView that scales the image to fit, centred, for a ViewSwitcher
		// that uses this activity as its factory.
		ImageView iView = new ImageView(this);
        iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iView.setLayoutParams(new 
        FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return iView;
	}
	
	private void goSeeAll()
	{ 
		// Opening the grid stops the slideshow first, so the two modes are never active together.
		if(isPlaying)
		{
			isPlaying = false;
	        handler.removeCallbacks(runnable);
	        onPauseSlideShow();
		}
		
		tag.setText("");
		tag_galeria.setText(title);
		// Refreshes the grid so it reflects the shared photo list before it is shown.
		adapter.notifyDataSetChanged();
    	bt_see_all.setClickable(false);
    	// This GONE state is what onRetainNonConfigurationInstance reads as the grid flag, and
    	// goBack restores it to VISIBLE.
    	bt_see_all.setVisibility(View.GONE);
    	findViewById(R.id.view_photo_layout_top).setVisibility(View.VISIBLE);
    	findViewById(R.id.view_photo_layout_grid).setVisibility(View.VISIBLE);
    	findViewById(R.id.view_photo_layout_center).setVisibility(View.GONE);
    	findViewById(R.id.view_photo_layout_bottom).setVisibility(View.GONE);
    	field_titulo.setVisibility(View.GONE);
	}
}
