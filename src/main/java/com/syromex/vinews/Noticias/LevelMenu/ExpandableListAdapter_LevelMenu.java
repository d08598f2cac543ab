/*
 * Supplies an expandable side menu in which each group is a section name and each child is a map
 * describing one row. setGroups and setChildren replace the lists by reference, and the outer
 * children list is indexed by group position, so it needs an entry for every group. getChildView
 * fills in a label and an icon, taken either from a bitmap or from a resource id, and shows the
 * selection overlay on the one row whose positions match the static selection fields.
 * Config-driven fonts and backgrounds are applied once per inflated view, and recycled views then
 * reuse them through view holders.
 */
package com.syromex.vinews.Noticias.LevelMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syromex.vinews.Noticias.MainActivityNoticias;
import com.syromex.vinews.Noticias.Objects.UtilsNews;
import com.syromex.vinews.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ExpandableListAdapter_LevelMenu extends BaseExpandableListAdapter  {
	
	private Activity activity;
	/**
	 * Both fields are static, so every adapter instance shares one selection. The default of 0 and
	 * 0 highlights the first child of the first group, and a change shows up the next time a row
	 * is rebound.
	 */
	public static int selectedGroupPos = 0;
	public static int selectedChildPos = 0;
	
	
	/**
	 * The outer index is the group position. Each map is read for "label" (String), "path" (Bitmap
	 * or null) and "resource" (Integer).
	 */
	private ArrayList<ArrayList<HashMap<String, Object>>> menus = new ArrayList<ArrayList<HashMap<String, Object>>>();
	private ArrayList<String> modulos 							= new ArrayList<String>();
	

	
	
	public ExpandableListAdapter_LevelMenu(Activity a)
	{
		mInflater 		= (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    activity 		= a;
	}
	
	public Object getChild(int groupPosition, int childPosition)
	{
		// ArrayList.get throws IndexOutOfBoundsException for a group or child position out of
		// range.
		return menus.get(groupPosition).get(childPosition);
	}
	
	public void setChildren(ArrayList<ArrayList<HashMap<String, Object>>> menus)
	{
		this.menus = menus;
	}
	
	public void setGroups(ArrayList<String> modulos)
	{
		this.modulos = modulos;
	}

	public long getChildId(int groupPosition, int childPosition)
	{
		// The child position is unique only within its group; the list reports stable ids with
		// this scheme.
		return childPosition;
	}

	public int getChildrenCount(int groupPosition) 
	{
		// The group count comes from modulos but the children come from menus. If menus has fewer
		// entries than modulos, this call throws for the missing groups.
		return menus.get(groupPosition).size();
	}
	
	private LayoutInflater mInflater;
	
	static class ViewHolder
	{
		TextView menu;
		ImageView icon;
	}
	
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		ViewHolder holder;                  
		if (convertView == null) 
		{ 
			convertView = mInflater.inflate(R.layout.level_menu_row, null);
			holder 	= new ViewHolder();
			holder.menu = (TextView)convertView.findViewById(R.id.level_menu_row_field_menu);
			holder.icon =  (ImageView)convertView.findViewById(R.id.level_menu_row_icon);
			
			// Styling runs only when a row is freshly inflated; recycled rows keep the styling
			// they already have.
			configCelulas(convertView);
			
			convertView.setTag(holder); 
		} 
		else 
		{     
			holder = (ViewHolder)convertView.getTag(); 
		}
		
		// When this bounds check fails, the recycled view is returned still showing the content of
		// whatever row it held before.
		if(groupPosition < menus.size() && childPosition < menus.get(groupPosition).size()) {
			holder.menu.setText((String)menus.get(groupPosition).get(childPosition).get("label"));
			// "path" holds a Bitmap. When it is null, "resource" is unboxed for
			// setImageResource(int), so a null Integer there throws NullPointerException.
			if((Bitmap)menus.get(groupPosition).get(childPosition).get("path") != null)
				holder.icon.setImageBitmap((Bitmap)menus.get(groupPosition).get(childPosition).get("path"));
			else
				holder.icon.setImageResource((Integer)menus.get(groupPosition).get(childPosition).get("resource"));
			
			// Both positions have to match because child indexes repeat across groups. For
			// example, a selection of group 1 and child 0 highlights only the first row of group
			// 1, not the first row of group 0.
			if(groupPosition == selectedGroupPos && childPosition == selectedChildPos)
				convertView.findViewById(R.id.level_menu_row_selected_layout).setVisibility(View.VISIBLE);
			else
				convertView.findViewById(R.id.level_menu_row_selected_layout).setVisibility(View.INVISIBLE);
		}
		
		return convertView; 
	}


	public Object getGroup(int groupPosition) 
	{
		return modulos.get(groupPosition);
	}

	public int getGroupCount() 
	{
		return modulos.size();
	}

	public long getGroupId(int groupPosition) 
    {
		return groupPosition;
	}

	static class ViewHolderGroup
	{
		LinearLayout layout;
		TextView modulo;
	}
	
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
	{
		// Any exception while building or binding the header is swallowed, and whatever
		// convertView holds at that point is returned.
		try {
			ViewHolderGroup holder;
	        if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.level_menu_header, null);
				holder 	= new ViewHolderGroup();
				holder.modulo = (TextView)convertView.findViewById(R.id.level_menu_header_field_modulo);
				
				configGroups(convertView);
				
				convertView.setTag(holder); 
			} 
			else 
			{     
				holder = (ViewHolderGroup)convertView.getTag(); 
			}
			
			// The header text is set only for positions inside modulos.
			if(groupPosition < modulos.size())
				holder.modulo.setText(modulos.get(groupPosition));
			
		} catch (Exception e) {
	    }
		
	    return convertView;
	}
	
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	public boolean hasStableIds() {
		
		return true;
	}	

	private void configCelulas(View convertView)
	{
		UtilsNews.setStateListDrawable("MSBCellSelectedImage", "MSBCellSelectedTopColor", "MSBCellBottomColor", "MSBCellImage", "MSBCellTopColor", "MSBCellBottomColor", "", convertView.findViewById(R.id.level_menu_row_main_layout), activity);
		
		// The selection overlay gets the selected background of its own, and getChildView shows it
		// only on the selected row.
		setBackground("MSBCellSelectedImage", "MSBCellSelectedTopColor", "MSBCellBottomColor", convertView.findViewById(R.id.level_menu_row_selected_layout));
		
		UtilsNews.setFont("MSBCellType", "MSBCellStyle", "MSBCellColor", "MSBCellSelectedColor", "MSBCellSize", (TextView)convertView.findViewById(R.id.level_menu_row_field_menu));
		
	}
	
	private void configGroups(View convertView)
	{
		UtilsNews.setFont("MSBSectionType", "MSBSectionStyle", "MSBSectionColor", "", "MSBSectionSize", (TextView)convertView.findViewById(R.id.level_menu_header_field_modulo));
		
		setBackground("MSBSectionImage", "MSBSectionTopColor", "MSBSectionBottomColor", convertView.findViewById(R.id.level_menu_header_layout_modulo));
		
	}
	
	/**
	 * An image file at files/imgs/<keyImage>.png takes precedence. For example, "MSBSectionImage"
	 * reads files/imgs/MSBSectionImage.png. If the file exists but is empty, nothing is set and
	 * the colours are never checked, because this is an else-if. Otherwise a top-to-bottom
	 * gradient is drawn only when both colour values are non-empty. A parse or decode exception is
	 * swallowed, and the view keeps its existing background.
	 */
	protected void setBackground(String keyImage, String keyColorTop, String keyColorBottom, View view)
	{	    	
		System.gc();
		String imgPath = activity.getFilesDir() + "/imgs/" + keyImage + ".png";				
		
		if((new File(imgPath)).exists()) {									// existe imagem no filesDir
			
			if((new File(imgPath)).length() > 0) {								// length > 0			
				try {
					view.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), BitmapFactory.decodeFile(imgPath)));
				} catch(Exception e) {
				}
			}		
		} else if(MainActivityNoticias.getConfigValue(keyColorTop).length() > 0
				&& MainActivityNoticias.getConfigValue(keyColorBottom).length() > 0) {				// existe backGroundTopColor 

			try {															// gradiente vertical
				view.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
						  new int[]{Color.parseColor(MainActivityNoticias.getConfigValue(keyColorTop)), Color.parseColor(MainActivityNoticias.getConfigValue(keyColorBottom))}));
			} catch(Exception e) {
			}
		}
	}

}
