/*
 * Backs the favourite-news list with rows taken from a static list of Noticia objects shared by
 * all instances. getView recycles rows through a view holder and fills in the title, a fallback
 * text chain, the date and the checkbox state. It shows a placeholder while ImageLoaderNews
 * fetches the thumbnail, sized to the screen. The showBox flag switches each row between a
 * selection checkbox and an arrow. configCelulas styles each newly inflated row from config keys
 * and loads the placeholder bitmap.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syromex.vinews.Noticias.MainActivityNoticias;
import com.syromex.vinews.R;

import java.io.File;
import java.util.ArrayList;

public class Adapter_FavoritesNews extends BaseAdapter 
{
	/**
	 * One loader per adapter, built on the application context rather than the activity.
	 */
	private ImageLoaderNews       imageLoader;
	
    private Activity activity;
    /**
     * Because the list is public and static, every instance and any other class share it, and
     * getCount and getView read it directly.
     */
    public static ArrayList<Noticia> noticias = new ArrayList<Noticia>();
    private LayoutInflater mInflater;
    
    /**
     * When true, rows show the checkbox instead of the arrow. Both getView branches rely on this
     * flag.
     */
    private Boolean showBox 		= false;
    private Boolean show_strapline	= true;
    /**
     * The placeholder is set only inside configCelulas, which getView calls before binding any
     * freshly inflated row. It is decoded again for every new row view.
     */
    private Bitmap no_image;
    
    public Adapter_FavoritesNews(Activity a) 
    {
    	activity 		= a;
        mInflater		= (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader     = new ImageLoaderNews(activity.getApplicationContext());
    }
    
    public void setShowBox(Boolean showBox)
    {
    	this.showBox = showBox;
    }
    
    public void setShow_strapline( Boolean show_strapline ) {
    	this.show_strapline = show_strapline;
    }
    
    public Boolean getShowBox()
    {
    	return showBox;
    }
    
    public int getCount() 
    {
        return noticias.size();
    }

    public Object getItem(int position) 
    {
        return noticias.get(position);
    }

    public long getItemId(int position) 
    {
        return position;
    }
    
    static class ViewHolder 
    {
    	RelativeLayout layoutf;
    	LinearLayout layout;
        ImageView image;
        TextView title;
        TextView strapline;
        TextView pubdate;
        TextView section;
        LinearLayout loading;
        CheckBox selected;
        ImageView seta;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_noticia, null);

            holder = new ViewHolder();
            holder.layout		= (LinearLayout)convertView.findViewById(R.id.row_noticia_layout_noticia);
            holder.image 		= (ImageView)convertView.findViewById(R.id.row_noticia_image);
        	holder.title 		= (TextView)convertView.findViewById(R.id.row_noticia_field_title);
        	holder.strapline 	= (TextView)convertView.findViewById(R.id.row_noticia_field_strapline);
        	holder.pubdate 		= (TextView)convertView.findViewById(R.id.row_noticia_field_pubdate);
        	holder.section 		= (TextView)convertView.findViewById(R.id.row_noticia_field_section);
        	holder.loading		= (LinearLayout)convertView.findViewById(R.id.row_noticia_layout_loading);
        	holder.selected		= (CheckBox)convertView.findViewById(R.id.row_noticia_checkbox);
        	holder.seta			= (ImageView)convertView.findViewById(R.id.row_noticia_seta);
        	holder.layoutf		= (RelativeLayout)convertView.findViewById(R.id.row_first_noticia_noticia);
        	
        	configCelulas(convertView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try
        {
            // The bounds check and the null checks skip binding and return the view unchanged.
            if (position < noticias.size() && holder != null) {
            	if (noticias.get(position) != null) {
            		holder.layout.setVisibility(View.VISIBLE);
            		// The first-story block inside the shared row_noticia layout is hidden; this
            		// list always uses the plain row block.
            		holder.layoutf.setVisibility(View.GONE);
            		
            		Noticia noticia = noticias.get(position);
            		holder.title.setText(noticia.getTitle());
            		// The text falls back from strapline to lead to encoded body. For example, an
            		// empty strapline with the lead "X" shows "X". When show_strapline is false,
            		// this TextView is left with whatever text it already had.
            		if( show_strapline ) {
                		String strap = noticia.getStrapline();
                    	if( strap.length() <= 0 )
                    		strap = noticia.getLead();
                    	if( strap.length() <= 0 ) {
                    		strap = noticia.getEncoded();
                    	}                    	
                    	holder.strapline.setText( strap );
            		}
                	                	
                	holder.pubdate.setText(noticia.getPubDate(activity));                		
                        
                	holder.section.setVisibility(View.GONE);
            		holder.selected.setChecked(noticia.isSelected());
            		
            		// Before the thumbnail loads, the spinner is shown and the image is hidden and
            		// reset to the placeholder, so a recycled row does not show the previous
            		// story's picture.
            		holder.loading.setVisibility(View.VISIBLE);
            		holder.image.setVisibility(View.INVISIBLE);
            		
            		holder.image.setImageBitmap(no_image);                		

            		if(noticia.getThumbnail_url() != null) {
                		
                		if (noticia.getThumbnail_url().length() > 0){
                        	
                            Display display = activity.getWindowManager().getDefaultDisplay();
                            int min = Math.min(display.getWidth(), display.getHeight());
                            
                            String str_url = noticia.getThumbnail_url();                            
                            // The size is 32% of the shorter display side. For example, a
                            // 1080×1920 display gives (int)(1080 × 0.32) = 345.
                            int size = (int)(Math.min(display.getWidth(), display.getHeight()) * 0.32);

                        	if (!str_url.startsWith("http://") && !str_url.startsWith("https://"))
                    			str_url = "http://" + str_url;
                        	
                        	// The ImageView tag is set to "thumb_" + id (for example "thumb_42"),
                        	// and the same name is passed to the loader. The branches without a
                        	// thumbnail reset the tag to "".
                        	String image_name = "thumb_" + noticia.getId(); 
                			holder.image.setTag(image_name);
                			
                			imageLoader.DisplayImage(str_url, image_name, activity, holder.image, holder.loading, size);
                		}
                		else {
                			// With an empty or null URL, the placeholder is shown immediately and
                			// the spinner is hidden.
                			holder.image.setTag("");
                			holder.image.setImageBitmap(no_image);
                            holder.loading.setVisibility(View.INVISIBLE);
                            holder.image.setVisibility(View.VISIBLE);
                		}
            		}
            		else {
            			holder.image.setTag("");
            			holder.image.setImageBitmap(no_image);
                        holder.loading.setVisibility(View.INVISIBLE);
                        holder.image.setVisibility(View.VISIBLE);
            		}
            		
            		// The checkbox is removed with GONE outside selection mode, but the arrow is
            		// only made INVISIBLE in selection mode, so it keeps its space.
            		if(showBox) {
	            		holder.selected.setVisibility(View.VISIBLE);
	            		holder.seta.setVisibility(View.INVISIBLE);
            		} else {
	            		holder.selected.setVisibility(View.GONE);
	            		holder.seta.setVisibility(View.VISIBLE);
            		}
            	}
            }
        }catch (Exception e) {
        }
        
        return convertView;
    }	   
    
	private void configCelulas(View view)
	{
		
		UtilsNews.setStateListDrawable("SECFAVTBBImage", "SECFAVTBTColor", "SECFAVTBBColor", "ECFAVTBBImage", "ECFAVTBTColor", "ECFAVTBBColor", "ECFAVTBBOpacity", view.findViewById(R.id.row_noticia_layout_noticia), activity);
		
		// The image-area background, padding and arrow icon are applied only when the bundled
		// config_version string differs from MainActivityNoticias.configVersion.
		if(!activity.getString(R.string.config_version).equals(MainActivityNoticias.configVersion)) {
		
			UtilsNews.setStateListDrawable("SECFAVTIMAGEBBImage", "SECFAVTIMAGEBTColor", "SECFAVTIMAGEBBImage", "ECFAVTIMAGEBBImage", "ECFAVTIMAGEBTColor", "ECFAVTIMAGEBBColor", "", view.findViewById(R.id.row_noticia_layout_imagem), activity);
		
			MainActivityNoticias.setPadding("ECILeftBorder", "ECITopBorder", "NNBorderRight", "ECIRightBorder", view.findViewById(R.id.row_noticia_holder_imagem), activity);
			
			UtilsNews.setImageDrawable("FAVArrowIcon", (ImageView)view.findViewById(R.id.row_noticia_seta), activity);
		}
		
		// Date, title and strapline each get their own set of font keys, covering type, style,
		// colour, selected colour and size.
		UtilsNews.setFont("ECHOURFAVSType", "ECHOURFAVSTStyle", "ECHOURFAVSTColor", "SECHOURFAVSTColor", "ECHOURFAVSTSize", (TextView)view.findViewById(R.id.row_noticia_field_pubdate));
		
		UtilsNews.setFont("ECHEADFAVSType", "ECHEADFAVSTStyle", "ECHEADFAVSTColor", "SECHEADFAVSTColor", "ECHEADFAVSTSize", (TextView)view.findViewById(R.id.row_noticia_field_title));
		
		UtilsNews.setFont("ECBODYFAVSType", "ECBODYFAVSTStyle", "ECBODYFAVSTColor", "SECBODYFAVSTColor", "ECBODYFAVSTSize", (TextView)view.findViewById(R.id.row_noticia_field_strapline));

		
		// The resource bitmap is decoded first so that it stays in place when NCNPImage.png is
		// missing or empty.
		no_image	= BitmapFactory.decodeResource(activity.getResources(), R.drawable.no_image_news);
		String pathImage = activity.getFilesDir() + "/imgs/NCNPImage.png"; 
		
		if((new File(pathImage)).exists() && (new File(pathImage)).length() > 0) {		
			try
			{
				no_image 	= BitmapFactory.decodeFile(pathImage);
			}
			catch(Exception e)
			{
			}
		}
	}
    
}
