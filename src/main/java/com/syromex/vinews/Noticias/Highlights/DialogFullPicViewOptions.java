/*
 * A compact pop-up over a full-size picture that offers save, send and cancel. The caller must
 * supply both the decoded bitmap and its file path before the dialog is shown. Saving writes the
 * in-memory bitmap as a JPEG into a folder named after the app on external storage, while sending
 * shares the original file path through a chooser. Every button closes the dialog after its action
 * runs.
 */
package com.syromex.vinews.Noticias.Highlights;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Toast;

import com.syromex.vinews.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class DialogFullPicViewOptions extends Dialog{
	public AlertDialog alertDialog;
	public AlertDialog connectionDialog;
	private Activity activity;
	private Bitmap photo = null;
	private String pathName;

	public DialogFullPicViewOptions(Activity a) {
		super(a);
		activity = a;
		
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_full_pic_view_options);
        
        // The dialog is 80% of the display width, truncated to an int: a 1080 px wide screen gives
        // 864 px, and the height wraps its content.
        int layout_width = (int)((double)a.getWindowManager().getDefaultDisplay().getWidth() * 0.8);
        getWindow().setLayout(layout_width, LayoutParams.WRAP_CONTENT);
        
     // ADCLIP
        alertDialog = new AlertDialog.Builder(a).create();
        alertDialog.setTitle(R.string.adclip);
        alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        
        // CONNECTION
        connectionDialog = new AlertDialog.Builder(a).create();
		connectionDialog.setTitle(R.string.ooopsss);
		connectionDialog.setMessage(a.getString(R.string.error_connection));
		connectionDialog.setButton(a.getString(R.string.definicoes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Any failure to open the wireless settings screen is swallowed, so the button
				// then only closes the dialog.
				try {
					a.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				} catch (Exception ex) {}
			}
		});
		connectionDialog.setButton2(a.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
        
		// Listener Botões
		findViewById(R.id.dialog_full_pic_view_options_bt_save_to_album).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The save runs synchronously on the click before the dialog closes, so its toast
				// appears after the dialog is gone.
				saveToAlbum();
				dismiss();
			}
		});
		
		findViewById(R.id.dialog_full_pic_view_options_bt_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				send();
				dismiss();
			}
		});
		
		findViewById(R.id.dialog_full_pic_view_options_bt_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dismiss();
			}
		});
		
		
	}
	
	/**
	 * Requires setPhoto and setPathName to have been called first. Creates the app folder when it
	 * is missing and keeps the file name taken from pathName.
	 */
	private void saveToAlbum(){
		
		File sdImageMainDirectory = null;
        File sdCardDirectory = new File(Environment.getExternalStorageDirectory().toString()+"/"+activity.getString(R.string.app_short_name));
        if(!sdCardDirectory.exists() || !sdCardDirectory.isDirectory()){
        	sdCardDirectory.mkdirs();
        }
        // The substring keeps the leading slash, for example "/data/pics/a.jpg" gives "/a.jpg".
        // File(parent, child) still resolves this inside sdCardDirectory, giving
        // ".../<app_short_name>/a.jpg".
        sdImageMainDirectory = new File(sdCardDirectory, pathName.substring(pathName.lastIndexOf("/")));
			
			// 100 is the highest JPEG quality, so the least detail is lost when the bitmap is
			// re-encoded.
			int quality = 100;

			try {
				FileOutputStream out = new FileOutputStream(sdImageMainDirectory);
				BufferedOutputStream bos = new BufferedOutputStream(out, 8190);
				
				// The bitmap is always written as JPEG, whatever format the source file had, and
				// it replaces any file of the same name.
				photo.compress(Bitmap.CompressFormat.JPEG, quality, bos);
				bos.flush();
				bos.close();
				
				Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.image_saved_success), Toast.LENGTH_SHORT).show();
	        } catch(Exception e) {
	        	// Any I/O or compression failure inside the try shows the error toast instead of
	        	// the success toast.
	        	Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.image_saved_error), Toast.LENGTH_SHORT).show();
	        }
	
		
	}
	
	/**
	 * Shares the file on disk named by pathName rather than the bitmap in memory, and lets the
	 * user pick the target app.
	 */
	private void send(){
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("image/jpg");
		emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///"+pathName));
		activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.chooser)));
	}
	
	/* Getter & Setter
	 --------------------------------------------------------------*/
	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}
	public void setPathName(String pathName) {
		this.pathName = pathName;
	}

	
}
