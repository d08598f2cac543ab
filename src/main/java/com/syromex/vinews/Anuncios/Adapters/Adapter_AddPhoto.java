/*
 * Supplies a grid with square cells, one per bitmap in the shared static list images. The cell
 * whose index equals mainPhoto gets a visible marker. The adapter only reads images and mainPhoto,
 * so the cell count and contents follow whatever the list holds at each getView call.
 */
package com.syromex.vinews.Anuncios.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import java.util.ArrayList;

public class Adapter_AddPhoto extends BaseAdapter {
	
	/**
	 * Shared by every instance; getCount returns its size, so adding or removing bitmaps changes
	 * the grid once the adapter redraws.
	 */
	public static ArrayList<Bitmap> images = new ArrayList<Bitmap>();
	/**
	 * Index of the flagged photo; if it points past the list, no cell shows the marker.
	 */
	public static int mainPhoto = 0;

	private LayoutInflater mInflater;

	public Adapter_AddPhoto(Context c) {
		mInflater = LayoutInflater.from(c);
	}

	public int getCount() {
		return images.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.photo_holder, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.photo_holder_img);
			holder.main = (TextView) convertView.findViewById(R.id.photo_holder_field_main);
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.photo_holder_layout);
			
			// The cell side is half of Homepage.height, e.g. a height of 800 gives 400 by 400
			// cells; it is set only on inflation because recycled views keep their layout params.
			int largura = Homepage.height / 2;
			holder.layout.setLayoutParams(new AbsListView.LayoutParams(largura, largura));
						
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			
			if(images != null)
				if(position < images.size()){
					holder.image.setImageBitmap(images.get(position));
					
					if(position == mainPhoto){
						holder.main.setVisibility(View.VISIBLE);
					}
					else{
						// INVISIBLE rather than GONE keeps the marker's space, so every cell keeps
						// the same layout.
						holder.main.setVisibility(View.INVISIBLE);
					}
				}
			
		} catch (Exception e) {
			
		}

		return convertView;
	}

	static class ViewHolder {
		ImageView image;
		TextView main;
		RelativeLayout layout;
	}
}
