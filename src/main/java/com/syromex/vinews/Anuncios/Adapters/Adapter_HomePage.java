/*
 * Backs a list of home-page groups from four static lists that other code fills. titles decides
 * the row count, while quantities and images are read by the same index but may be shorter.
 * Missing entries give a blank count and the shared fallback bitmap bmp. Each row is inflated from
 * item once and its views are reused through a ViewHolder.
 */
package com.syromex.vinews.Anuncios.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syromex.vinews.R;

import java.util.ArrayList;

public class Adapter_HomePage extends BaseAdapter {

	public static ArrayList<Bitmap> images = new ArrayList<Bitmap>();
	public static ArrayList<String> quantities = new ArrayList<String>();	// " " = a actualizar
	public static ArrayList<String> titles = new ArrayList<String>();
	public static ArrayList<String> ids = new ArrayList<String>();
	public static Bitmap bmp;	// imagem usada quando o grupo não tem icone

	private LayoutInflater mInflater;

	public Adapter_HomePage(Activity a) {
		mInflater = (LayoutInflater) a
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return titles.size();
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
			convertView = mInflater.inflate(R.layout.item, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.item_image);
			holder.tag = (TextView) convertView.findViewById(R.id.item_tag);
			holder.numero = (TextView) convertView.findViewById(R.id.item_numero);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tag.setText(titles.get(position));
		// A missing quantity falls back to " "; e.g. with 5 titles and 3 quantities, rows 3 and 4
		// show a blank count.
		holder.numero.setText(position < quantities.size() ? quantities.get(position) : " ");
		Bitmap icon = position < images.size() ? images.get(position) : null;
		// A missing or null icon falls back to bmp; if bmp is null as well, the image view is
		// cleared.
		holder.image.setImageBitmap(icon != null ? icon : bmp);

		return convertView;
	}

	static class ViewHolder {
		ImageView image;
		TextView tag;
		TextView numero;
	}

}
