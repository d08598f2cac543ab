/*
 * Shows search results, one Noticia per row, with title, date, hour and section. Date and hour
 * both come from getDateFormated on the same item, using the two format strings formato_data and
 * formato_hora_min from resources. Rows follow the ViewHolder pattern: configCelulas styles a row
 * once when it is inflated, and later binds only set text. getItem and getItemId both return the
 * position.
 */
package com.syromex.vinews.Noticias.Objects;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syromex.vinews.R;

import java.util.ArrayList;

public class Adapter_SearchesResults extends BaseAdapter {
	
	/**
	 * Starts empty so getCount is 0 before any results are set.
	 */
	private ArrayList<Noticia> noticias = new ArrayList<Noticia>();
	private LayoutInflater mInflater;
	private Activity activity;
	
	public Adapter_SearchesResults(Activity activity){		
		this.activity = activity;
		this.mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}
	
	/**
	 * Stores the caller's list instance without copying or notifying; the list view only refreshes
	 * once the caller signals a data-set change.
	 */
	public void setNoticias(ArrayList<Noticia> noticias){		
		this.noticias = noticias;
	}
	
	@Override
	public int getCount() {
		return noticias.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position index, not the Noticia.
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
               convertView = mInflater.inflate(R.layout.row_pesquisa, null);

               // Creates a ViewHolder and store references to the children views
               // we want to bind data to.
               holder = new ViewHolder();
                                        
               holder.title = (TextView)convertView.findViewById(R.id.row_pesquisa_field_title);
               holder.date = (TextView)convertView.findViewById(R.id.row_pesquisa_field_date);  
               holder.hour = (TextView)convertView.findViewById(R.id.row_pesquisa_field_hour);
               holder.section = (TextView)convertView.findViewById(R.id.row_pesquisa_field_section);  
              
               // Apply the configured styles to the new row.
               configCelulas(convertView);                             
               convertView.setTag(holder);
           } else {
               // Get the ViewHolder back to get fast access to the TextViews.
               holder = (ViewHolder) convertView.getTag();
           }          
          
		   try {
			   // The bounds and null checks skip the bind and return the row unchanged if the list
			   // shrank or holds a null item.
			   if(position < noticias.size() && holder != null && noticias.get(position) != null){
					holder.title.setText(noticias.get(position).getTitle());
					// The same timestamp yields both views; only the format string from resources
					// differs between date and hour.
					holder.date.setText(noticias.get(position).getDateFormated(activity.getString(R.string.formato_data)));
					holder.hour.setText(noticias.get(position).getDateFormated(activity.getString(R.string.formato_hora_min)));	
					holder.section.setText(noticias.get(position).getSection());		
			   }
		   } catch (Exception e) {}
           
       return convertView;
	}
		
	static class ViewHolder {		
        TextView title;
        TextView date;
        TextView section;
        TextView hour;      
    }
	
	/**
	 * Config cells styles
	 */
	private void configCelulas(View convertView){
		//Styles for search result cells
		UtilsNews.setStateListDrawable(
				"SOCSEARCHNVLSTBackImage",
				"SOCSEARCHNVLSTTColor", 
				"SOCSEARCHNVLSTBColor", 
				"OCSEARCHNVLSTBackImage", 
				"OCSEARCHNVLSTTColor", 
				"OCSEARCHNVLSTBColor", 
				"OCSEARCHNVLSTOpacity",
				convertView.findViewById(R.id.row_pesquisa_main_layout),
				activity);				
		
		
		UtilsNews.setFont(
				"OCSEARCHNVDateType",
				"OCSEARCHNVDateStyle",
				"OCSEARCHNVDateColor",
				"SOCSEARCHNVDateColor",
				"OCSEARCHNVDateSize",
				(TextView)convertView.findViewById(R.id.row_pesquisa_field_date));
		
		
		UtilsNews.setFont(
				"OCSEARCHNVHeaderType",
				"OCSEARCHNVHeaderStyle",
				"OCSEARCHNVHeaderColor",
				"SOCSEARCHNVHeaderColor",
				"OCSEARCHNVHeaderSize",
				(TextView)convertView.findViewById(R.id.row_pesquisa_field_title));
		
		
		UtilsNews.setFont(
				"OCSEARCHNVHourType",
				"OCSEARCHNVHourStyle",
				"OCSEARCHNVHourColor",
				"SOCSEARCHNVHourColor",
				"OCSEARCHNVHourSize",
				(TextView)convertView.findViewById(R.id.row_pesquisa_field_hour));
		
		
		UtilsNews.setFont(
				"OCSEARCHNVSectionType",
				"OCSEARCHNVSectionStyle",
				"OCSEARCHNVSectionColor",
				"SOCSEARCHNVSectionColor",
				"OCSEARCHNVSectionSize",
				(TextView)convertView.findViewById(R.id.row_pesquisa_field_section));				
		
		
		UtilsNews.setImageDrawable(
				"OCSEARCHNVArrowIcon",
				(ImageView)convertView.findViewById(R.id.row_pesquisa_image_seta),
				activity);	
		
	}
	
}
