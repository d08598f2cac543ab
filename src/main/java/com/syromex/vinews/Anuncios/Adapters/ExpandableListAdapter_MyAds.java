/*
 * Backs an expandable list of the user's own ads grouped by Estado. It uses a static groups list,
 * and each entry holds its loaded ads, a total result count, a label and a status id. When a group
 * has loaded fewer ads than its total, one extra footer row is appended. Drawing that footer sends
 * a message with the group index to MyClassifiedAds.handlerNextAds. Ad rows show the text, price
 * and an ImageLoader thumbnail. They also show expiry text coloured by the days left, and a
 * subcategory icon loaded by IconLoader at the size of a bundled bitmap.
 */
package com.syromex.vinews.Anuncios.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Login.MyAds.MyClassifiedAds;
import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Objects.Estado;
import com.syromex.vinews.Anuncios.Objects.IconLoader;
import com.syromex.vinews.Anuncios.Objects.ImageLoader;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import java.util.ArrayList;

public class ExpandableListAdapter_MyAds extends BaseExpandableListAdapter {

	private Activity activity;
	private LayoutInflater mInflater;
	/**
	 * This list is static and shared by every instance. Each Estado supplies getAnuncios,
	 * getResultsFoud, getLabel and getIdStatus for its header and rows.
	 */
	public static ArrayList<Estado> groups = new ArrayList<Estado>();

	public ImageLoader imageLoader; 
	
	/**
	 * Loaded once in the constructor, this bitmap is used only for its width and height, which
	 * serve as the target size for subcategory icons.
	 */
	private Bitmap bmp;

	private IconLoader iconLoader; 
	
	static class ViewHolder {
		ImageView image;
		ImageView icon;
		TextView title;
		TextView description;
		TextView price;
		TextView category;
		TextView expires;
		TextView categoria;
		LinearLayout corpo;
		LinearLayout footer;
		LinearLayout loading;		
		ImageView seta;		
		RelativeLayout layout;
	}
	
	static class ViewHolderGroup {
		TextView title;
	}

	public ExpandableListAdapter_MyAds(Activity parentActivity) {
		activity = parentActivity;
		mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader=new ImageLoader(activity.getApplicationContext());
		iconLoader=new IconLoader(activity.getApplicationContext());
		bmp=Utils.getImage(parentActivity,"icone_website");
	}

	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getAnuncios().get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Only the thumbnail cache is cleared; iconLoader is left untouched.
	 */
	public void clearCache(){
		imageLoader.clearCache();
	}
	
	/**
	 * For example, with 20 of 45 loaded this gives 21 rows, and with 45 of 45 it gives 45. With 0
	 * loaded it gives 0, so an empty group never gets a footer.
	 */
	public int getChildrenCount(int groupPosition) {
		// one extra row acts as a "load more" footer while results remain
		if(groupPosition<groups.size())
			if(groups.get(groupPosition).getAnuncios().size()<groups.get(groupPosition).getResultsFoud() && groups.get(groupPosition).getAnuncios().size()>0)
				return groups.get(groupPosition).getAnuncios().size()+1;
			else
				return groups.get(groupPosition).getAnuncios().size();
		else
			return 0;
	}

	/**
	 * The footer test runs before anything else. Every other position is drawn as a normal ad row,
	 * with the range and null checks applied first.
	 */
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_my_ad, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.row_my_ad_image);
			holder.title = (TextView) convertView.findViewById(R.id.row_my_ad_title);
			holder.description = (TextView) convertView.findViewById(R.id.row_my_ad_description);
			holder.category = (TextView) convertView.findViewById(R.id.row_my_ad_category);
			holder.price = (TextView) convertView.findViewById(R.id.row_my_ad_price);
			holder.price.setTypeface(Homepage.face_bold);
			holder.loading = (LinearLayout) convertView.findViewById(R.id.row_my_ad_layout_loading);
			holder.seta = (ImageView) convertView.findViewById(R.id.row_my_ad_seta);
			holder.expires = (TextView) convertView.findViewById(R.id.row_my_ad_dias);
			holder.categoria = (TextView) convertView.findViewById(R.id.row_my_ad_categoria);
			holder.corpo = (LinearLayout) convertView.findViewById(R.id.row_my_ad_layout_corpo);
			holder.footer = (LinearLayout) convertView.findViewById(R.id.row_my_ad_layout_footer);
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.row_my_ad_layout_icon);
			holder.icon = (ImageView) convertView.findViewById(R.id.row_my_ad_icon);			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		try{
			// This repeats the footer rule of getChildrenCount, and the last position counts as
			// the footer. For example, with 20 of 45 loaded, childPosition 20 is the footer. A
			// message is sent each time this row is drawn, including redraws caused by scrolling.
			if(groups.get(groupPosition).getAnuncios().size()<groups.get(groupPosition).getResultsFoud() && groups.get(groupPosition).getAnuncios().size()>0 && childPosition==getChildrenCount(groupPosition)-1){				
					holder.corpo.setVisibility(View.GONE);
					holder.footer.setVisibility(View.VISIBLE);	
					
					// arg1 carries the group index to the handler.
					Message msg = new Message();
					msg.arg1 = groupPosition;
	 				MyClassifiedAds.handlerNextAds.sendMessage(msg);
	 					
				}else{
					// Both body and footer visibility are set in every path, because a recycled
					// view may have been a footer before.
					holder.corpo.setVisibility(View.VISIBLE);
					holder.footer.setVisibility(View.GONE);
					if(groupPosition<groups.size()){
						if(childPosition<groups.get(groupPosition).getAnuncios().size()){	
							if(groups.get(groupPosition).getAnuncios().get(childPosition)!=null){
								 	
								holder.title.setText(groups.get(groupPosition).getAnuncios().get(childPosition).getTemplateTitle());
								holder.description.setText(groups.get(groupPosition).getAnuncios().get(childPosition).getTemplateLine1());
								holder.category.setText(groups.get(groupPosition).getAnuncios().get(childPosition).getTemplateLine2());	
								holder.price.setText(groups.get(groupPosition).getAnuncios().get(childPosition).getDisplayPrice());									 										 												   
								
								// The image is reset before a source is chosen, so a recycled row
								// does not keep the previous ad's photo.
								holder.loading.setVisibility(View.VISIBLE);				
								holder.image.setVisibility(View.INVISIBLE);
								holder.image.setImageResource(R.drawable.no_foto);
								holder.image.setBackgroundColor(Color.TRANSPARENT);
								if(groups.get(groupPosition).getAnuncios().get(childPosition).getImageThumbId()!=null){
									if(groups.get(groupPosition).getAnuncios().get(childPosition).getImageThumbId().length()>0){
										// The thumbnail URL substitutes {Size} with "s" and
										// {ImageID} with the ad's thumb id in its photo URL
										// template.
										String str_url=groups.get(groupPosition).getAnuncios().get(childPosition).getPhotosUrlTemplate().replace("{Size}","s");
										str_url=str_url.replace("{ImageID}",groups.get(groupPosition).getAnuncios().get(childPosition).getImageThumbId());	
										
										holder.image.setTag(str_url);
										imageLoader.DisplayImage(str_url,activity,holder.image,holder.loading);
									}else{
										// An empty thumb id falls back to the placeholder, just as
										// a null one does.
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
								
								// For groups whose status id is "5" or "4", the expiry text is
								// blanked and not coloured.
								if(groups.get(groupPosition).getIdStatus().equals("5") || groups.get(groupPosition).getIdStatus().equals("4")){
									holder.expires.setText("");									
								}else{
									String numDias;
									// A positive count uses the "dias" plural. Zero and negative
									// counts use "dias_atras" with the sign flipped, so -3 gives
									// quantity 3 under the expired label, and 0 also shows as
									// expired.
									if(groups.get(groupPosition).getAnuncios().get(childPosition).getDaysToExpire()>0){
										numDias = activity.getResources().getQuantityString(R.plurals.dias,groups.get(groupPosition).getAnuncios().get(childPosition).getDaysToExpire(),groups.get(groupPosition).getAnuncios().get(childPosition).getDaysToExpire());
										holder.expires.setText(activity.getString(R.string.expira_em)+" "+numDias);
									}else{
										numDias = activity.getResources().getQuantityString(R.plurals.dias_atras,-groups.get(groupPosition).getAnuncios().get(childPosition).getDaysToExpire(),-groups.get(groupPosition).getAnuncios().get(childPosition).getDaysToExpire());
										holder.expires.setText(activity.getString(R.string.ad_expired)+" "+numDias);
									}
									// Colour bands: more than 8 days is grey, 0 to 8 days is
									// amber, and anything below 0 is red. For example, 10 is grey,
									// 5 is amber and -2 is red.
									if(groups.get(groupPosition).getAnuncios().get(childPosition).getDaysToExpire()>8){
										holder.expires.setTextColor(Color.rgb(102, 102, 102));
									}else if(groups.get(groupPosition).getAnuncios().get(childPosition).getDaysToExpire()>=0 && groups.get(groupPosition).getAnuncios().get(childPosition).getDaysToExpire()<=8){
										holder.expires.setTextColor(Color.rgb(186,126,9));
									}else{
										holder.expires.setTextColor(Color.rgb(152,5,5));
									}									
								}								
								
								holder.categoria.setText(groups.get(groupPosition).getAnuncios().get(childPosition).getSubCategoryName());
								
								holder.layout.setVisibility(View.VISIBLE);
								// The icon URL comes from Homepage.urlTemplateSubCategories, with
								// {IdSubCategory} set to the ad's subcategory and {ImageNumber}
								// set to the csmilibrary string.
								String icon_url=Homepage.urlTemplateSubCategories.replace("{IdSubCategory}",groups.get(groupPosition).getAnuncios().get(childPosition).getSubCategory());
  	 							icon_url=icon_url.replace("{ImageNumber}",activity.getString(R.string.csmilibrary));
								// The icon is cleared first, so a recycled row shows no old icon
								// while the new one loads.
								holder.icon.setImageBitmap(null);
								if(icon_url.length()>0){
									holder.icon.setTag(icon_url);
									// The size of bmp is passed as the target width and height for
									// the icon.
									iconLoader.DisplayImage(icon_url,activity,holder.icon,bmp.getWidth(),bmp.getHeight());
								}else{
									holder.icon.setTag("");
									holder.icon.setImageBitmap(null);
								}	  
								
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
			
			if(groupPosition<groups.size()){
				// The header shows the label and the total count formatted by Utils.customFormat,
				// not the number loaded so far. Multiplying by 1. passes the count as a double.
				holder.title.setText(groups.get(groupPosition).getLabel()+" ("+Utils.customFormat(activity,(groups.get(groupPosition).getResultsFoud()*1.))+")");			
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
