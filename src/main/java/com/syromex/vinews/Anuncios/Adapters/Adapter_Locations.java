/*
 * Lists location names from the static localizacoes list and shows an arrow on each row whose
 * matching childrens entry is true. The two lists are parallel by index. Each row view is inflated
 * once from row_location and reused through a ViewHolder.
 */
package com.syromex.vinews.Anuncios.Adapters;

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

public class Adapter_Locations extends BaseAdapter {

	public static ArrayList<String> localizacoes = new ArrayList<String>();
	public static ArrayList<Boolean> childrens = new ArrayList<Boolean>();	// true = tem sub-localizações

	private LayoutInflater mInflater;

	public Adapter_Locations(Activity a) {
		mInflater = (LayoutInflater) a
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return localizacoes.size();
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
			convertView = mInflater.inflate(R.layout.row_location, null);
			holder = new ViewHolder();
			holder.texto = (TextView) convertView.findViewById(R.id.row_location_text);
			holder.seta = (ImageView) convertView.findViewById(R.id.row_location_arrow);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.texto.setText(localizacoes.get(position));
		// childrens needs an entry for every index of localizacoes; a shorter list throws
		// IndexOutOfBoundsException here, and a null entry throws on unboxing.
		holder.seta.setVisibility(childrens.get(position) ? View.VISIBLE : View.INVISIBLE);

		return convertView;
	}

	static class ViewHolder {
		TextView texto;
		ImageView seta;
	}

}
