/*
 * Shows an ad's photos, one cell per id in the static photos list. Each cell is decoded from a
 * JPEG file stored under MainActivity.path in the anuncios folder. When noPhoto is set, every cell
 * shows the placeholder instead. Otherwise the image view is sized to the static bmp's dimensions
 * and switched from the loading state to the decoded picture.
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
import android.widget.ProgressBar;

import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.io.File;
import java.util.ArrayList;

public class Adapter_Foto extends BaseAdapter {

	/**
	 * File name stems without the .jpg extension; a null entry leaves its cell in the loading
	 * state.
	 */
	public static ArrayList<String> photos = new ArrayList<String>();
	/**
	 * Applies to all cells at once, not per photo.
	 */
	public static Boolean noPhoto = false;
	/**
	 * Must be set before cells are drawn with noPhoto false, since its width and height size every
	 * image; when null, the cell stays in the loading state.
	 */
	public static Bitmap bmp;

	private LayoutInflater mInflater;

	public Adapter_Foto(Context c) {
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
			holder.no_foto = (ImageView) convertView.findViewById(R.id.image_anuncio_no_photo);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.image_anuncio_progress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			
			if(noPhoto){
				holder.no_foto.setVisibility(View.VISIBLE);
				holder.progress.setVisibility(View.GONE);
			}else{
				// Each call first resets to the loading state, because a recycled view may still
				// show another photo.
				holder.no_foto.setVisibility(View.GONE);
				holder.progress.setVisibility(View.VISIBLE);
				holder.loading.setVisibility(View.VISIBLE);
				holder.image.setVisibility(View.GONE);
				holder.image.setBackgroundResource(R.color.transparente);
				holder.image.getLayoutParams().width = bmp.getWidth();
				holder.image.getLayoutParams().height = bmp.getHeight();
		
				if (photos.get(position) != null) {
					File dir = new File(MainActivity.path + "/anuncios");
					// Creating the folder keeps later writes to it possible; decodeFile returns
					// null for a missing file, so the cell then shows only the background frame.
					if (!(dir.exists() && dir.isDirectory())) {
						dir.mkdirs();
					}
					// For id "123" the path is MainActivity.path + "/anuncios/123.jpg".
					final String pathName = dir + "/" + photos.get(position) + ".jpg";
					Bitmap bmp_saved = BitmapFactory.decodeFile(pathName);
					holder.image.setImageBitmap(bmp_saved);
					holder.image.setBackgroundResource(R.drawable.back_foto);
					holder.loading.setVisibility(View.GONE);
					holder.image.setVisibility(View.VISIBLE);
				} 
			}
		} catch (Exception e) {
		}

		return convertView;
	}

	static class ViewHolder {
		ImageView image;
		LinearLayout loading;
		ImageView no_foto;
		ProgressBar progress;
	}

}
