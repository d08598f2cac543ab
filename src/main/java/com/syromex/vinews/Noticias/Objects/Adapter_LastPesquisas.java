/*
 * Shows recent search strings as a simple list with one text row each. setPesquisas replaces the
 * backing list by reference, and getCount and getView read it directly. getView recycles rows
 * through a view holder, and configCelulas applies the config-driven background, font and arrow
 * icon only when a row is first inflated.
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

public class Adapter_LastPesquisas extends BaseAdapter 
{
	private Activity activity;
	
	private LayoutInflater mInflater;
	/**
	 * Starts empty, so the list shows no rows until setPesquisas is called.
	 */
	private ArrayList<String> pesquisas 		= new ArrayList<String>();
	
	public Adapter_LastPesquisas(Activity a) 
    {
		activity 		= a;
		mInflater 		= (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
	
	public void setPesquisas(ArrayList<String> pesquisas )
	{
		this.pesquisas = pesquisas;
	}
	
	public int getCount() 
    {
        return pesquisas.size();
    }

    /**
     * Returns the position itself, boxed as an Integer, rather than the search string, so callers
     * cannot get the text through getItem.
     */
    public Object getItem(int position) 
    {
        return position;
    }

    public long getItemId(int position) 
    {
        return position;
    }
    
    static class ViewHolder
    {
    	TextView title;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
    	ViewHolder holder;
        if (convertView == null) 
        {
            convertView 		= mInflater.inflate(R.layout.row_last_searches, null);

            holder 				= new ViewHolder();
            holder.title 		= (TextView)convertView.findViewById(R.id.row_last_searches_field_title);
        	
            // Styling runs only on inflation; recycled rows keep it.
            configCelulas(convertView);
            
            convertView.setTag(holder);
        } 
        else 
        {
            holder = (ViewHolder) convertView.getTag();
        }
        
        try 
        {
            // A position out of range or a null entry leaves a recycled row showing its previous
            // text.
            if (position < pesquisas.size() && holder != null) 
            {
            	if (pesquisas.get(position) != null) 
            	{
            		holder.title.setText(pesquisas.get(position));
                	
            	}
            }
        } catch (Exception e) {
        }

        return convertView;
    }
	
	private void configCelulas(View view)
	{
		// The background state list, title font and arrow icon are all looked up by config key
		// names passed to UtilsNews.
		UtilsNews.setStateListDrawable("SOCSEARCHLSTBBackImage", "SOCSEARCHLSTTColor", "SOCSEARCHLSTBColor", "OCSEARCHLSTBBackImage", "OCSEARCHLSTTColor", "OCSEARCHLSTBColor", "OCSEARCHLSTBOpacity", view.findViewById(R.id.row_last_searches_main_layout), activity);
		
		UtilsNews.setFont("OCSEARCHLSTTType", "OCSEARCHLSTTStyle", "OCSEARCHLSTTColor", "SOCSEARCHLSTTColor", "OCSEARCHLSTTSize", (TextView)view.findViewById(R.id.row_last_searches_field_title));
		
		UtilsNews.setImageDrawable("OCSEARCHLSTTArrowIcon", (ImageView)view.findViewById(R.id.row_last_searches_image_seta), activity);
	}
}
