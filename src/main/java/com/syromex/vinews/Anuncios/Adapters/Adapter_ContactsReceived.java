/*
 * Renders contact requests from a shared static list of string maps. In each row, the first line
 * shows the contact number and date, the second the ad title, the third the name and phone, and
 * the fourth the message. The constructor's contatcs_sent flag switches modes. In sent mode the
 * name line is hidden and rows never get the unread style. In received mode, a row whose IsRead is
 * "false" gets the envelope icon and black text, and other rows get grey shades.
 */
package com.syromex.vinews.Anuncios.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syromex.vinews.R;

import java.util.ArrayList;
import java.util.Map;

public class Adapter_ContactsReceived extends BaseAdapter {

	/**
	 * Each map is expected to hold the keys NrContact, Date, IdClosingState, AdShortTitle, Name,
	 * Phone, Message and IsRead; a missing key read with equals or length throws and stops that
	 * row's update partway.
	 */
	public static ArrayList<Map<String, String>> contacts = new ArrayList<Map<String, String>>();
	private Activity activity;
	private LayoutInflater mInflater;
	/**
	 * Scratch fields overwritten on every getView call; they hold only the row being drawn.
	 */
	private String linha1, linha3;
	private Boolean contatcs_sent = false;

	public Adapter_ContactsReceived(Activity a, Boolean contatcs_sent) {
		this.contatcs_sent = contatcs_sent;
		activity = a;
		mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return contacts.size();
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
			convertView = mInflater.inflate(R.layout.row_mensagem, null);
			holder = new ViewHolder();
			holder.field1 = (TextView) convertView.findViewById(R.id.row_mensagem_field1);
			holder.field2 = (TextView) convertView.findViewById(R.id.row_mensagem_field2);
			holder.field3 = (TextView) convertView.findViewById(R.id.row_mensagem_field3);
			holder.field4 = (TextView) convertView.findViewById(R.id.row_mensagem_field4);
			holder.envelope = (LinearLayout) convertView.findViewById(R.id.row_mensagem_layout_envelope);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			
			linha1 = "";
			linha1 = activity.getString(R.string.request) + " " + contacts.get(position).get("NrContact") + ": " + contacts.get(position).get("Date");
			// IdClosingState "0" appends the open label in parentheses; any other value adds
			// nothing.
			linha1 += contacts.get(position).get("IdClosingState").equals("0") ? " (" + activity.getString(R.string.open) + ")" : "";
			holder.field1.setText(linha1);
			holder.field2.setText(contacts.get(position).get("AdShortTitle"));
			
			if(!contatcs_sent){
				linha3 = "";
				linha3 = contacts.get(position).get("Name");
				// The phone is appended only when non-empty and not containing "null", e.g. Phone
				// "123" gives "Name - 123", while Phone "null" leaves just the name.
				linha3 += (contacts.get(position).get("Phone").length()>0 && !contacts.get(position).get("Phone").contains("null")) ? " - " + contacts.get(position).get("Phone") : "";
				holder.field3.setText(linha3);
				holder.field3.setVisibility(View.VISIBLE);
			}else{
				// GONE removes the line's space, so sent rows are shorter.
				holder.field3.setVisibility(View.GONE);
			}
			
			holder.field4.setText(contacts.get(position).get("Message"));
			// IsRead is compared as the text "false"; any other value, including "False", counts
			// as read.
			if(contacts.get(position).get("IsRead").equals("false") && !contatcs_sent){
				holder.envelope.setVisibility(View.VISIBLE);
				holder.field1.setTextColor(Color.BLACK);
				holder.field2.setTextColor(Color.BLACK);
				holder.field3.setTextColor(Color.BLACK);
				holder.field4.setTextColor(Color.BLACK);
			}else{
				holder.envelope.setVisibility(View.GONE);
				// Read rows use greys: 0x666666 for the header, 0x999999 for title and name,
				// 0x333333 for the message.
				holder.field1.setTextColor(Color.rgb(102, 102, 102));
				holder.field2.setTextColor(Color.rgb(153, 153, 153));
				holder.field3.setTextColor(Color.rgb(153, 153, 153));
				holder.field4.setTextColor(Color.rgb(51, 51, 51));
			}
		} catch (Exception e) {
		}

		return convertView;
	}

	static class ViewHolder {
		TextView field1;
		TextView field2;
		TextView field3;
		TextView field4;
		LinearLayout envelope;
	}

}
