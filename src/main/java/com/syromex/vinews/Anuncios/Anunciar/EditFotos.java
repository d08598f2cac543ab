/*
 * Lets the user edit the photo list of an ad. It takes the bitmap list, the path list and the
 * main-photo index from NewAd_Step5 or EditAd, chosen by the "from" value in the launching intent,
 * and shows them in a grid through Adapter_AddPhoto's static fields. Tapping a filled cell stores
 * its index in currentImg and opens an options dialog to mark it as main, replace it or delete it.
 * The attach button clears currentImg and opens a gallery-or-camera dialog, and the chosen image
 * comes back through onActivityResult. That image is shrunk and then either replaces the cell at
 * currentImg or is appended; when opened from EditAd, each change is also recorded in EditAd's
 * imgs_adicionar and imgs_eliminar lists.
 */
package com.syromex.vinews.Anuncios.Anunciar;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.syromex.vinews.Anuncios.Adapters.Adapter_AddPhoto;
import com.syromex.vinews.Anuncios.Login.MyAds.EditAd;
import com.syromex.vinews.Anuncios.Objects.Localizacao;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.io.File;
import java.util.ArrayList;

public class EditFotos extends MainActivity{
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int ACTIVITY_PICK_PICTURE = 0;
	private static final int ACTIVITY_TAKE_PICTURE = 1;
	
	
	/**
	 * Index into imgs of the main photo; it is copied to the adapter by updateMainPhoto and
	 * returned to the caller as "position".
	 */
	private int mainPhoto = 0;
	public static ArrayList<Localizacao> locsArray = new ArrayList<Localizacao>();
	public static Intent intent;
	
	public static Boolean newAd = false;
	/**
	 * Replaced in onCreate by a handler whose every message makes the grid adapter refresh.
	 */
	public static Handler handlerEditAd = new Handler();
	
	private Button bt_anexar;
	/**
	 * Grid index being replaced or deleted; -1 means the next picked image is appended instead.
	 */
	private int currentImg = -1;
	private PhotoDialog photoDialog;
	private PhotoOptionsDialog photoOptionsDialog;
	private ArrayList<Bitmap> imgs;
	private ArrayList<String> paths;
	private Bitmap bitmap;
	private Adapter_AddPhoto adapter;
	
	/**
	 * Holds the "from" int of the launching bundle, or -1 when there is no bundle; a bundle
	 * without "from" gives 0.
	 */
	private int on_close = -1;
	private final int FROM_STEP5 = 52;
	private final int FROM_EDITAD = 521;
	
	/**
	 * Absolute file path the camera is told to write to; it is kept in the saved state so the
	 * result can still be found if the activity is recreated while the camera is open.
	 */
	private String uri_from_camera = "";
	private String path_camera = path + "/anuncios/camera/";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.new_ad_step1);   	        
        // Restores the pending camera path so that onActivityResult after a recreation loads the
        // right file.
        if(savedInstanceState != null && savedInstanceState.getString("uri_from_camera") != null)
        	uri_from_camera = savedInstanceState.getString("uri_from_camera");
        
        
        
        
        
        Intent data = getIntent();
        if(data!=null)
        {
        	Bundle bundle = data.getBundleExtra(Intent.EXTRA_INTENT);
        	if(bundle!=null)
        		on_close = bundle.getInt("from");
       
        }
        
        intent =  new Intent(getString(R.string.str_package)+".NEWADSTEP1");
        
        // Creates the camera folder up front so the capture app has somewhere to write the output
        // file.
        File path = new File(path_camera);
		if(!path.exists() || !path.isDirectory()){
			path.mkdirs();
		}
		
        photoDialog = new PhotoDialog(EditFotos.this);
    	photoOptionsDialog = new PhotoOptionsDialog(EditFotos.this);
    	
    	// Any value other than FROM_STEP5, including -1 or 0, uses EditAd's lists. These are the
    	// same list objects, so every add, set and remove below changes the caller's data
    	// directly.
    	if(on_close == FROM_STEP5)
    	{
    		imgs = NewAd_Step5.imgs;
    		paths = NewAd_Step5.paths;
    		mainPhoto = NewAd_Step5.mainPhoto;
    	}
    	else
    	{
    		imgs = EditAd.imgs;
    		paths = EditAd.paths;
    		mainPhoto = EditAd.mainPhoto;
    	}
    	
    	// The adapter reads its data from static fields, so these must be set before it is built
    	// and used.
    	Adapter_AddPhoto.images = imgs;
    	Adapter_AddPhoto.mainPhoto = mainPhoto;
    	
    	
    	adapter = new Adapter_AddPhoto(EditFotos.this);
    	
    	GridView grid = (GridView) findViewById(R.id.new_ad_step1_grid);
    	grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				
				// Taps on cells past the end of the list, or on null entries, are ignored.
				if(Adapter_AddPhoto.images.size() > arg2)
				{
					if(Adapter_AddPhoto.images.get(arg2) != null)
					{
						currentImg = arg2;
						hideShowSetMainPhoto();
					}
				}
			}
		});
    	
    
    	updateMainPhoto();
    	updateScreen();
		
    	 
        bt_anexar = (Button) findViewById(R.id.new_ad_step1_bt_attach);
		bt_anexar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				currentImg = -1;
				photoDialog.show();
			}
		});
		
		
		final Button bt_confirmar = (Button) findViewById(R.id.new_ad_step1_bt_next);
		bt_confirmar.setText(R.string.confirmar);
		bt_confirmar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result always carries the main index as "position" and a state of 0; the
				// photo lists need no extras because they are shared.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("position", mainPhoto);
				bundle.putInt("state", 0);
				intent.putExtras(bundle);

				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		
        
		handlerEditAd = new Handler(){
	    	public void handleMessage(Message msg) {
	    		adapter.notifyDataSetChanged();
	    	}
	    };
	    
		
	    configBotaoLevelMenu();
	}
	
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 means a held back key is handled once, not once per repeat.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
		{
			goBack();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	private void goBack()
	{
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("position", mainPhoto);
		bundle.putInt("state", 0);
		intent.putExtras(bundle);

		setResult(RESULT_OK, intent);
		finish();
		finish();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Replaces the static intent built in onCreate each time the screen comes to the front.
		intent = new Intent(getString(R.string.str_package)+".EDITFOTOS");
		setLevelMenuSelected(A_ANUNCIAR);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("uri_from_camera", uri_from_camera);
	}

	
	

	/**
	 * Hides the "mark as main" row when the tapped photo is already the main one, so only replace,
	 * delete and cancel remain.
	 */
	private void hideShowSetMainPhoto()
	{
		if(currentImg == mainPhoto)
		{
			photoOptionsDialog.findViewById(R.id.dialog_options_photo_layout_marcar).setVisibility(View.GONE);
			photoOptionsDialog.findViewById(R.id.dialog_options_photo_bt_marcar).setVisibility(View.GONE);
		}
		else
		{
			photoOptionsDialog.findViewById(R.id.dialog_options_photo_layout_marcar).setVisibility(View.VISIBLE);
			photoOptionsDialog.findViewById(R.id.dialog_options_photo_bt_marcar).setVisibility(View.VISIBLE);
		}
		photoOptionsDialog.show();
	}
	private void updateMainPhoto()
	{
		Adapter_AddPhoto.mainPhoto = mainPhoto;
		adapter.notifyDataSetChanged();
	}
	private void updateScreen()
	{
		if(imgs.size() > 0)
		{
			findViewById(R.id.new_ad_step1_no_pictures).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.new_ad_step1_no_pictures).setVisibility(View.VISIBLE);
		}
	}
	private void getPhoto()
	{
		Intent intent = new Intent();
		// Asks any app that can supply an image for content; the returned URI is turned into a
		// file path by getPath.
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, ACTIVITY_PICK_PICTURE);
	}
	
	private void takePhoto()
	{
		// The file name is "adclip" plus the current time in milliseconds plus ".jpg", so each
		// capture gets a new file.
		uri_from_camera = path_camera+"adclip"+ System.currentTimeMillis() + ".jpg";
		
		// create Intent to take a picture and return control to the calling application
	    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	
	    File photo = new File(uri_from_camera);
	    Uri path = Uri.fromFile(photo);
	    
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, path); // set the image file name

	    // start the image capture Intent
	    startActivityForResult(intent, ACTIVITY_TAKE_PICTURE);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored and currentImg is left as it was.
		if (resultCode == RESULT_OK) {
			
			String selectedImagePath = "";
			if(requestCode == ACTIVITY_PICK_PICTURE)
			{
				Uri selectedImageUri = data.getData();
				 selectedImagePath = getPath(selectedImageUri);
			}
			else if(requestCode == ACTIVITY_TAKE_PICTURE)
			{
				// the camera saved the picture to the file passed in EXTRA_OUTPUT
				selectedImagePath = uri_from_camera;
			}
			
			// A failed path lookup gives null and is skipped, so nothing is added or replaced.
			if(selectedImagePath!=null)
			{
				loadPhoto(selectedImagePath);
			}
			
			
		}
	}
	
	
	/**
	 * Reads the DATA column of the first row for the URI. A null URI, or any exception such as an
	 * empty cursor or a missing column, returns null.
	 */
	public String getPath(Uri uri) {
	    try
	    {
	    if ( uri != null) 
	    {
           String[] projection = { MediaStore.MediaColumns.DATA };
           Cursor cursor = managedQuery( uri, projection, null, null, null);
           int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
           cursor.moveToFirst();
            return cursor.getString(column_index);
	    } 
	    else return null;
	    }
	    catch(Exception e)
		{
	    	return null;
		}
	}
	
	private void loadPhoto(String selectedImagePath)
	{
		try {
			// The image is scaled down to fit the size limits that NewAd_Step1 exposes.
			bitmap = ShrinkBitmap(selectedImagePath, NewAd_Step1.img_width, NewAd_Step1.img_height);
	    
			// A valid currentImg means replacement; otherwise the image is appended to the end.
			if(currentImg > -1 && imgs.size() > currentImg)
	    	{
            	// If the replaced path was added during this session, only its entry in the
            	// additions list is dropped. Otherwise it was an existing photo, so its file name
            	// without folder or extension goes to the removal list; for example,
            	// "/a/b/x12.jpg" adds "x12". Either way the new path becomes an addition.
            	if(on_close == FROM_EDITAD)
            	{
            		if(EditAd.imgs_adicionar.contains(paths.get(currentImg)))
            			EditAd.imgs_adicionar.remove(EditAd.imgs_adicionar.indexOf(paths.get(currentImg)));
            		else
            			EditAd.imgs_eliminar.add(paths.get(currentImg).substring(paths.get(currentImg).lastIndexOf("/")+1, paths.get(currentImg).lastIndexOf(".")));
            		EditAd.imgs_adicionar.add(selectedImagePath);
            	}
		    	imgs.set(currentImg, bitmap);
		    	paths.set(currentImg, selectedImagePath);
	    	}
	    	else
	    	{
	    		if(on_close == FROM_EDITAD)
            	{
	    			EditAd.imgs_adicionar.add(selectedImagePath);
            	}
	    			
	    		imgs.add(bitmap);
	    		paths.add(selectedImagePath);
	    	}
		    
		    adapter.notifyDataSetChanged();
		    // Resetting currentImg makes the next attach append unless a cell is tapped again. Any
		    // exception in this block is caught and ignored.
		    currentImg = -1;
		    updateScreen();
		    
			} catch(Exception e){
			
		}	
	} 
	
	
	
	
	 
	/**
	 * The first decode reads only the dimensions. The sample size is the larger of the two
	 * rounded-up ratios, and it is applied only when one of them is above 1. Example: a 4000x1500
	 * file with bounds 800x600 gives widthRatio 5 and heightRatio 3, so inSampleSize is 5.
	 */
	private Bitmap ShrinkBitmap(String file, int width, int height){
	 
	   BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
	   bmpFactoryOptions.inJustDecodeBounds = true;
	   Bitmap bitmap = BitmapFactory.decodeFile(file, bmpFactoryOptions);
	 
	   int heightRatio = (int)Math.ceil(bmpFactoryOptions.outHeight/(float)height);
	   int widthRatio = (int)Math.ceil(bmpFactoryOptions.outWidth/(float)width);
	 
	   if (heightRatio > 1 || widthRatio > 1){     
	     if (heightRatio > widthRatio){
	      bmpFactoryOptions.inSampleSize = heightRatio;
	     } else {
	      bmpFactoryOptions.inSampleSize = widthRatio; 
	     }
	   }
	   
	   bmpFactoryOptions.inJustDecodeBounds = false;
	   bitmap = BitmapFactory.decodeFile(file, bmpFactoryOptions);
	   return bitmap;
	}
		
	
	private void deletePhoto()
	{
        	// This bookkeeping runs before the bounds check, so it relies on currentImg already
        	// holding a valid index from a grid tap.
        	if(on_close == FROM_EDITAD)
        	{
        		if(EditAd.imgs_adicionar.contains(paths.get(currentImg)))
        		{
        			EditAd.imgs_adicionar.remove(EditAd.imgs_adicionar.indexOf(paths.get(currentImg)));
        		}
        		else
        		{
        			EditAd.imgs_eliminar.add(paths.get(currentImg).substring(paths.get(currentImg).lastIndexOf("/")+1, paths.get(currentImg).lastIndexOf(".")));
        		}
        	}
			if(currentImg > -1 && currentImg < imgs.size())
			{
				imgs.remove(currentImg);
				paths.remove(currentImg);
				
				// The main index stays the same if the removed cell came after it; otherwise it
				// moves down by one, but not below 0. Example: main 2, delete 1 gives 1; main 2,
				// delete 2 gives 1; main 0, delete 0 gives 0.
				mainPhoto = mainPhoto < currentImg ? mainPhoto : (mainPhoto > 0 ? mainPhoto-1 : 0);
				
				updateMainPhoto();
				updateScreen();
			}
			currentImg = -1;
	}
	@Override
	public void goNewAd() {
		
	}
	
	
	/**
	 * A title-less dialog, 80% of the display width, offering camera, gallery or cancel. On a
	 * 1080-pixel-wide display its width is 864.
	 */
	public class PhotoDialog extends Dialog {
		Button btAutomatic, btManual;
		public PhotoDialog(Context context) {
			super(context);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_attach_photo);
			
			int w = (int) (0.8*EditFotos.this.getWindowManager().getDefaultDisplay().getWidth()); 
			getWindow().setLayout(w, LayoutParams.WRAP_CONTENT);
			
			
			// The local btManual is the camera button; it hides the field of the same name, which
			// stays unset.
			Button btManual = (Button) findViewById(R.id.dialog_attach_photo_bt_camara);
			btManual.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					takePhoto();
					dismiss();
				}
			});
			Button btAutomatic = (Button) findViewById(R.id.dialog_attach_photo_bt_albuns);
			btAutomatic.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getPhoto();	//traz a janela para suas fotos
					dismiss();
				}
			});
			Button btCancelar = (Button) findViewById(R.id.dialog_attach_photo_bt_cancel);
			btCancelar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
					// Clearing currentImg here means a later attach appends instead of overwriting
					// the cell chosen before.
					currentImg = -1;
				}
			});
		}
	}
	
	/**
	 * The per-photo options dialog. Each action uses currentImg, which the grid tap set before
	 * showing it.
	 */
	public class PhotoOptionsDialog extends Dialog {
		Button btAutomatic, btManual;
		public PhotoOptionsDialog(Context context) {
			super(context);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_options_photo);
			
			int w = (int) (0.8*EditFotos.this.getWindowManager().getDefaultDisplay().getWidth()); 
			getWindow().setLayout(w, LayoutParams.WRAP_CONTENT);
			
			
			findViewById(R.id.dialog_options_photo_bt_marcar).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Makes the tapped cell the main photo and refreshes the grid so the adapter
					// marks it.
					mainPhoto = currentImg;
					
					updateMainPhoto();
					dismiss();
				}
			});
			findViewById(R.id.dialog_options_photo_bt_replace).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// currentImg is kept, so the image picked next overwrites this cell in
					// loadPhoto.
					photoDialog.show();
					dismiss();
				}
			});
			findViewById(R.id.dialog_options_photo_bt_delete).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					deletePhoto();
					dismiss();
				}
			});
			findViewById(R.id.dialog_options_photo_bt_cancel).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
					currentImg = -1;
				}
			});
		}
	}
	
	
	
	
	
}
