/*
 * Lets the user e-mail either one ad or a set of favourites through the SendAdsToEmail web
 * service, in one of two modes chosen by the launching intent. The intent bundle sets option (0
 * sends to a friend and shows the sender and friend fields, 1 sends to the user's own address) and
 * from (0 shows the single ad held in the static anuncio field, otherwise a favourites counter),
 * plus the favourites count and key list. Every field change runs checkStatus, which enables the
 * send button only when the e-mail fields the mode needs are non-empty. The button validates the
 * addresses with Utils.checkEmail and calls sendMail, while the send key on the last e-mail field
 * calls sendMail directly when the button is clickable. sendMail copies the form into the shared
 * sendAdsToEmail object and starts SendAdsToEmailTask, which runs the request and then shows the
 * sent dialog or an error dialog.
 */
package com.syromex.vinews.Anuncios.Pesquisar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.syromex.vinews.Anuncios.Login.MyAds.PersonalDetails;
import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Objects.ImageLoader;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Webservices.SendAdsToEmail;
import com.syromex.vinews.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendByMail extends Activity {
	
	/**
	 * Shared static ad that configRowAd and the task read when from is 0, so it must hold the
	 * right ad before onCreate runs in that mode.
	 */
	public static Anuncio anuncio = new Anuncio();
	
	private Button bt_send;
	private EditText field_your_email, field_user_email, field_friend_email;
	private EditText field_msg, field_user_name, field_friend_name;
	/**
	 * Other values than 0 and 1 leave both layouts as the layout file sets them, and checkStatus
	 * then never enables the send button.
	 */
	private int option = 0;
	private int from = 0; // 0 - Detalhes , 1 - Favoritos
	/**
	 * Count as text, shown to the user as is; it is parsed to an int only to pick the plural form.
	 */
	private String numFavoritos = "1";
	private String adPublicKeyList = "";
	private AlertDialog alertDialog,connectionDialog,dialogSent;
	/**
	 * One request object shared by the form and the task: sendMail sets its fields on the UI
	 * thread, the task adds the key list and executes it, and onPostExecute reads its success flag
	 * and error code.
	 */
	private SendAdsToEmail sendAdsToEmail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_by_mail);

		// Settings come from a Bundle nested under Intent.EXTRA_INTENT, not from top-level extras;
		// with no bundle the field defaults apply (friend mode, single ad).
		Intent i = getIntent();
		if(i != null){
			Bundle b = i.getBundleExtra(Intent.EXTRA_INTENT);
			if(b != null){
				option 			= b.getInt("option");
				from 			= b.getInt("from");
				numFavoritos 	= b.getString("favoritos");
				adPublicKeyList = b.getString("adPublicKeyList");
			}
		}
		
		sendAdsToEmail = new SendAdsToEmail(this);
	    sendAdsToEmail.setApplicationKey(getString(R.string.ws_applicationKey));
		
		// Generic error dialog; its title follows the mode and its message is set per failure in
		// onPostExecute.
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		// Shown when there is no connection; the first button opens wireless settings and ignores
		// any failure to start that screen, the second only closes the dialog.
		connectionDialog = new AlertDialog.Builder(this).create();
		connectionDialog.setTitle(R.string.ooopsss);
		connectionDialog.setMessage(getString(R.string.error_connection));
		connectionDialog.setButton(getString(R.string.definicoes), 
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    try {
			    	Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
					startActivity(intent);
				} catch (Exception e) {
				}
			}
		});
		connectionDialog.setButton2(getString(R.string.cancel), 
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		// Pressing Ok on the success dialog closes the activity, so a successful send ends the
		// screen.
		dialogSent = new AlertDialog.Builder(this).create();
		dialogSent.setButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});


		TextView title = (TextView)findViewById(R.id.send_by_mail_text_tag);
		
		// The mode picks which input layout shows and, together with from, which title both the
		// screen and the sent dialog carry.
		switch (option) {
		case 0:
			alertDialog.setTitle(R.string.send_to_friend);
			findViewById(R.id.send_by_mail_layout_friend).setVisibility(View.VISIBLE);
			findViewById(R.id.send_by_mail_layout_user).setVisibility(View.GONE);
			
			if (from == 0){
				title.setText(R.string.send_to_friend);
				dialogSent.setTitle(R.string.send_to_friend);
			}else{
				title.setText(R.string.send_favorites);
				dialogSent.setTitle(R.string.send_favorites);
			}
			
			break;
		case 1:
			alertDialog.setTitle(R.string.send_to_user);
			findViewById(R.id.send_by_mail_layout_friend).setVisibility(View.GONE);
			findViewById(R.id.send_by_mail_layout_user).setVisibility(View.VISIBLE);
			
			if (from == 0){
				title.setText(R.string.send_to_user);
				dialogSent.setTitle(R.string.send_to_user);
			}else{
				title.setText(R.string.receive_favorites);
				dialogSent.setTitle(R.string.receive_favorites);
			}
			
			break;
		default:
			break;
		}
		
		// Single-ad mode shows the ad row; favourites mode shows a counter instead.
		if (from == 0){
			findViewById(R.id.send_by_mail_friend_row_ad).setVisibility(View.VISIBLE);
			findViewById(R.id.send_by_mail_layout_contador).setVisibility(View.GONE);
			configRowAd();
		}else{
			findViewById(R.id.send_by_mail_friend_row_ad).setVisibility(View.GONE);
			findViewById(R.id.send_by_mail_layout_contador).setVisibility(View.VISIBLE);
			// The fallback 99 only picks the plural form when the count text is not a number; a
			// count of "3" parses to 3 and selects the plural form for 3 after the text "3 ".
			int num = 99;
			try {
				num = Integer.parseInt(numFavoritos);
			} catch (Exception e) {
			}			
			
			((TextView)findViewById(R.id.send_by_mail_text_contador)).setText(numFavoritos +" "+getResources().getQuantityString(R.plurals.favorites_selected, num, num));
		}
		
		bt_send = (Button)findViewById(R.id.send_by_mail_bt_send);
		bt_send.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// In friend mode both addresses are checked in turn; the first invalid one shows
				// the toast and nothing is sent. Any exception from sendMail, such as a JSON
				// error, is dropped without notice.
				if (option == 0) {
					if (!Utils.checkEmail(field_friend_email.getText().toString())) {
						Toast.makeText(getApplicationContext(), getString(R.string.email_invalido), Toast.LENGTH_SHORT).show();
					}
					else if (!Utils.checkEmail(field_user_email.getText().toString())) {
						Toast.makeText(getApplicationContext(), getString(R.string.email_invalido), Toast.LENGTH_SHORT).show();
					} else{
						try {
							sendMail();
						} catch (Exception e) {
						}
					}
				} else if (option == 1) {
					if(!Utils.checkEmail(field_your_email.getText().toString())){
						Toast.makeText(getApplicationContext(), getString(R.string.email_invalido), Toast.LENGTH_SHORT).show();
					} else{
						try {
							sendMail();
						} catch (Exception e) {
						}
					}
				}
			}
		});
		// The button starts dimmed and disabled; the watchers below call checkStatus to enable it,
		// and the prefill at the end fires them, so a signed-in user in own-address mode can start
		// enabled.
		bt_send.setTextColor(Color.argb(100, 255, 255, 255));
		bt_send.setClickable(false);
		bt_send.setFocusable(false);
		bt_send.setEnabled(false);
			
		field_msg = (EditText)findViewById(R.id.send_by_mail_friend_edit_message);
		// The default text is set before this watcher is attached; calling checkStatus now would
		// touch fields that have not been looked up yet.
		field_msg.setText(getString(R.string.msg_send_to_friend1)+" "+getString(R.string.app_name)+" "+getString(R.string.msg_send_to_friend2));
		field_msg.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkStatus();
			}
		});
		field_user_name = (EditText)findViewById(R.id.send_by_mail_friend_edit_your_name);
		field_user_name.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkStatus();
			}
		});
		field_user_email = (EditText)findViewById(R.id.send_by_mail_friend_edit_your_email);
		field_user_email.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkStatus();
			}
		});
		field_friend_email = (EditText)findViewById(R.id.send_by_mail_friend_edit_friend_email);
		field_friend_email.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkStatus();
			}
		});
		field_friend_name = (EditText)findViewById(R.id.send_by_mail_friend_edit_friend_name);
		field_friend_name.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkStatus();
			}
		});
		
		field_your_email = (EditText)findViewById(R.id.send_by_mail_user_edit_your_email);
		field_your_email.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkStatus();
			}
		});

		// The IME send action or an Enter key press sends only once checkStatus has made the
		// button clickable; this path skips Utils.checkEmail. Returning true consumes every editor
		// action on this field.
		field_friend_email.setOnEditorActionListener(new OnEditorActionListener() {
	        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) { 
	            if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_9))) {
	            	if (bt_send.isClickable()) {
	        			try {
	        				sendMail();
						} catch (Exception e) {
						}
	            	}
	            }
	            return true;
	        }
	    });
		field_your_email.setOnEditorActionListener(new OnEditorActionListener() {
	        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) { 
	            if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_9))) {
	            	if (bt_send.isClickable()) {
	        			try {
	        				sendMail();
						} catch (Exception e) {
						}
	            	}
	            }
	            return true;
	        }
	    });
		
		// A non-empty token marks a signed-in user, whose stored e-mail and name fill the fields;
		// these setText calls fire the watchers and so run checkStatus.
		if(Homepage.userToken.length()>0){
			field_your_email.setText(PersonalDetails.personal_details.get("Email"));
			field_user_email.setText(PersonalDetails.personal_details.get("Email"));
			field_user_name.setText(PersonalDetails.personal_details.get("Name"));
		}
	}
	
	/**
	 * Fills the embedded ad row from the static anuncio: title and two template lines, the display
	 * price in the bold face, and the arrow hidden.
	 */
	private void configRowAd(){
		LinearLayout layoutAd = (LinearLayout) findViewById(R.id.send_by_mail_friend_row_ad);

		// title
		((TextView) layoutAd.findViewById(R.id.row_ad_title)).setText(anuncio.getTemplateTitle());

		// description
		((TextView) layoutAd.findViewById(R.id.row_ad_description)).setText(anuncio.getTemplateLine1());

		// category
		((TextView) layoutAd.findViewById(R.id.row_ad_category)).setText(anuncio.getTemplateLine2());
		
		// price
		((TextView) layoutAd.findViewById(R.id.row_ad_price)).setText(anuncio.getDisplayPrice());
		((TextView) layoutAd.findViewById(R.id.row_ad_price)).setTypeface(Homepage.face_bold);
		
		// hide arrow
		layoutAd.findViewById(R.id.row_ad_seta).setVisibility(View.GONE);
		
		// image
		ImageView image = (ImageView) layoutAd.findViewById(R.id.row_ad_image);
		LinearLayout loading = (LinearLayout) layoutAd.findViewById(R.id.row_ad_layout_loading);

		ImageLoader imageLoader = new ImageLoader(getApplicationContext());

		// With a thumbnail id, the URL template gets s for {Size} and the id for {ImageID}, and
		// the URL is also stored as the view's tag before loading; without one a placeholder
		// drawable shows and the loading view is hidden.
		if (anuncio.getImageThumbId()!= null && anuncio.getImageThumbId().length() > 0) {

			String str_url = anuncio.getPhotosUrlTemplate();
			str_url = str_url.replace("{Size}", "s");
			str_url = str_url.replace("{ImageID}", anuncio.getImageThumbId());
			
			image.setTag(str_url);
			imageLoader.DisplayImage(str_url, this, image, loading);

		} else {
			image.setImageResource(R.drawable.no_foto);
			loading.setVisibility(View.INVISIBLE);
			image.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds a recipient list of the form {"Emails":[{"Email":…,"Name":…}]} with one entry, fills
	 * the shared request, hides the keyboard and starts the task; it must run on the UI thread,
	 * since it reads views and starts an AsyncTask.
	 */
	private void sendMail() throws Exception {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		JSONObject jObject;
		JSONObject jEmails = new JSONObject();
		JSONArray jArray = new JSONArray();

		switch (option) {
			case 0:
				jObject = new JSONObject();
				jObject.put("Email", field_friend_email.getText().toString());
				jObject.put("Name", field_friend_name.getText().toString());
				
				jArray.put(jObject);
				jEmails.put("Emails", jArray);
				
				sendAdsToEmail.setEmail(field_user_email.getText().toString());
				sendAdsToEmail.setName(field_user_name.getText().toString());
				sendAdsToEmail.setEmailList(jEmails);
				sendAdsToEmail.setMessage(field_msg.getText().toString());
				inputManager.hideSoftInputFromWindow(field_user_email.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				break;
				
			// Own-address mode has no name field, so the address fills the recipient name, the
			// sender name and the sender e-mail; no message is set in this mode.
			case 1:
				jObject = new JSONObject();
				jObject.put("Email", field_your_email.getText().toString());
				jObject.put("Name", field_your_email.getText().toString());
				
				jArray.put(jObject);
				jEmails.put("Emails", jArray);
				sendAdsToEmail.setEmailList(jEmails);
				
				sendAdsToEmail.setName(field_your_email.getText().toString());
				sendAdsToEmail.setEmail(field_your_email.getText().toString());
				inputManager.hideSoftInputFromWindow(field_your_email.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				break;
		}
		
		// The cancel listener is added after execute, by which point onPreExecute has already
		// shown the dialog; cancelling it cancels the task, so onPostExecute does not run.
		final SendAdsToEmailTask sendAdsToEmailTask = new SendAdsToEmailTask();
		sendAdsToEmailTask.execute();

		sendAdsToEmailTask.progressDialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			    sendAdsToEmailTask.cancel(true);
			    sendAdsToEmailTask.progressDialog.dismiss();
			}
		});
	}
	
	/**
	 * Runs the request off the UI thread behind a cancelable progress dialog, then reports the
	 * outcome on the UI thread.
	 */
	private class SendAdsToEmailTask extends AsyncTask<Object, Object, Object> {
		
		private ProgressDialog progressDialog = new ProgressDialog(SendByMail.this);
		private Boolean noConnection   = false;
		private Boolean showAlerta     = false;
		
		@Override
		protected Object doInBackground(Object... params) {
			
			// Both the connection check and the request run here on the worker thread; with no
			// connection the request is skipped and noConnection flags this for onPostExecute.
			if (Utils.checkConnection(SendByMail.this)) {
				// Single-ad mode sends the ad's own key; favourites mode sends the list taken from
				// the intent.
				if(from == 0) 	sendAdsToEmail.setAdPublicKeyList(anuncio.getAdPubKey());
				else			sendAdsToEmail.setAdPublicKeyList(adPublicKeyList);
				
				sendAdsToEmail.execute();
				
			} else noConnection = true;
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_wait));
		    progressDialog.show();
		    progressDialog.setCancelable(true);
		    noConnection = false;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			
			progressDialog.dismiss();
			
			if(noConnection){
				connectionDialog.setMessage(getString(R.string.error_connection));
	            connectionDialog.show();
			} else if(showAlerta){
				alertDialog.setMessage(getString(R.string.erro_webservices));
				showAlerta = true;
			}
			
			// Success is read from the shared request; the dialog then shows the message followed
			// by the recipient address, e.g. with favourites "3 ", the plural text for 3, a space
			// and the address.
			if (sendAdsToEmail.getSuccess()) {
				String email;
				String msg;
				if (option == 0) email = field_friend_email.getText().toString();
				else email = field_your_email.getText().toString();
				
				if (from == 0){
					msg = getString(R.string.ad_sent);
				}else{
					// Here a non-numeric count falls back to 0 for the plural form, not the 99
					// used in onCreate.
					int num = 0;
					try{
						 num = Integer.parseInt(numFavoritos);
					}catch (Exception e) {
					}			
					msg = numFavoritos+" "+getResources().getQuantityString(R.plurals.favorites_sent, num, num);
				}
				
				dialogSent.setMessage(msg+" "+email);
				dialogSent.show();
			} else {
				
    			// The error text is found by reflection as the string resource named error_code_
    			// plus the service's code, e.g. code 12 maps to R.string.error_code_12; if no such
    			// field exists the generic web service text stays.
    			String error_msg = getString(R.string.erro_webservices);
        		try{
                	int resID = R.string.class.getField("error_code_"+sendAdsToEmail.getErrorCode()).getInt(new Integer(0));
                	error_msg = getString(resID);
                }catch (Exception e) {}

    			alertDialog.setMessage(error_msg);
    			alertDialog.show();
    			
			}
		}
	}
	
	/**
	 * Enables the button only when the addresses the mode requires are non-empty: sender and
	 * friend in friend mode, the own address in mode 1. Names and message are optional, and the
	 * address format is checked only on click.
	 */
	private void checkStatus() {
		if (option == 0 && field_user_email.getText().length() > 0 && field_friend_email.getText().length() > 0) {
			bt_send.setTextColor(Color.argb(255, 255, 255, 255));
			bt_send.setClickable(true);
			bt_send.setFocusable(true);
			bt_send.setEnabled(true);
		} else if (option == 1 && field_your_email.getText().length() > 0) {
			bt_send.setTextColor(Color.argb(255, 255, 255, 255));
			bt_send.setClickable(true);
			bt_send.setFocusable(true);
			bt_send.setEnabled(true);
		} else {
			bt_send.setTextColor(Color.argb(100, 255, 255, 255));
			bt_send.setClickable(false);
			bt_send.setFocusable(false);
			bt_send.setEnabled(false);
		}
	}
}
