/*
 * Shows the contacts from the static contacts list in the layout that ContactsReceived uses,
 * relabelled for sent contacts, with the same all and open tabs, title search and scroll-driven
 * caixa layout. switchTabs and filtraLista rebuild the adapter's rows from contacts. A tapped row
 * is loaded through GetAd on a GetAdTask and handed to ContactSentDetails. Back, or a GOMYADS
 * broadcast, unregisters the receiver and always returns to MYADS.
 */
package com.syromex.vinews.Anuncios.Login.MyAds;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Adapters.Adapter_ContactsReceived;
import com.syromex.vinews.Anuncios.Login.Login;
import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Webservices.GetAd;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.util.ArrayList;
import java.util.Map;

public class ContactsSent extends MainActivity {
	
	/**
	 * Filled outside this class, shared across instances and cleared on GOMYADS. Rows are read for
	 * IdClosingState, AdShortTitle and AdPublicKey.
	 */
	public static ArrayList<Map<String, String>> 			contacts 			= new ArrayList<Map<String,String>>();
	
	private Adapter_ContactsReceived						adapter;
	private GetAd											getAd;
	private EditText 										searchBox;
	private Button											bt_all;
	private Button											bt_open;
	
	/**
	 * 0 lists every contact and other values only rows with IdClosingState "0". It starts on 1,
	 * the filtered tab.
	 */
	private int 											selected_tab 		= 1;
	/**
	 * Tracks whether the caixa layout is visible, so the scroll listener acts only when the state
	 * flips.
	 */
	private Boolean											showCaixa			= true;
	private Anuncio 										anuncio;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Reuses the received-contacts layout. The tag text is set before the size check so both
	    // branches show the sent label.
	    setContentView(R.layout.my_ads_contacts_received);
	    
	    // Stored on the static Login.intent here and again in onResume, so it names this screen
	    // whenever it comes to the front.
	    Login.intent = new Intent(getString(R.string.str_package)+".CONTACTSSENT");

	    ((TextView) findViewById(R.id.contacts_received_text_tag)).setText(R.string.contacts_sent);
	    
	    // adapter, searchBox, getAd and the tab buttons are created only in this branch and stay
	    // null when the list is empty. onResume repeats the size check before it uses them.
	    if(contacts.size()>0){
			getAd							= new GetAd(this);
			getAd.setApplicationKey(getString(R.string.ws_applicationKey));
			
			searchBox						= (EditText) findViewById(R.id.contacts_received_autocomplete);
			
		    searchBox.addTextChangedListener(new TextWatcher() {
		    	@SuppressLint({ "NewApi", "Override" })
				@Override
		        public void onTextChanged(CharSequence s, int start, int before, int count) {
		        	// Empty text is skipped, so the setText("") in switchTabs keeps the rows that
		        	// switchTabs builds.
		        	if(s.length()>0)
		            	filtraLista(s);
		        }
		    	
				@Override
				public void afterTextChanged(Editable s) 				{ 	}
		
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) 		{	}
		    });
			
			// Uses the same adapter class as the received screen, built with true instead of
			// false. It starts with all contacts, and switchTabs below then narrows the rows.
			adapter							= new Adapter_ContactsReceived(this, true);
			adapter.contacts.clear();
			adapter.contacts.addAll(contacts);	
			ListView lista					= (ListView) findViewById(R.id.contacts_received_list_results);
			lista.setAdapter(adapter);
			
			lista.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) 					{
				}
				
			    @Override
			    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			      	
			      		// Shows the layout again at the top row and hides it once the list scrolls
			      		// down. The flag stops repeated visibility changes on every scroll event.
			      		if(firstVisibleItem==0 && !showCaixa){
			      			showCaixa			= true;
			      			setStatusCaixa();
			      		}
			      		
			      		else if(firstVisibleItem>0 && showCaixa){
			      			showCaixa			= false;
			      			setStatusCaixa();
			      		}
			    }
			});

			lista.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) 			{
			     	// position is the row in the adapter's current, possibly filtered list, not an
			     	// index into contacts.
			     	getDetalhesAnuncio(position);
				}
			});

			bt_all							= (Button) findViewById(R.id.contacts_received_bt_all);
			bt_all.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(selected_tab != 0){
			    		selected_tab		= 0;
			    		switchTabs();	
					}
					
				}
			});
			bt_open						= (Button) findViewById(R.id.contacts_received_bt_open);
			bt_open.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(selected_tab!=1){
						selected_tab	= 1;
						switchTabs();
					}
					
				}
			});
			
			switchTabs();
			
			findViewById(R.id.contacts_received_layout_no_conctats).setVisibility(View.GONE);
			findViewById(R.id.contacts_received_layout_conctats).setVisibility(View.VISIBLE);
		}
		
		else{
			
			((ImageView) findViewById(R.id.contacts_received_img_no_conctats)).setImageResource(R.drawable.ic_login_no_contacts_sent);
			((TextView) findViewById(R.id.contacts_received_label1_no_conctats)).setText(R.string.no_contacts_sent);
			((TextView) findViewById(R.id.contacts_received_label2_no_conctats)).setText(R.string.info_contacts_sent);
			
			// The empty state shows the sent-contacts image and texts set just above.
			findViewById(R.id.contacts_received_layout_no_conctats).setVisibility(View.VISIBLE);
			findViewById(R.id.contacts_received_layout_conctats).setVisibility(View.GONE);
		}
		
		gerePublicidadeBanner();
		
		IntentFilter f1 = new IntentFilter();
		f1.addAction("com.wow.AdClip.GOMYADS");
		// Runs goBack first, then empties the adapter rows, if the adapter exists, and the shared
		// contacts.
		bReceiver = new BroadcastReceiver() {
			@Override
		    public void onReceive(Context context, Intent data) {
				goBack();
				if(adapter != null)
					adapter.contacts.clear();
				contacts.clear();
		    }
		};
		registerReceiver(bReceiver,f1);

		configBotaoLevelMenu();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Login.intent = new Intent(getString(R.string.str_package)+".CONTACTSSENT");
		
		if(contacts.size()>0){
			
			// Rebuilding the open tab on return also clears the search. Unlike ContactsReceived,
			// no unread count is added to the bt_open label.
			if(selected_tab == 1)
				switchTabs();
			
			bt_open.setText(getString(R.string.open_contacts));
			adapter.notifyDataSetChanged();
		}
		
		setLevelMenuSelected(A_LOGIN);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of Back navigates. Key repeats and other keys go to
		// MainActivity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			goBack();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	private void goBack(){
		// The receiver may already be gone when goBack runs again, so the failure is ignored.
		try {unregisterReceiver(bReceiver); } catch (Exception ig) { }
		
		Intent itemintent 			= new Intent(getString(R.string.str_package)+".MYADS");
		// REORDER_TO_FRONT brings an existing MYADS screen forward, and finish removes this one.
		itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);		
		startActivity(itemintent);
		finish();	
	}
	
    private void switchTabs(){
		InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hides the keyboard first. It needs searchBox, which exists only after onCreate found
		// contacts.
		in.hideSoftInputFromWindow(searchBox.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);		

    	if(selected_tab == 0){
			bt_all.setBackgroundResource(R.drawable.tab_bg_selected);
			bt_all.setTextColor(Color.WHITE);
			
			bt_open.setBackgroundResource(R.drawable.tab_bg_selector);
			bt_open.setTextColor(Color.GRAY);
			
			// Clearing the search makes the new tab start unfiltered.
			searchBox.setText("");
			
			adapter.contacts.clear();
	    	for(int i=0; i<contacts.size(); i++)
				adapter.contacts.add(contacts.get(i));		
	    }
	    
	    else {
			bt_open.setBackgroundResource(R.drawable.tab_bg_selected);
			bt_open.setTextColor(Color.WHITE);
			
			bt_all.setBackgroundResource(R.drawable.tab_bg_selector);
			bt_all.setTextColor(Color.GRAY);
			
			searchBox.setText("");
			
			adapter.contacts.clear();
	    	for(int i=0; i<contacts.size(); i++)
	    		if(contacts.get(i).get("IdClosingState").equals("0"))
	    			adapter.contacts.add(contacts.get(i));
	    }
	    
	    adapter.notifyDataSetChanged();
    }
	
	/**
	 * Rebuilds the rows from contacts for the current tab, keeping those whose lower-cased
	 * AdShortTitle contains the lower-cased text. With one character the whole tab is kept: "a"
	 * keeps every row, while "ab" keeps "Abc" and drops "Xyz".
	 */
	@SuppressLint("DefaultLocale")
	private void filtraLista(CharSequence s) { 
		String exp = s.toString().toLowerCase();
		adapter.contacts.clear();
		for(int i=0; i<contacts.size(); i++){
			// Tab 0 accepts every row, and the open tab accepts only IdClosingState "0".
			if(contacts.get(i).get("IdClosingState").equals("0") || selected_tab == 0){
				if(s.length()<=1)
					adapter.contacts.add(contacts.get(i));
				else{
		    		 String aux = contacts.get(i).get("AdShortTitle").toLowerCase();
		    		 if (aux.contains(exp.toString()))
		    			 adapter.contacts.add(contacts.get(i));
				}
			}
		}
		
		adapter.notifyDataSetChanged();
	}
	
	private void setStatusCaixa(){
		if(showCaixa)
			findViewById(R.id.contacts_received_layout_caixa).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.contacts_received_layout_caixa).setVisibility(View.GONE);
	}
	
	/**
	 * Sets the ad key from the tapped adapter row and loads it on a GetAdTask. Cancelling the
	 * dialog cancels the task, so onPostExecute does not run and nothing opens.
	 */
	private void getDetalhesAnuncio(int pos){
		getAd.setAdPublickey(adapter.contacts.get(pos).get("AdPublicKey"));
		
    	final GetAdTask	getAdTask			= new GetAdTask();
    	getAdTask.pos						= pos;
    	
		getAdTask.execute();
		getAdTask.progressDialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog){
				getAdTask.cancel(true);
				getAdTask.progressDialog.dismiss();
			}
		});
	}
	
	/**
	 * onPreExecute shows the dialog, doInBackground runs getAd in the background, and
	 * onPostExecute dismisses the dialog and chooses between the connection error, the web service
	 * error or opening the details.
	 */
	private class GetAdTask extends AsyncTask<Object, Object, Object> {
		private  ProgressDialog progressDialog		= new ProgressDialog(ContactsSent.this);
		/**
		 * Reset in onPreExecute and set in doInBackground when Utils.checkConnection fails, which
		 * skips reading getAd in onPostExecute.
		 */
		private  Boolean noConnection 				= false;
		private 			int 						pos = 0;
		
		@Override
		protected Object doInBackground(Object... params) {
			if(Utils.checkConnection(ContactsSent.this))
				getAd.execute();
			else
				noConnection		= true;
			
			return null;
		}
		
		@Override
        protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
			
			noConnection			= false;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			progressDialog.dismiss();
			
			if(noConnection){
				connectionDialog.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
			}
			
			else if(getAd.getShowAlerta()){
				alertDialog.setMessage(getString(R.string.erro_webservices)); 
				alertDialog.show();
			}
			
			else{
				anuncio							= getAd.getAnuncio();
				// The ad is passed through the static field of ContactSentDetails, and only the
				// position travels in the intent, with no rowClickable flag.
				ContactSentDetails.anuncio		= anuncio;
				
				Intent itemintent 			= new Intent(getString(R.string.str_package)+".CONTACTSENTDETAILS");
				Bundle b 					= new Bundle();
				b.putInt("position", pos);
				itemintent.putExtra(Intent.EXTRA_INTENT, b);
				startActivityForResult(itemintent,0);
			}
		}
	}

	/**
	 * Sends the GOMYADS broadcast, which this screen's receiver catches while registered,
	 * returning to MYADS and clearing contacts.
	 */
	@Override
	public void goLogin() {
		Intent i			= new Intent();
		i.setAction("com.wow.AdClip.GOMYADS");
		sendBroadcast(i);
	}
}
