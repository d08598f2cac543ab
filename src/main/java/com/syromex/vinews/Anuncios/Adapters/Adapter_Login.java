/*
 * Shows the strings of the static options list one per row, inflating row_login only when no view
 * is recycled and reusing its TextView through a ViewHolder.
 */
package com.syromex.vinews.Anuncios.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syromex.vinews.R;

import java.util.ArrayList;

public class Adapter_Login extends BaseAdapter {

	/**
	 * Shared across instances; its size is the row count and each entry is the text of a row, in
	 * order.
	 */
	public static ArrayList<String> options = new ArrayList<String>();

	private LayoutInflater mInflater;

	public Adapter_Login(Activity a) {
		mInflater = (LayoutInflater) a
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return options.size();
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
			convertView = mInflater.inflate(R.layout.row_login, null);
			holder = new ViewHolder();
			holder.tag = (TextView) convertView.findViewById(R.id.row_login_tag);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tag.setText(options.get(position));

		return convertView;
	}

	static class ViewHolder {
		TextView tag;
	}

}
