/*
 * Lists sort options as rows with a radio button, an optional icon and a label, read from three
 * static lists that are parallel by index. options sets the row count; checked and urls may be
 * shorter, which leaves the radio off and the icon hidden. Icon URLs get {ImageNumber} replaced by
 * the silibrary string and are loaded through IconLoader at the size of the bmp bitmap.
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
import android.widget.RadioButton;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Objects.IconLoader;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.R;

import java.util.ArrayList;

public class Adapter_Order extends BaseAdapter {

	public static ArrayList<String> options = new ArrayList<String>();
	public static ArrayList<Boolean> checked = new ArrayList<Boolean>();
	public static ArrayList<String> urls = new ArrayList<String>();

	private Activity activity;
	private LayoutInflater mInflater;
	private IconLoader iconLoader;
	private Bitmap bmp;

	public Adapter_Order(Activity a) {
		activity = a;
		mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		iconLoader = new IconLoader(activity.getApplicationContext());
		bmp = Utils.getImage(a, "icone_website");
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
			convertView = mInflater.inflate(R.layout.row_order, null);
			holder = new ViewHolder();
			holder.radio = (RadioButton) convertView.findViewById(R.id.row_order_radio);
			holder.icon = (ImageView) convertView.findViewById(R.id.row_order_icon);
			holder.tag = (TextView) convertView.findViewById(R.id.row_order_tag);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tag.setText(options.get(position));
		// The size check keeps the index in range; e.g. with 4 options and 2 checked flags, rows 2
		// and 3 are unchecked. A null flag would throw on unboxing.
		holder.radio.setChecked(position < checked.size() && checked.get(position));

		String icon_url = position < urls.size() ? urls.get(position) : "";
		icon_url = icon_url.replace("{ImageNumber}", activity.getString(R.string.silibrary));

		// Cleared before binding so a recycled row shows no stale icon while IconLoader works.
		holder.icon.setImageBitmap(null);
		if (icon_url.length() > 0) {
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setTag(icon_url);
			iconLoader.DisplayImage(icon_url, activity, holder.icon,
					bmp.getWidth(), bmp.getHeight());
		} else {
			holder.icon.setTag("");
			// Without a URL the icon is GONE rather than invisible, so it takes no space in the
			// row.
			holder.icon.setVisibility(View.GONE);
		}

		return convertView;
	}

	static class ViewHolder {
		RadioButton radio;
		ImageView icon;
		TextView tag;
	}

}
