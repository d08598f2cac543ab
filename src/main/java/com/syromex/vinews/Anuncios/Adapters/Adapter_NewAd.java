/*
 * Lists categories for ad creation, each row with a name and an icon. Rows come from the values
 * list of maps. Each row's icon URL is built from the url template: the row's "Id" goes where the
 * placeholder named in replace appears, and the clilibrary string goes in {ImageNumber}. The URL
 * is then handed to IconLoader with the size of the bmp bitmap. Its data lives in instance fields
 * that the caller sets.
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

import com.syromex.vinews.Anuncios.Objects.IconLoader;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.R;

import java.util.ArrayList;
import java.util.HashMap;

public class Adapter_NewAd extends BaseAdapter {

	public ArrayList<HashMap<String, String>> values = new ArrayList<HashMap<String, String>>();	// "Id", "Nome"
	public String replace = "";	// "{IdCategory}" ou "{IdSubCategory}"
	public String url = "";		// template do url do icone

	private Activity activity;
	private LayoutInflater mInflater;
	private IconLoader iconLoader;
	private Bitmap bmp;

	public Adapter_NewAd(Activity a) {
		activity = a;
		mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		iconLoader = new IconLoader(activity.getApplicationContext());
		// Only the width and height of this bitmap are used, as the target size passed to
		// IconLoader.
		bmp = Utils.getImage(a, "icone_website");
	}

	public int getCount() {
		return values.size();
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
			holder.icon = (ImageView) convertView.findViewById(R.id.row_category_icon);
			// The quantity and ads counters of the shared row_category layout are hidden once, at
			// inflation.
			convertView.findViewById(R.id.row_category_quantity).setVisibility(View.GONE);
			convertView.findViewById(R.id.row_category_anuncios).setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.categoria.setText(values.get(position).get("Nome"));

		// A null url is treated as an empty template.
		String icon_url = url != null ? url : "";
		// e.g. url ".../{IdCategory}/{ImageNumber}.png" with replace "{IdCategory}" and Id "7"
		// becomes ".../7/{ImageNumber}.png", and the next line fills {ImageNumber}.
		icon_url = icon_url.replace(replace, values.get(position).get("Id"));
		icon_url = icon_url.replace("{ImageNumber}", activity.getString(R.string.clilibrary));

		// Cleared before each bind so a recycled row does not keep the previous category's icon
		// while the new one is requested.
		holder.icon.setImageBitmap(null);
		if (icon_url.length() > 0) {
			holder.icon.setTag(icon_url);
			iconLoader.DisplayImage(icon_url, activity, holder.icon,
					bmp.getWidth(), bmp.getHeight());
		} else {
			holder.icon.setTag("");
		}

		return convertView;
	}

	static class ViewHolder {
		TextView categoria;
		ImageView icon;
	}

}
