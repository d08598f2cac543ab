/*
 * Feeds a Gallery with photos stored on disk. Each entry in the static photos list is a file base
 * name, and each view decodes "<MainActivity.path>/anuncios/<name>.jpg" into a fresh ImageView.
 */
package com.syromex.vinews.Anuncios.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.syromex.vinews.MainActivity;

import java.io.File;
import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter { 

    /**
     * Base names without the ".jpg" extension, shared across all instances.
     */
    public static ArrayList<String> photos=new ArrayList<String>();
	public static float zoomControler= 1.0f;
    
    private Context mContext;
 
    public ImageAdapter(Context c) {
        mContext = c;
    }
 
    public int getCount() {
        return photos.size();
    } 
    
    /**
     * This returns the position itself, not the photo name.
     */
    public Object getItem(int position) {
        return position;
    }                
  
    public long getItemId(int position) {
        return position;
    }
      
    /**
     * A new ImageView is built and the file decoded on every call; convertView is never reused.
     */
    public View getView(int position, View convertView, ViewGroup parent) {  
        ImageView imageView = new ImageView(mContext);                  
        try{
        	
        	String pathName="";
        	
        	
			File direct = new File(MainActivity.path+"/anuncios");

            // The folder is created if it is missing. If the file cannot be decoded, decodeFile
            // returns null, and the view is left without an image.
            if(!direct.exists() || !direct.isDirectory())                
                direct.mkdirs();   

           	pathName=direct+"/"+photos.get(position)+".jpg";            
			
        	Bitmap bmp=BitmapFactory.decodeFile(pathName);
			
	        imageView.setImageBitmap(bmp);         	        
	        imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));  	        
	        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);         
	        imageView.setPadding(0, 0, 0, 0);  
        }catch(Exception e){}  	             
        return imageView;
    }    
}
