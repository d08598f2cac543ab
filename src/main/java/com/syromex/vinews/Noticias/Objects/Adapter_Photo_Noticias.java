/*
 * Shows a strip of news photos whose file names are filled in position by position.
 * setPhotos(size) first fills the list with nulls, and setPhoto then stores each name as it
 * becomes available. Each time a row is bound, getView posts that row's position to the Latest or
 * Highlights handler, chosen by modulo. It then shows the stored file from the news folder under
 * MainActivity.path, or the placeholder bitmap.
 */
package com.syromex.vinews.Noticias.Objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syromex.vinews.MainActivity;
import com.syromex.vinews.Noticias.Highlights.Highlights;
import com.syromex.vinews.Noticias.Latest.Latest;
import com.syromex.vinews.Noticias.MainActivityNoticias;
import com.syromex.vinews.R;

import java.io.File;
import java.util.ArrayList;

public class Adapter_Photo_Noticias extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<String> photos = new ArrayList<String>();
	/**
	 * Bundled placeholder, replaced by a non-empty NPImage.png in the files directory when one
	 * exists, as in Adapter_Noticias.
	 */
	private Bitmap no_first_image;
	private Context context;
	/**
	 * Compared with LAST and HIGHLIGHT to choose which module's handler is told about bound
	 * positions; setModulo must be called before the first getView.
	 */
	private String modulo;
	
	private final String LAST = "Last";
	private final String HIGHLIGHT = "Highlight";
	
	public Adapter_Photo_Noticias(Context context) {
		this.context = context;
		this.mInflater = LayoutInflater.from(this.context);
		this.photos = new ArrayList<String>();
		
		this.no_first_image = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_image_news_first);
		if(new File(context.getFilesDir() + "/imgs/NPImage.png").exists() && (new File(context.getFilesDir() + "/imgs/NPImage.png")).length()>0){
    		try {
    			no_first_image = BitmapFactory.decodeFile(context.getFilesDir() + "/imgs/NPImage.png");
    		} catch (Exception e) {}
    	}
    }
	
	public void setModulo(String modulo){
		this.modulo = modulo;
	}
	
	/**
	 * Replaces the list with size null entries, so getCount already reports the final count before
	 * any file name is known.
	 */
	public void setPhotos(int size){
		this.photos = new ArrayList<String>();
		for(int i = 0; i < size; i++){
			this.photos.add(null);
		}	
	}
	
	public void setPhoto(int pos, String imgPath){
		// Positions at or past the current size are ignored rather than growing the list.
		if(pos < this.photos.size()){
			this.photos.set(pos, imgPath);
		}	
	}
	
	public int getCount() {
        return this.photos.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.photo_news, null);
            holder = new ViewHolder();
            holder.image = (ImageView)convertView.findViewById(R.id.photo_news_image);
            holder.progress = (LinearLayout)convertView.findViewById(R.id.photo_news_progress);
            convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }
        try {
        	// A fresh Message carries only the position in arg1, posted every time this position
        	// is bound.
        	Message msg = new Message();
        	msg.arg1 = position;
        	
        	if(this.modulo.equals(this.LAST)){
        		Latest.handlerPhotosViewLast.sendMessage(msg);
        	} else if (this.modulo.equals(this.HIGHLIGHT)){
        		Highlights.handlerPhotosViewHighlights.sendMessage(msg);
        	}  
        	
        	holder.image.setImageBitmap(no_first_image);      	
        	holder.progress.setVisibility(View.VISIBLE);
        	holder.image.setVisibility(View.GONE);
        	MainActivityNoticias.setPadding (
   				 "NPNBorderLeft",
   				 "NPNBorderTop",
   				 "NPNBorderRight",
   				 "NPNBorderBottom",
   				 holder.image,
   				 context);      	
     	        
        	// While an entry is still null, this call throws and the outer catch ends the bind,
        	// leaving the progress indicator visible and the image hidden.
        	if(this.photos.get(position).length() > 0){        		
        		try{
        		String pathName = MainActivity.path + "/noticias/" + this.photos.get(position);
        		// A missing file leaves the placeholder that was set just above.
        		if(new File(pathName).exists()){        				
        			holder.image.setImageBitmap(BitmapFactory.decodeFile(pathName));	
        		}       
        		}catch(Exception e){        			 
        			holder.image.setImageBitmap(no_first_image);	
        		}
        	}else{
        		holder.image.setImageBitmap(no_first_image);	
        	}
        	holder.image.setVisibility(View.VISIBLE);
        	holder.progress.setVisibility(View.GONE);
        } catch (Exception e) {}

        return convertView;
	}

	static class ViewHolder {
		ImageView image;
        LinearLayout progress;        
    }
	
}
