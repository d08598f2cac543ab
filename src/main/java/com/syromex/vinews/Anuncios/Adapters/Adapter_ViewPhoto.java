/*
 * Supplies the photo views of an ad gallery from the static photos list of image ids. Each bind
 * starts with only the spinner visible. An id is turned into a JPEG path under MainActivity.path
 * plus "/anuncios" and decoded, and the decoded photo is shown. The no-image view is shown instead
 * when decoding yields nothing, and a null id leaves the spinner showing until the list is
 * refreshed.
 */
package com.syromex.vinews.Anuncios.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.io.File;
import java.util.ArrayList;

public class Adapter_ViewPhoto extends BaseAdapter {

	public static ArrayList<String> photos = new ArrayList<String>();	// null = a descarregar

	private LayoutInflater mInflater;

	public Adapter_ViewPhoto(Context c) {
		mInflater = LayoutInflater.from(c);
	}

	public int getCount() {
		return photos.size();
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
			convertView = mInflater.inflate(R.layout.image_anuncio, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.image_anuncio_image);
			holder.loading = (LinearLayout) convertView.findViewById(R.id.image_anuncio_loading);
			holder.no_image = (ImageView) convertView.findViewById(R.id.image_anuncio_no_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// All three views are reset on every bind because a recycled view may still show another
		// position's state.
		holder.image.setVisibility(View.GONE);
		holder.no_image.setVisibility(View.GONE);
		holder.loading.setVisibility(View.VISIBLE);

		// miniatura da foto já guardada em sdcard
		if (photos.get(position) != null) {
			// e.g. id "abc" gives MainActivity.path + "/anuncios/abc.jpg"; the file is decoded at
			// full size on every call, with no caching here.
			String pathName = MainActivity.path + "/anuncios/" + photos.get(position) + ".jpg";
			Bitmap bmp_saved = BitmapFactory.decodeFile(pathName);
			holder.loading.setVisibility(View.GONE);
			// decodeFile returns null for a missing or undecodable file, which shows the no-image
			// view instead.
			if (bmp_saved != null) {
				holder.image.setImageBitmap(bmp_saved);
				holder.image.setVisibility(View.VISIBLE);
			} else {
				holder.no_image.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

	static class ViewHolder {
		ImageView image;
		LinearLayout loading;
		ImageView no_image;
	}

}
