/*
 * Shows the instance list values as rows, each with the Value's label and a checkbox that mirrors
 * its selected flag, using the multiselection filter row layout. The static customFace switch
 * chooses between the app's normal typeface and the typeface the layout came with. Because it is
 * static, the choice applies to every instance at once.
 */
package com.syromex.vinews.Anuncios.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Objects.Value;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.R;

import java.util.ArrayList;

public class Adapter_NewAdDetalhes_ListaSingle extends BaseAdapter {

	public static Boolean customFace = false;	// labels com a fonte da app (campo "100")

	public ArrayList<Value> values = new ArrayList<Value>();

	private LayoutInflater mInflater;

	public Adapter_NewAdDetalhes_ListaSingle(Activity a) {
		mInflater = (LayoutInflater) a
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			convertView = mInflater.inflate(R.layout.row_filtrar_multiselection, null);
			holder = new ViewHolder();
			holder.texto = (TextView) convertView.findViewById(R.id.row_filtrar_multiselection_text);
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.row_filtrar_multiselection_checkbox);
			// The layout's own typeface is captured once at inflation so that, when customFace
			// goes back to false, reused rows get it back instead of keeping the app font.
			holder.faceOriginal = holder.texto.getTypeface();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.texto.setText(values.get(position).getLabel());
		holder.texto.setTypeface(customFace ? Homepage.face_normal : holder.faceOriginal);
		// The checkbox only reflects isSelected; this adapter sets no listener, so a selection
		// change has to be made on the Value and the list redrawn.
		holder.checkbox.setChecked(values.get(position).isSelected());

		return convertView;
	}

	static class ViewHolder {
		TextView texto;
		CheckBox checkbox;
		Typeface faceOriginal;
	}

}
