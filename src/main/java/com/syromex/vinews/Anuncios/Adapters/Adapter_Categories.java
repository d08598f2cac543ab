/*
 * Builds category rows from three parallel static lists indexed by position: ids, names and ad
 * counts. Each row shows the name, the count, a plural label for the count, and an icon. The icon
 * URL comes from filling urlTemplateSubCategories and is handed to IconLoader, sized by the
 * reference bitmap loaded once in the constructor.
 */
package com.syromex.vinews.Anuncios.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Objects.IconLoader;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.R;

import java.util.ArrayList;

public class Adapter_Categories extends BaseAdapter {
	
	/**
	 * The three lists must stay aligned in order; getCount uses categorias, so the other two need
	 * at least as many entries.
	 */
	public static ArrayList<String> idsCategorias = new ArrayList<String>();
	public static ArrayList<String> categorias = new ArrayList<String>();
	public static ArrayList<String> quantidades = new ArrayList<String>();
	/**
	 * Template with the placeholders {IdSubCategory} and {ImageNumber}; if it is null, the first
	 * replace throws and the row keeps its name and count text but gets no new icon.
	 */
	public static String urlTemplateSubCategories;

	private Activity activity;
	private LayoutInflater mInflater;
	private IconLoader iconLoader;
	private Bitmap bmp;

	public Adapter_Categories(Activity a) {
		activity = a;
		mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		iconLoader = new IconLoader(activity.getApplicationContext());
		// Only its width and height are used, as the target size of every downloaded icon.
		bmp = Utils.getImage(a, "icone_website");
	}

	public int getCount() {
		return categorias.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_category, null);
			holder = new ViewHolder();
			holder.categoria = (TextView) convertView.findViewById(R.id.row_category_text);
			holder.quantidade = (TextView) convertView.findViewById(R.id.row_category_quantity);
			holder.anuncios = (TextView) convertView.findViewById(R.id.row_category_anuncios);
			holder.icon = (ImageView) convertView.findViewById(R.id.row_category_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		try {
			holder.categoria.setText(categorias.get(position));
			holder.quantidade.setText(quantidades.get(position));
			
			Resources res = activity.getResources();
			int aux;
			
			// Any count longer than one character, e.g. "12" or "150", is reduced to 99 for the
			// plural lookup; a single digit such as "3" is parsed directly to 3.
			if (quantidades.get(position).length() > 1)
				aux = 99;
			else
				aux = Integer.parseInt(quantidades.get(position));
			
			// aux chooses the plural form and is also the format argument, so any number in the
			// label is aux, not the raw count text.
			String anunciosFound =  res.getQuantityString(R.plurals.numberOfAnuncios,
					aux, aux);
			
			holder.anuncios.setText(anunciosFound);
			
			String icon_url = urlTemplateSubCategories;
			icon_url = icon_url.replace("{IdSubCategory}", idsCategorias.get(position));
			icon_url = icon_url.replace("{ImageNumber}", activity.getString(R.string.clilibrary));
			
			// Clears the icon first so a recycled row never shows the previous category's image
			// while the new one loads.
			holder.icon.setImageBitmap(null);
			
			// The URL is empty only when the template is empty; otherwise, e.g. id "7" fills
			// {IdSubCategory} and the clilibrary string fills {ImageNumber}.
			if (icon_url.length() > 0) {
				// The tag records on the view which URL was requested for this row; an empty tag
				// marks rows with no icon.
				holder.icon.setTag(icon_url);
				iconLoader.DisplayImage(icon_url, activity, holder.icon,
						bmp.getWidth(), bmp.getHeight());
			} else {
				holder.icon.setTag("");
				holder.icon.setImageBitmap(null);
			}
			
		} catch (Exception e) {
		}

		return convertView;
	}

	static class ViewHolder {
		TextView categoria;
		TextView quantidade;
		TextView anuncios;
		ImageView icon;
	}
	
}
