/*
 * Shows the signed-in user's personal and account details as two tables of label and value rows,
 * read from a static map that other code fills. The tables are rebuilt on each resume, so the view
 * follows the map's current contents. The edit and change-password buttons open other screens by
 * intent action. The back key and a GOMYADS broadcast both lead to goBack, which unregisters the
 * receiver, brings the my-ads screen to the front and finishes this one.
 */
package com.syromex.vinews.Anuncios.Login.MyAds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Login.Login;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.util.HashMap;
import java.util.Map;

public class PersonalDetails extends MainActivity{

	/**
	 * Static, so its contents outlive this activity; onResume reads fixed keys such as "Name" and
	 * "ShowContacts" from it each time the screen returns.
	 */
	public static Map <String,String> personal_details = new HashMap <String, String>();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.my_ads_personal_details);
		
		// Records this screen's action on Login.intent; onResume repeats this, so the value is set
		// again whenever the screen comes back to the front.
		Login.intent = new Intent(getString(R.string.str_package) + ".PERSONALDETAILS");
		
		findViewById(R.id.personal_details_bt_edit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent itemintent = new Intent(getString(R.string.str_package) +".EDITPERSONALDETAILS");
				startActivity(itemintent);
			}
		});
		
		findViewById(R.id.personal_details_bt_alterar_password).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent itemintent = new Intent(getString(R.string.str_package) +".CHANGEPASSWORD");
				startActivity(itemintent);
			}
		});
		
		// The receiver is kept in bReceiver so goBack can unregister the same instance.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.wow.AdClip.GOMYADS");
		this.registerReceiver(bReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				goBack();
			}
		}, intentFilter);
		
		configBotaoLevelMenu();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Only the first back event is handled here; repeated events from a held key, and all
		// other keys, go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	private void goBack(){
		// Unregistering a receiver that is no longer registered throws, which happens if goBack
		// runs more than once; the exception is ignored so the navigation below still happens.
		try {
			unregisterReceiver(bReceiver);
		} catch (Exception e) {}

		Intent itemintent = new Intent(getString(R.string.str_package) +".MYADS");
		// REORDER_TO_FRONT brings an existing my-ads activity forward instead of stacking a new
		// one, and finish then removes this screen.
		itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(itemintent);
		finish();
	}
	
	
	protected void onResume() {
		super.onResume();
		Login.intent = new Intent(getString(R.string.str_package) + ".PERSONALDETAILS");
		
		//meter os dados na lista
		TableLayout table_info_pessoais = (TableLayout) findViewById(R.id.personal_details_table_info_pessoais);
		// Clearing first stops rows from piling up, since onResume runs on every return to this
		// screen.
		table_info_pessoais.removeAllViews();
		addElementResult(table_info_pessoais, getString(R.string.name), personal_details.get("Name"));
		addElementResult(table_info_pessoais, getString(R.string.email), personal_details.get("Email"));
		addElementResult(table_info_pessoais, getString(R.string.endereco), personal_details.get("Address"));
		addElementResult(table_info_pessoais, getString(R.string.zipcode), personal_details.get("ZipCode"));
		addElementResult(table_info_pessoais, getString(R.string.city), personal_details.get("City"));
		addElementResult(table_info_pessoais, getString(R.string.pais), personal_details.get("Country"));
		addElementResult(table_info_pessoais, getString(R.string.telemovel), personal_details.get("Mobile"));
		addElementResult(table_info_pessoais, getString(R.string.telefone), personal_details.get("Phone"));
		addElementResult(table_info_pessoais, getString(R.string.fax), personal_details.get("Fax"));
		addElementResult(table_info_pessoais, getString(R.string.sexo), personal_details.get("Gender"));
		addElementResult(table_info_pessoais, getString(R.string.data_nascimento), personal_details.get("Birthdate"));
		
		TableLayout table_info_conta = (TableLayout) findViewById(R.id.personal_details_table_info_conta);
		table_info_conta.removeAllViews();
		addElementResult(table_info_conta, getString(R.string.language), personal_details.get("Language"));
		addElementResult(table_info_conta, getString(R.string.currency), personal_details.get("Currency"));
		addElementResult(table_info_conta, getString(R.string.fuso_horario), personal_details.get("TimeZone"));
		// Only the exact string "true" shows as yes; any other value shows as no.
		String s = personal_details.get("ShowContacts").equals("true") ? getString(R.string.yes) : getString(R.string.no);
		
		addElementResult(table_info_conta, getString(R.string.show_contacts), s);
	
		setLevelMenuSelected(A_LOGIN);
	}
	
	/**
	 * Inflates one label and value row and appends it to the given table; for tag "City" and desc
	 * "null", the row reads "City: " with an empty value.
	 */
	public void addElementResult(TableLayout table_info, String tag, String desc) {
		//criar a linha com etiqueta e valor
		LayoutInflater linflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = linflater.inflate(R.layout.row_product_desciption, null);
		
		TextView t1 = (TextView) itemView.findViewById(R.id.product_desc_label);
		t1.setText(tag + ": ");

		TextView t2 = (TextView) itemView.findViewById(R.id.product_desc_value);
		t2.setText(desc.equals("null") ? "" : desc);
		
		//meter o item na lista
		table_info.addView(itemView);
		
	}
	
	/**
	 * Sends the GOMYADS broadcast, which the receiver registered in onCreate answers by calling
	 * goBack, closing this screen.
	 */
	public void goLogin(){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.wow.AdClip.GOMYADS");
		sendBroadcast(broadcastIntent);
	}
}
