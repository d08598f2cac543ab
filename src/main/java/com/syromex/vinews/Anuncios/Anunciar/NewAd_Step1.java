/*
 * Runs the first step of creating an ad, in which the user gathers photos from the gallery or the
 * camera, sees them in a grid, and can mark a main photo, replace a photo or delete one. The
 * bitmaps and their file paths are kept in two parallel lists indexed together, and currentImg
 * records which grid cell the dialogs act on, with -1 meaning a new photo is appended. Pressing
 * next hands both lists and the main index to NewAd_Step5's static fields. It then fetches child
 * regions in a background task before opening step two. A broadcast saying the ad was inserted
 * closes the activity.
 */
package com.syromex.vinews.Anuncios.Anunciar;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.syromex.vinews.Anuncios.Adapters.Adapter_AddPhoto;
import com.syromex.vinews.Anuncios.Objects.Localizacao;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Webservices.GetChildRegions;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.io.File;
import java.util.ArrayList;

public class NewAd_Step1 extends MainActivity
{
	/**
	 * Target decode size for photos, recomputed in onCreate from the homepage height while keeping
	 * a 4:3 ratio.
	 */
	public static int img_width = 320, img_height = 240;
	private Button bt_anexar;
	private Adapter_AddPhoto adapter;
	public static Intent intent;
	private BroadcastReceiver adInsertedReceiver;
	/**
	 * Index into imgs of the photo marked as main, mirrored into Adapter_AddPhoto.mainPhoto by
	 * updateMainPhoto so the grid can highlight it.
	 */
	private int mainPhoto = 0;
	/**
	 * Grid position the photo dialogs act on; -1 makes loadPhoto append instead of replace, and
	 * each dialog path resets it to -1 when done.
	 */
	private int currentImg = -1;
	public static ArrayList<Localizacao> locsArray = new ArrayList<Localizacao>();
	/**
	 * Static flag checked in onResume; while true the next resume clears all photos and resets the
	 * main index, and it is then set to false so later resumes keep the user's work.
	 */
	public static Boolean newAd = true;
	private Bitmap bitmap;
	/**
	 * Full file path the camera was asked to write to, kept across the camera round trip so
	 * onActivityResult knows which file to load.
	 */
	private String uri_from_camera = "";
	private String path_camera = path + "/anuncios/camera/";
	
	private PhotoDialog photoDialog;
	private PhotoOptionsDialog photoOptionsDialog;
	/**
	 * File paths parallel to imgs: every add, set and remove is applied to both lists at the same
	 * index so they stay aligned.
	 */
	private ArrayList<String> paths;
	private ArrayList<Bitmap> imgs;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_ad_step1);
		// Restores the pending camera file path if the activity was recreated while the camera app
		// was in front.
		if(savedInstanceState != null && savedInstanceState.getString("uri_from_camera") != null)
			uri_from_camera = savedInstanceState.getString("uri_from_camera");
		
		intent = new Intent(getString(R.string.str_package)+".NEWADSTEP1");
		img_width = Homepage.height;
		// Keeps the 4:3 ratio of the 320x240 defaults, e.g. a height of 800 gives 800 * 240 / 320
		// = 600.
		img_height = img_width * 240 / 320;
		
		// The camera writes into this folder, so it is created up front if it is missing.
		File dir = new File(path_camera);
        if(!dir.exists() || !dir.isDirectory())
        {
        	dir.mkdirs();
        }
		
		photoDialog = new PhotoDialog(this);
		photoOptionsDialog = new PhotoOptionsDialog(this);
		imgs = new ArrayList<Bitmap>();
		paths = new ArrayList<String>();
		
		adapter = new Adapter_AddPhoto(this);
		// The adapter reads the same list object the activity mutates, so notifyDataSetChanged
		// alone refreshes the grid after adds and removes.
		Adapter_AddPhoto.images = imgs;
		Adapter_AddPhoto.mainPhoto = mainPhoto;
		GridView grid = (GridView)findViewById(R.id.new_ad_step1_grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
			{
				// Remembers the tapped position so the options dialog's mark, replace and delete
				// actions know which photo to use.
				currentImg = arg2;
				hideShowSetMainPhoto();
			}
		});
		
		bt_anexar = (Button)findViewById(R.id.new_ad_step1_bt_attach);
		bt_anexar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Attaching from the button always appends, so any earlier selection is cleared
				// before the source dialog opens.
				currentImg = -1;
				photoDialog.show();
			}
		});
		findViewById(R.id.new_ad_step1_bt_next).setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				goStep2();
			}
		});
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.wow.AdClip.ADINSERTED");
		adInsertedReceiver = new BroadcastReceiver()
		{
	        @Override
	        public void onReceive(Context context, Intent intent) 
	        {
	        	try
	        	{
	        		// The receiver removes itself before finishing; the exception is ignored
	        		// because onDestroy also tries to unregister it.
	        		unregisterReceiver(adInsertedReceiver);
	        	}
	        	catch(Exception e)
	        	{}
	        	finish();
	        }
	    };
	    registerReceiver(adInsertedReceiver, intentFilter);

	    configBotaoLevelMenu();
	    analytics = getString(R.string.analytics_language)+getString(R.string.analytics_ads)+getString(R.string.analytics_insert_ad);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the pending camera path so the restore in onCreate can read it back.
		outState.putString("uri_from_camera", uri_from_camera);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try
    	{
    		unregisterReceiver(bReceiverKillAll);
    	}
    	catch(Exception e){}
		try
    	{
    		unregisterReceiver(adInsertedReceiver);
    	}
    	catch(Exception e){}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		intent = new Intent(getString(R.string.str_package)+".NEWADSTEP1");
		// Only a fresh ad wipes the lists; coming back from later steps keeps the photos already
		// chosen.
		if(newAd)
		{
			newAd = false;
			imgs.clear();
			paths.clear();
			mainPhoto = 0;
			updateMainPhoto();
			updateScreen();
			adapter.notifyDataSetChanged();
		}
		setLevelMenuSelected(A_ANUNCIAR);
	}
	
	//=========================================================================================================== DIALOG FOTO
	
	public class PhotoDialog extends Dialog
	{
	    Button btAutomatic, btManual;
		
		public PhotoDialog(Context context)
		{
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_attach_photo);
			// Sizes the dialog to 80% of the screen width; the height follows its content.
			int w = (int) (0.8 * getWindowManager().getDefaultDisplay().getWidth());
	    	getWindow().setLayout(w,LayoutParams.WRAP_CONTENT);
		    
		    Button btManual = (Button) findViewById(R.id.dialog_attach_photo_bt_camara);
	        btManual.setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v) 
				{
					takePhoto();
					dismiss();
				}
			});
	        Button btAutomatic = (Button) findViewById(R.id.dialog_attach_photo_bt_albuns);
	        btAutomatic.setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v) 
				{
					getPhoto();
					dismiss();
				}
			});
	        Button btCancelar = (Button) findViewById(R.id.dialog_attach_photo_bt_cancel);
	        btCancelar.setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v)
				{
					dismiss();
					// Cancelling drops the selection so a later attach appends rather than
					// replaces.
					currentImg = -1;
				}
			});
		}
	}
	
	private void hideShowSetMainPhoto()
	{
		// The option to mark as main is hidden when the tapped photo is already the main one.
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
	
	public class PhotoOptionsDialog extends Dialog
	{
	    Button btAutomatic, btManual;
		
		public PhotoOptionsDialog(Context context)
		{
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_options_photo);
			int w = (int) (0.8 * getWindowManager().getDefaultDisplay().getWidth());
	    	getWindow().setLayout(w,LayoutParams.WRAP_CONTENT);
		    
	    	findViewById(R.id.dialog_options_photo_bt_marcar).setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v)
				{
					// Marks the selected grid position as the main photo and pushes the new index
					// to the adapter.
					mainPhoto = currentImg;
					updateMainPhoto();
					PhotoOptionsDialog.this.dismiss();
				}
			});
		    
		    findViewById(R.id.dialog_options_photo_bt_replace).setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v)
				{
					// currentImg is left set here, so the photo chosen next goes through
					// loadPhoto's replace branch at the same index.
					photoDialog.show();
					PhotoOptionsDialog.this.dismiss();
				}
			});
		    
		    findViewById(R.id.dialog_options_photo_bt_delete).setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v)
				{
					deletePhoto();
					PhotoOptionsDialog.this.dismiss();
				}
			});
		    
		    findViewById(R.id.dialog_options_photo_bt_cancel).setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v)
				{
					PhotoOptionsDialog.this.dismiss();
					currentImg = -1;
				}
			});
		}
	}
	
	//========================================================================================================== OPERAÇÕES FOTOS
	
	private void updateMainPhoto()
	{
		Adapter_AddPhoto.mainPhoto = mainPhoto;
		adapter.notifyDataSetChanged();
	}
	
	private void updateScreen()
	{
		// Shows the empty-state view only while no photo has been added.
		if(imgs.size() > 0)
			findViewById(R.id.new_ad_step1_no_pictures).setVisibility(View.GONE);
		else
			findViewById(R.id.new_ad_step1_no_pictures).setVisibility(View.VISIBLE);
	}
    
    private void getPhoto()
	{
        Intent intent = new Intent();
        // Any image type is accepted from the content picker; its result comes back under
        // ACTIVITY_PICK_PICTURE.
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, ACTIVITY_PICK_PICTURE);
	}
	
	private void takePhoto()
	{
		// A timestamped name gives each capture its own file; the path is stored before launching
		// so the result handler can find the photo.
		uri_from_camera = path_camera + "adclip" + System.currentTimeMillis()+".jpg";
		File file = new File(uri_from_camera);
		Uri outputFileUri = Uri.fromFile(file);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		startActivityForResult(intent, ACTIVITY_TAKE_PICTURE);
	}

	private static final int ACTIVITY_PICK_PICTURE = 0;
	private static final int ACTIVITY_TAKE_PICTURE = 1;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled or failed pick and capture results are ignored, and an unknown request code
		// leaves the path empty.
		if(resultCode == RESULT_OK)
		{
			String selectedImagePath = "";
			if (requestCode == ACTIVITY_PICK_PICTURE)
			{
				Uri selectedImageUri = data.getData();
				selectedImagePath = getPath(selectedImageUri);
			}
			else if (requestCode == ACTIVITY_TAKE_PICTURE)
			{
				selectedImagePath = uri_from_camera;
			}
			// getPath returns null when the picked URI has no file-path column, and then nothing
			// is loaded.
			if(selectedImagePath != null)
			{
				loadPhoto(selectedImagePath);
			}
		}
	}

	public String getPath(Uri uri)
	{
		String result = null;
	    if(uri != null)
	    {
	    	String[] projection = {MediaStore.Images.Media.DATA};
		    Cursor cursor = managedQuery(uri, projection, null, null, null);
		    // A missing cursor or a missing DATA column both end up as index -1, which skips the
		    // read and leaves the result null.
		    int column_index = cursor != null ? cursor.getColumnIndex(MediaStore.Images.Media.DATA) : -1;
		    if(column_index != -1 && cursor.moveToFirst())
		    	result = cursor.getString(column_index);
	    }
	    return result;
	}
	
	private void loadPhoto(String selectedImagePath)
	{
		try 
        {
        	bitmap = ShrinkBitmap(selectedImagePath, img_width, img_height);
        	// Replaces in place only when currentImg points at an existing photo; otherwise the
        	// photo is appended at the end of both lists.
        	if(currentImg > -1 && imgs.size() > currentImg)
        	{
        		imgs.set(currentImg, bitmap);
        		paths.set(currentImg, selectedImagePath);
        	}
        	else
        	{
        		imgs.add(bitmap);
        		paths.add(selectedImagePath);
        	}
        	adapter.notifyDataSetChanged();
        	// The selection is cleared after loading so the next attach appends.
        	currentImg = -1;
        	updateScreen();
        }
        catch(Exception e)
        {}
		
	}
	
	private Bitmap ShrinkBitmap(String file, int width, int height)
	{
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(file, bmpFactoryOptions);
		// Ratios are rounded up so the decoded image does not exceed the target, e.g. 2048x1536
		// against 320x240 gives ceil(6.4) = 7 for both, so inSampleSize becomes 7.
		int heightRatio = (int)Math.ceil(bmpFactoryOptions.outHeight/(float)height);
		int widthRatio = (int)Math.ceil(bmpFactoryOptions.outWidth/(float)width);
		if (heightRatio > 1 || widthRatio > 1)
		{
			if(heightRatio > widthRatio)
		     	bmpFactoryOptions.inSampleSize = heightRatio;
		    else 
		    	bmpFactoryOptions.inSampleSize = widthRatio;
		}
		// The first decode only filled in the image's dimensions; this second pass decodes the
		// pixels at the chosen sample size.
		bmpFactoryOptions.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(file, bmpFactoryOptions);
		return bitmap;
	}
	
	private void deletePhoto()
	{
		// Only acts on a valid position; the selection is cleared either way.
		if(currentImg > -1 && currentImg < imgs.size())
		{
			imgs.remove(currentImg);
			paths.remove(currentImg);
			// Keeps the main index pointing at the same photo, or at a neighbor, after removal.
			// With main 2, deleting 1 gives 1 and deleting 3 leaves 2. Deleting the main photo 2
			// moves it to 1, and deleting photo 0 while it is main keeps 0.
			mainPhoto = mainPhoto < currentImg ? mainPhoto : mainPhoto > 0 ? mainPhoto-1 : 0;
			updateMainPhoto();
			updateScreen();
		}
		currentImg = -1;
	}
	
	//=========================================================================================================== BOTÕES MENUS

	private void goStep2()
	{
		// Later steps read the photos through these static fields, sharing the same list objects
		// rather than copies.
		NewAd_Step5.imgs = imgs;
		NewAd_Step5.paths = paths;
		NewAd_Step5.mainPhoto = mainPhoto;
		getLocalizacao();
	}
	
	/**
	 * Empty override so the new-ad menu action does nothing while this screen is already showing.
	 */
	@Override
	public void goNewAd() { }
	
	//==================================================================================================================== THREADS
	
	private class GetLocalizacaoTask extends AsyncTask<Object, Object, Object>
	{
		private ProgressDialog progressDialog = new ProgressDialog(NewAd_Step1.this);
		private Boolean noConnection = false;
		private GetChildRegions getChildRegions;
		
		@Override
		protected Object doInBackground(Object... params) 
		{
			// Without a connection the task skips the request and sets a flag, and onPostExecute
			// shows the connection error instead of moving on.
			if(Utils.checkConnection(NewAd_Step1.this))
			{
				getChildRegions = new GetChildRegions(NewAd_Step1.this);
				// Child regions are requested for the location currently selected on the homepage.
				getChildRegions.setIdLoc(Homepage.localizacao.getId());
				getChildRegions.execute();
			}
			else
				noConnection = true;
			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			// A cancellable dialog lets the user back out, which triggers the cancel listener set
			// in getLocalizacao.
			progressDialog.setCancelable(true);
			noConnection = false;
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			progressDialog.dismiss();
			if(noConnection)
			{
				connectionDialog.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
			}
			else
			{
				// The fetched regions are stored statically for step two to read, then step two is
				// opened, reusing its existing instance if one is already in the task.
				locsArray = getChildRegions.getParent_locs();
				Intent itemintent = new Intent(getString(R.string.str_package)+".NEWADSTEP2");
				itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(itemintent);
			}
		}
	}
	private void getLocalizacao()
	{
		final GetLocalizacaoTask getLocalizacaoTask = new GetLocalizacaoTask();
		getLocalizacaoTask.execute();
		// Cancelling the progress dialog cancels the task, so AsyncTask skips onPostExecute and
		// step two is not opened.
		getLocalizacaoTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				getLocalizacaoTask.cancel(true);
				getLocalizacaoTask.progressDialog.dismiss();
			}
		});
	}
}
