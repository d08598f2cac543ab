/*
 * Binds a list of Noticia items to list rows, where each inflated row holds two alternative cells,
 * a large highlighted one and a regular one, and only one is visible at a time. Row 0 uses the
 * highlighted cell when highlight_first_news is on and that item's content URL is non-empty; every
 * other row uses the regular cell. A new row is styled once by configCelulas, which also loads the
 * placeholder bitmaps, and is then cached through its ViewHolder tag. populaCelula fills the texts
 * and hands the picture to ImageLoaderNews with a target size derived from the screen's shorter
 * side.
 */
package com.syromex.vinews.Noticias.Objects;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syromex.vinews.Noticias.MainActivityNoticias;
import com.syromex.vinews.R;

import java.io.File;
import java.util.ArrayList;

public class Adapter_Noticias extends BaseAdapter {

	/**
	 * Built from the application context; its cache is cleared whenever setNoticias installs a new
	 * list.
	 */
	private ImageLoaderNews	imageLoader;
	
	/**
	 * Highlighting also needs a non-empty content URL on item 0; with an empty URL, row 0 falls
	 * back to the regular cell.
	 */
	private Boolean highlight_first_news = true;
	private Boolean show_section = true;
	/**
	 * When false, populaCelula never writes the strapline view, so it keeps whatever text the
	 * layout or a previous binding left there.
	 */
	private Boolean show_strapline = true;
	private ArrayList<Noticia> noticias = new ArrayList<Noticia>();
	/**
	 * Both placeholders stay null until configCelulas runs for the first inflated row, which
	 * getView always does before any populaCelula call reads them.
	 */
	private Bitmap no_first_image;
	private Bitmap no_image;
		
	private LayoutInflater mInflater;
	private Activity activity;
	
	public Adapter_Noticias(Activity activity){			
		this.activity = activity;		
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoaderNews(activity.getApplicationContext());		
	}
	
	public void setShowSection(Boolean show_section){
		this.show_section = show_section;
	}
	
	/**
	 * Keeps the caller's list instance rather than a copy and clears the image cache first; the
	 * list view only redraws once the caller triggers a data-set change on the adapter.
	 */
	public void setNoticias(ArrayList<Noticia> noticias){	
		imageLoader.clearCache();
		System.gc();
		this.noticias = noticias;
	}
	
	/**
	 * Returns the same instance the adapter reads from, so changes made by the caller show up on
	 * the next bind.
	 */
	public ArrayList<Noticia> getNoticias(){			
		return this.noticias;
	}

    public void setHighlight_first_news(Boolean highlight_first_news){
		this.highlight_first_news = highlight_first_news;
	}
	
	public void setShow_strapline(Boolean show_strapline){
		this.show_strapline = show_strapline;
	}
	
	
	@Override
	public int getCount() {		
		return noticias.size();
	}

	@Override
	public Object getItem(int position) {
		// Yields the position index, not the Noticia; the item itself is reached through
		// getNoticias().get(position).
		return position;
	}

	@Override
	public long getItemId(int position) {		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
           // A ViewHolder keeps references to children views to avoid unneccessary calls
           // to findViewById() on each row.
           ViewHolder holder;
           // When convertView is not null, we can just reuse it directly, there is no need
           // to re-inflate it, we just need to update the content.
           if (convertView == null) {
               // Every row inflates the same layout, which holds both cells, so a recycled view
               // can serve either row 0 or any other row.
               convertView = mInflater.inflate(R.layout.row_noticia, null);
               // Creates a ViewHolder and store references to the children views
               // we want to bind data to.
               holder = new ViewHolder();
               holder.layout = (LinearLayout)convertView.findViewById(R.id.row_noticia_layout_noticia);
               holder.image = (ImageView)convertView.findViewById(R.id.row_noticia_image);                              
               holder.title = (TextView)convertView.findViewById(R.id.row_noticia_field_title);
               holder.strapline = (TextView)convertView.findViewById(R.id.row_noticia_field_strapline);   
               holder.pubdate = (TextView)convertView.findViewById(R.id.row_noticia_field_pubdate);
               holder.section = (TextView)convertView.findViewById(R.id.row_noticia_field_section);  
               holder.loading = (LinearLayout)convertView.findViewById(R.id.row_noticia_layout_loading);
               holder.layoutf = (RelativeLayout)convertView.findViewById(R.id.row_first_noticia_noticia);
               holder.imagef = (ImageView)convertView.findViewById(R.id.row_first_noticia_image);
               holder.titlef = (TextView)convertView.findViewById(R.id.row_first_noticia_field_title);
               holder.straplinef = (TextView)convertView.findViewById(R.id.row_first_noticia_field_strapline);           
               holder.pubdatef = (TextView)convertView.findViewById(R.id.row_first_noticia_field_pubdate);
               holder.sectionf = (TextView)convertView.findViewById(R.id.row_first_noticia_field_section);
               holder.loadingf = (LinearLayout)convertView.findViewById(R.id.row_first_noticia_layout_loading);               
               // Apply the configured styles to the new row.
               configCelulas(convertView);
               convertView.setTag(holder);
           } else {
               // Get the ViewHolder back to get fast access to the TextViews.
               holder = (ViewHolder) convertView.getTag();
           }          
          
			try {
				// Guards against a position past the end of a list that was swapped out, and
				// against a null holder or item.
				if(position < noticias.size() && holder != null && noticias.get(position) != null){
					//If Is the highlight News
					if( position == 0 && highlight_first_news && noticias.get(position).getContent_url().length() > 0 ){
						holder.layoutf.setVisibility(View.VISIBLE);
						holder.layout.setVisibility(View.GONE);
						populaCelula(holder.imagef, holder.titlef, holder.straplinef, holder.pubdatef, 
								holder.sectionf, holder.loadingf, position, no_first_image);
											
					}else{
						holder.layout.setVisibility(View.VISIBLE);		
						holder.layoutf.setVisibility(View.GONE);						
						populaCelula(holder.image, holder.title, holder.strapline, 
								holder.pubdate, holder.section, holder.loading, position, no_image);	
					}
				}
			} catch (Exception e) {}
           
        
       return convertView;
	}
	
	
	/**
	 * Receives the necessary objects to populate the cells
	 * @param image
	 * @param title
	 * @param strapline
	 * @param date
	 * @param section
	 * @param loading
	 * @param position
	 */
	private void populaCelula(ImageView image, TextView title,
			TextView strapline, TextView date, TextView section,
			LinearLayout loading, int position,Bitmap no_bmp) 
	{		
		
		// Each call sets the title, date, section and image state explicitly, because a recycled
		// row still carries the previous item's values.
		title.setText(noticias.get(position).getTitle());
		//If we are showing strapline
		if( show_strapline ){
			// Falls back from strapline to lead to encoded text, taking the first non-empty one;
			// if all three are empty the view shows an empty string.
			String strap=noticias.get(position).getStrapline();	
			if(strap.length()<=0)
				strap=noticias.get(position).getLead();
			if(strap.length()<=0)
				strap=noticias.get(position).getEncoded();
			 strapline.setText(strap);
		}
		// The date text comes from the item and is formatted with the activity passed in.
		date.setText(noticias.get(position).getPubDate(activity));		
	
		//If show the news section
		if( show_section ){
			section.setVisibility(View.VISIBLE);			
			section.setText(noticias.get(position).getCategory());
		}else{
			// INVISIBLE rather than GONE, so the section keeps its space and the row height stays
			// the same with or without it.
			section.setVisibility(View.INVISIBLE);
		}		
		
		// Starts in the loading state: spinner shown, image hidden; the loader receives the
		// loading view and is handed the job of swapping it for the image.
		loading.setVisibility(View.VISIBLE);
		image.setVisibility(View.INVISIBLE);
		image.setImageBitmap(no_image);
		
		// A null thumbnail URL and an empty one both end in the placeholder, with an empty tag and
		// no loader call.
		if(noticias.get(position).getThumbnail_url()==null)
		{
			image.setTag("");
			image.setImageBitmap(no_bmp);	
			loading.setVisibility(View.INVISIBLE);
			image.setVisibility(View.VISIBLE);
		}
		else
		{
			if( noticias.get(position).getThumbnail_url().length() > 0 ){			
				//Obtem a image com 25% da largura do ecra
				Display display = activity.getWindowManager().getDefaultDisplay();
				
				String image_name;
				String str_url;		
				int size;
				
				Math.min(display.getWidth(), display.getHeight());
				
				//If we are loading the first news image			
				if( position == 0 && highlight_first_news && noticias.get(position).getContent_url().length() > 0 ) {
					
					// The highlighted cell loads the item's content URL under the plain id as its
					// image name.
					image_name = noticias.get(position).getId();				
					str_url=noticias.get(position).getContent_url();	
					
					// The full shorter screen side; on a 720x1280 screen size is 720.
					size=Math.min(display.getWidth(), display.getHeight());
                    
					// On displays 320 pixels high or less, a URL path segment images/l/ is swapped
					// for images/m/.
					if(activity.getWindowManager().getDefaultDisplay().getHeight()<=320){
						str_url = str_url.replace("images/l/", "images/m/");
					}
					
				}else{
					// The thumb_ prefix keeps a thumbnail's name apart from the full image of the
					// same id.
					image_name = "thumb_" + noticias.get(position).getId();
					str_url=noticias.get(position).getThumbnail_url();
					
					// A quarter of the shorter side; on a 720x1280 screen, 720 * 0.25 = 180
					// pixels.
					size=(int) (Math.min(display.getWidth(), display.getHeight())*0.25);

				}
				
				if(!str_url.startsWith("http://") && !str_url.startsWith("https://")){
					str_url = "http://" + str_url;
				}							

				// The tag holds the name of the image this view now expects, and is replaced on
				// each rebind of a recycled row.
				image.setTag(image_name);
				imageLoader.DisplayImage(str_url, image_name, activity,image,loading,size);
						
			} else {			
				image.setTag("");
				image.setImageBitmap(no_bmp);	
				loading.setVisibility(View.INVISIBLE);
				image.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	
	/**
	 * Config cells styles
	 */
	private void configCelulas(View convertView){
		//Styles for Highlights cells				
		UtilsNews.setStateListDrawable(
				"FNSCBImage",
				"FNSCBTColor", 
				"FNSCBBColor", 
				"FNCBImage", 
				"FNCBTColor", 
				"FNCBBColor", 	
				"FNCBOPercentage", 			
				convertView.findViewById(R.id.row_first_noticia_layout_desc),
				activity);
		
		// This call passes an empty string for the percentage key, unlike the description-area
		// call just above it.
		UtilsNews.setStateListDrawable(
				"FNSIBImage",
				"FNSIBTColor", 
				"FNSIBBColor", 
				"FNIBImage", 
				"FNIBTColor", 
				"FNIBBColor", 
				"",
				convertView.findViewById(R.id.row_first_noticia_noticia),
				activity);

		
		MainActivityNoticias.setPadding(
				"FNBorderLeft",
				"FNBorderTop",
				"FNBorderRight",
				"FNBorderBottom",
				convertView.findViewById(R.id.row_first_noticia_image), activity);										
		
		
		UtilsNews.setImageDrawable(
				"FNCArrow",
				(ImageView)convertView.findViewById(R.id.row_first_noticia_seta),
				activity);			
						
		
		UtilsNews.setFont(		
				"FNCTFType",
				"FNCTFStyle",
				"FNCTFColor",
				"FNSCTFColor",
				"FNCTFSize",
				(TextView)convertView.findViewById(R.id.row_first_noticia_field_pubdate));
				
		UtilsNews.setFont(
				"FNCSFType",
				"FNCSFStyle",
				"FNCSFColor",
				"FNSCSFColor",
				"FNCSFSize",
				(TextView)convertView.findViewById(R.id.row_first_noticia_field_section));
		
		UtilsNews.setFont(
				"FNHFType",
				"FNHFStyle",
				"FNHFColor",
				"FNSHFColor",
				"FNHFSize",
				(TextView)convertView.findViewById(R.id.row_first_noticia_field_title));
		
		UtilsNews.setFont(
				"FNBFType",
				"FNBFStyle",
				"FNBFColor",
				"FNSBFColor",
				"FNBFSize",
				(TextView)convertView.findViewById(R.id.row_first_noticia_field_strapline));
		
		// The bundled drawable is the default; a non-empty NPImage.png in the app's files
		// directory replaces it. This reload repeats for each newly inflated row.
		no_first_image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.no_image_news_first);
		if(new File(activity.getFilesDir() + "/imgs/NPImage.png").exists() && (new File(activity.getFilesDir() + "/imgs/NPImage.png")).length()>0){
    		try {
    			no_first_image = BitmapFactory.decodeFile(activity.getFilesDir() + "/imgs/NPImage.png");
    		} catch (Exception e) {}
    	}
		
		//Styles for Latest News cells
		UtilsNews.setStateListDrawable(
				"NCSBImage",
				"NCSBTColor", 
				"NCSBBColor", 
				"NCBImage", 
				"NCBTColor", 
				"NCBBColor", 
				"NCBOPercentage",
				convertView.findViewById(R.id.row_noticia_layout_noticia),
				activity);		
		
		//Only restyle the image holder when the loaded config version
		//differs from the bundled one
		if(!activity.getString(R.string.config_version).equals(MainActivityNoticias.configVersion)){
			
			// MainActivityNoticias.configVersion is set by ConfigNoticiasHandler from the
			// configVersion element, so the image holder, its padding and its arrow keep the
			// layout's own look until a differing configuration has been parsed.
			UtilsNews.setStateListDrawable(
					"NISBImage",
					"NISTColor", 
					"NISBColor", 
					"NCPBImage", 
					"NITColor", 
					"NIBColor", 
					"",
					convertView.findViewById(R.id.row_noticia_layout_imagem),
					activity);						
			
			
			MainActivityNoticias.setPadding(
					"NNBorderLeft",
					"NNBorderTop",
					"NNBorderRight",
					"NNBorderBottom",
					convertView.findViewById(R.id.row_noticia_holder_imagem), activity);
			
			
			UtilsNews.setImageDrawable(
					"NCArrow",
					(ImageView)convertView.findViewById(R.id.row_noticia_seta),
					activity);				
		}	

		UtilsNews.setFont(
				"NCTFType",
				"NCTFStyle",
				"NCTFColor",
				"NCSTFColor",
				"NCTFSize",
				(TextView)convertView.findViewById(R.id.row_noticia_field_pubdate));
		
		UtilsNews.setFont(
				"NCSFType",
				"NCSFStyle",
				"NCSFColor",
				"NCSSFColor",
				"NCSFSize",
				(TextView)convertView.findViewById(R.id.row_noticia_field_section));
		
		UtilsNews.setFont(
				"NHFType",
				"NHFStyle",
				"NHFColor",
				"NSHFColor",
				"NHFSize",
				(TextView)convertView.findViewById(R.id.row_noticia_field_title));
				
		UtilsNews.setFont(
				"NBFType",
				"NBFStyle",
				"NBFColor",
				"NSBFColor",
				"NBFSize",
				(TextView)convertView.findViewById(R.id.row_noticia_field_strapline));
				
		// Same override scheme as the highlighted placeholder, using NCNPImage.png for regular
		// cells.
		no_image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.no_image_news);
		if(new File(activity.getFilesDir() + "/imgs/NCNPImage.png").exists() && (new File(activity.getFilesDir() + "/imgs/NCNPImage.png")).length()>0){
    		try {
    			no_image = BitmapFactory.decodeFile(activity.getFilesDir() + "/imgs/NCNPImage.png");
    		} catch (Exception e) {}
    	}
				
	}
	
	
	/**
	 * Fields without the f suffix point to the regular cell and fields with it to the highlighted
	 * cell, both found in the same inflated row.
	 */
	static class ViewHolder {
		LinearLayout layout;
        ImageView image;
        TextView title;
        TextView strapline;
        TextView pubdate;
        TextView section;
        LinearLayout loading;
        RelativeLayout layoutf;
        ImageView imagef;
        TextView titlef;
        TextView straplinef;
        TextView pubdatef;
        TextView sectionf;
        LinearLayout loadingf;
    }
}
