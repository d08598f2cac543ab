/*
 * Backs an expandable list of saved ads from two static lists that every instance shares: groups
 * holds the header labels and children holds, at the same index, that header's list of Anuncio.
 * Each header shows its label with the size of the matching child list. Each child row shows the
 * ad's text, price, a selection checkbox and a thumbnail fetched through ImageLoader. The static
 * showBox flag switches every row between showing the checkbox and showing the arrow, and it takes
 * effect as rows are redrawn. Other code must keep groups and children aligned index for index.
 */
package com.syromex.vinews.Anuncios.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Objects.ImageLoader;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import java.util.ArrayList;

public class ExpandableListAdapter_Favoritos extends BaseExpandableListAdapter {

	private Activity activity;
	private LayoutInflater mInflater;
	/**
	 * children.get(i) holds the ads shown under groups.get(i). Being static, the lists are shared
	 * by every adapter instance and can be changed directly from other classes.
	 */
	public static ArrayList<ArrayList<Anuncio>> children = new ArrayList<ArrayList<Anuncio>>();
	public static ArrayList<String> groups = new ArrayList<String>();
	
	/**
	 * This is read each time a child row is drawn, so changing it only affects rows as they are
	 * redrawn.
	 */
	public static Boolean showBox = false; 

	public ImageLoader imageLoader; 

	/**
	 * Caches a child row's views so a recycled row skips findViewById. It is stored as the row's
	 * tag.
	 */
	static class ViewHolder {
		ImageView image;
		TextView title;
		TextView description;
		TextView price;
		TextView category;
		LinearLayout loading;		
		CheckBox selected;
		ImageView favorito;
		ImageView seta;
	}
	
	static class ViewHolderGroup {
		TextView title;
	}

	public ExpandableListAdapter_Favoritos(Activity parentActivity) {
		activity = parentActivity;
		mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader=new ImageLoader(activity.getApplicationContext());
	}

	/**
	 * Unlike getChildrenCount, this does no bounds check, so an index past either list throws.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	/**
	 * The id is only the position within its group, so children in different groups share the same
	 * ids.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * A group index past the end of children yields 0 rows, so groups may briefly be longer than
	 * children without an index error here.
	 */
	public int getChildrenCount(int groupPosition) {
		if(groupPosition<children.size())
			return children.get(groupPosition).size();
		else
			return 0;
	}

	/**
	 * Reuses convertView when one is given, otherwise inflates row_ad and attaches a new holder.
	 * The row is filled only when both indices are in range and the ad is non-null; otherwise it
	 * is returned unchanged, so a recycled row keeps what it last showed.
	 */
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_ad, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView
					.findViewById(R.id.row_ad_image);
			holder.title = (TextView) convertView
					.findViewById(R.id.row_ad_title);
			holder.description = (TextView) convertView
					.findViewById(R.id.row_ad_description);
			holder.category = (TextView) convertView
					.findViewById(R.id.row_ad_category);
			holder.price = (TextView) convertView
					.findViewById(R.id.row_ad_price);
			// The typeface is set only at inflation, because recycled rows keep it.
			holder.price.setTypeface(Homepage.face_bold);
			holder.selected = (CheckBox) convertView
					.findViewById(R.id.row_favorite_checkbox);
			holder.loading = (LinearLayout) convertView
					.findViewById(R.id.row_ad_layout_loading);
			holder.favorito = (ImageView) convertView
					.findViewById(R.id.row_ad_favorito);
			holder.seta = (ImageView) convertView
					.findViewById(R.id.row_ad_seta);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		try{
			if(groupPosition<children.size()){
				if(childPosition<children.get(groupPosition).size()){
					if(children.get(groupPosition).get(childPosition)!=null){
						 
						holder.title.setText(children.get(groupPosition).get(childPosition).getTemplateTitle());
						holder.description.setText(children.get(groupPosition).get(childPosition).getTemplateLine1());
						holder.category.setText(children.get(groupPosition).get(childPosition).getTemplateLine2());	
						holder.price.setText(children.get(groupPosition).get(childPosition).getDisplayPrice());
						holder.selected.setChecked(children.get(groupPosition).get(childPosition).isSelected());
						
	 					holder.favorito.setVisibility(View.INVISIBLE);
						
						// The image state is reset before a source is chosen, because a recycled
						// row may still hold the previous ad's photo.
						holder.loading.setVisibility(View.VISIBLE);				
						holder.image.setVisibility(View.INVISIBLE);
						holder.image.setImageResource(R.drawable.no_foto);
						holder.image.setBackgroundColor(Color.TRANSPARENT);
						if(children.get(groupPosition).get(childPosition).getImageThumbId()!=null){
							if(children.get(groupPosition).get(childPosition).getImageThumbId().length()>0){
								String str_url=children.get(groupPosition).get(childPosition).getPhotosUrlTemplate().replace("{Size}","s");
								str_url=str_url.replace("{ImageID}",children.get(groupPosition).get(childPosition).getImageThumbId());	
								
								// The tag records the URL this row asked for. The fallback
								// branches set it to "" when there is no photo.
								holder.image.setTag(str_url);
								imageLoader.DisplayImage(str_url,activity,holder.image,holder.loading);
							}else{
								// An empty thumb id is treated like a null one: the placeholder
								// shows at once and the loading panel is hidden.
								holder.image.setTag("");
								holder.image.setImageResource(R.drawable.no_foto);
								holder.loading.setVisibility(View.INVISIBLE);				
								holder.image.setVisibility(View.VISIBLE);
							}
						}else{
							holder.image.setTag("");
							holder.image.setImageResource(R.drawable.no_foto);
							holder.loading.setVisibility(View.INVISIBLE);				
							holder.image.setVisibility(View.VISIBLE);
						}						
												
						if(showBox){
							holder.selected.setVisibility(View.VISIBLE);
							holder.seta.setVisibility(View.INVISIBLE);	
						}else{
							holder.selected.setVisibility(View.GONE);
							holder.seta.setVisibility(View.VISIBLE);	
						}										
						
					}
				}
			}			
		}catch(Exception e){}		
		return convertView;
	}

	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public int getGroupCount() {
		return groups.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Draws a header as "label (count)", where count is the size of the matching child list. For
	 * example, "Carros" with 3 ads becomes "Carros (3)". If the index is past either list, the
	 * text is left untouched.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		try{
			ViewHolderGroup holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_list_group, null);
				holder = new ViewHolderGroup();
				holder.title = (TextView) convertView
						.findViewById(R.id.row_list_group_title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderGroup) convertView.getTag();
			}
			
			if(groupPosition<groups.size() && groupPosition<children.size()){
				// The holder is null when a recycled view carries no tag.
				if(holder==null)
					return convertView;
				holder.title.setText(groups.get(groupPosition)+" ("+children.get(groupPosition).size()+")");			
			}
		}catch(Exception e){}	
		return convertView;
		
		
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public boolean hasStableIds() {
		return true;
	}

}
