/*
 * Feeds a ListView with ad rows read from the static anuncios list, which other code fills and
 * this adapter only reads. getView inflates a row_ad row only when no view is recycled, and keeps
 * its child views in a ViewHolder stored as the row's tag. It then binds the ad at that position:
 * texts, price, favourite marker and a thumbnail. The thumbnail URL is built from the ad's photo
 * template and handed to ImageLoader together with the row's loading spinner.
 */
package com.syromex.vinews.Anuncios.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Objects.ImageLoader;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import java.util.ArrayList;

public class Adapter_Historico extends BaseAdapter {

	/**
	 * Shared by every instance of this adapter; getCount and getView read it directly, so its size
	 * fixes the row count.
	 */
	public static ArrayList<Anuncio> anuncios = new ArrayList<Anuncio>();

	private Activity activity;
	private LayoutInflater mInflater;
	private ImageLoader imageLoader;

	public Adapter_Historico(Activity a) {
		activity = a;
		mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity.getApplicationContext());
	}

	public int getCount() {
		return anuncios.size();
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
			convertView = mInflater.inflate(R.layout.row_ad, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.row_ad_image);
			holder.title = (TextView) convertView.findViewById(R.id.row_ad_title);
			holder.description = (TextView) convertView.findViewById(R.id.row_ad_description);
			holder.category = (TextView) convertView.findViewById(R.id.row_ad_category);
			holder.price = (TextView) convertView.findViewById(R.id.row_ad_price);
			// The bold price typeface is set only at inflation, and recycled rows keep it, so
			// binding does not set it again.
			holder.price.setTypeface(Homepage.face_bold);
			holder.loading = (LinearLayout) convertView.findViewById(R.id.row_ad_layout_loading);
			holder.favorito = (ImageView) convertView.findViewById(R.id.row_ad_favorito);
			// The favourite checkbox of the shared row layout is hidden once here and stays hidden
			// when the row is reused.
			convertView.findViewById(R.id.row_favorite_checkbox).setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Anuncio anuncio = anuncios.get(position);
		// A null entry skips all binding, so the returned row keeps whatever a recycled view last
		// showed.
		if (anuncio != null) {
			holder.title.setText(anuncio.getTemplateTitle());
			holder.description.setText(anuncio.getTemplateLine1());
			holder.category.setText(anuncio.getTemplateLine2());
			holder.price.setText(anuncio.getDisplayPrice());
			holder.favorito.setVisibility(anuncio.isFavorito() ? View.VISIBLE : View.INVISIBLE);

			// Reset to the placeholder on every bind so a recycled row does not show the previous
			// ad's thumbnail while the new one is requested.
			holder.image.setImageResource(R.drawable.no_foto);
			holder.image.setBackgroundColor(Color.TRANSPARENT);
			if (anuncio.getImageThumbId() != null && anuncio.getImageThumbId().length() > 0) {
				// Fills the template with size "s" and the thumb id; e.g. "{ImageID}_{Size}.jpg"
				// with id "42" gives "42_s.jpg".
				String str_url = anuncio.getPhotosUrlTemplate().replace("{Size}", "s");
				str_url = str_url.replace("{ImageID}", anuncio.getImageThumbId());

				// The spinner is shown and the image hidden before the load is started, and the
				// view is tagged with the URL it is now bound to.
				holder.loading.setVisibility(View.VISIBLE);
				holder.image.setVisibility(View.INVISIBLE);
				holder.image.setTag(str_url);
				imageLoader.DisplayImage(str_url, activity, holder.image, holder.loading);
			} else {
				// With no thumb id the tag is cleared and the placeholder is shown at once, with
				// the spinner hidden.
				holder.image.setTag("");
				holder.loading.setVisibility(View.INVISIBLE);
				holder.image.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

	static class ViewHolder {
		ImageView image;
		TextView title;
		TextView description;
		TextView price;
		TextView category;
		LinearLayout loading;
		ImageView favorito;
	}

}
