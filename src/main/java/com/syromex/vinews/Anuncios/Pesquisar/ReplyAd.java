/*
 * Lets the user reply to the ad held in the static anuncio field, which must be set before the
 * activity starts. onCreate fills a summary row for the ad and prefills the contact fields from
 * PersonalDetails when the user token is non-empty. checkStatus keeps the send button disabled
 * until email and name are both non-empty. Sending checks the email format, copies the fields into
 * ContactAdvertiser and runs SendEmailTask. The task checks the connection, calls the web service
 * off the UI thread, then shows a no-connection dialog, a service-error dialog or a sent/failed
 * dialog, in that order of precedence.
 */
package com.syromex.vinews.Anuncios.Pesquisar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syromex.vinews.Anuncios.Login.MyAds.PersonalDetails;
import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Objects.ImageLoader;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Webservices.ContactAdvertiser;
import com.syromex.vinews.R;

public class ReplyAd extends Activity {
	/**
	 * Read directly by onCreate, so it must be assigned before this activity is launched.
	 */
	public static Anuncio anuncio;
	private ContactAdvertiser contactAdvertiser;
	private AlertDialog alertDialog;
	private AlertDialog dialogReply;
	private EditText field_msg;
	private EditText field_email;
	private EditText field_name;
	private Button bt_send;
	private AlertDialog connectionDialog;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.reply_to_ad);

		LinearLayout layoutAd = (LinearLayout) findViewById(R.id.reply_to_ad_row_ad);
		((TextView) layoutAd.findViewById(R.id.row_ad_title)).setText(anuncio.getTemplateTitle());
		((TextView) layoutAd.findViewById(R.id.row_ad_description)).setText(anuncio.getTemplateLine1());
		((TextView) layoutAd.findViewById(R.id.row_ad_category)).setText(anuncio.getTemplateLine2());
			
		((TextView) layoutAd.findViewById(R.id.row_ad_price)).setText(anuncio.getDisplayPrice());
		((TextView) layoutAd.findViewById(R.id.row_ad_price)).setTypeface(Homepage.face_bold);
		
		layoutAd.findViewById(R.id.row_ad_seta).setVisibility(View.GONE);
		
		ImageView image = ((ImageView)layoutAd.findViewById(R.id.row_ad_image));
		LinearLayout loading = (LinearLayout) layoutAd.findViewById(R.id.row_ad_layout_loading);
		
		ImageLoader	imageLoader=new ImageLoader(getApplicationContext());
		if(anuncio.getImageThumbId() != null)
			if(anuncio.getImageThumbId().length() > 0){
				// Builds the thumbnail URL from the ad's template: for example
				// "img/{ImageID}_{Size}.jpg" with id "abc" becomes "img/abc_s.jpg".
				String str_url =  anuncio.getPhotosUrlTemplate().replace("{Size}", "s");
				str_url = str_url.replace("{ImageID}", anuncio.getImageThumbId());
				image.setTag(str_url);
				imageLoader.DisplayImage(str_url, this, image, loading);
			}else{
				// A null or empty thumbnail id shows the placeholder image and hides the loading
				// layout.
				image.setImageResource(R.drawable.no_foto);
				loading.setVisibility(View.INVISIBLE);
				image.setVisibility(View.VISIBLE);
			}
		else{
			image.setImageResource(R.drawable.no_foto);
			loading.setVisibility(View.INVISIBLE);
			image.setVisibility(View.VISIBLE);
		}
		
		
		// Its OK button closes the activity whether or not the reply was sent; onPostExecute
		// replaces the message before showing it.
		dialogReply = new AlertDialog.Builder(this).create();
		dialogReply.setTitle(getString(R.string.reply_ad));
		dialogReply.setButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		dialogReply.setMessage(getString(R.string.reply_sent));
		bt_send = (Button)findViewById(R.id.report_to_ad_bt_send);
       
		// An invalid email shows a toast and moves focus back to the email field, and nothing is
		// sent.
		bt_send.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View view) {
		    		if(Utils.checkEmail(field_email.getText().toString()))
		    			sendReply();
		    		else{
		    			Toast.makeText(ReplyAd.this.getApplicationContext(), getString(R.string.email_invalido), Toast.LENGTH_SHORT).show();
		    			field_email.requestFocus();
		    		}
		    	}
		 });
		
		
		// The button starts disabled, with an alpha of 100 dimming its text; checkStatus toggles
		// these same four properties.
		bt_send.setTextColor(Color.argb(100, 255, 255, 255));
		bt_send.setClickable(false);
		bt_send.setFocusable(false);
		bt_send.setEnabled(false);
		
		field_msg = (EditText)findViewById(R.id.reply_to_ad_edit_message);
		field_email = (EditText)findViewById(R.id.reply_to_ad_edit_email);
		field_name = (EditText)findViewById(R.id.reply_to_ad_edit_name);
			
		field_email.requestFocus();
		
		
		// The prefill uses setText before the watchers below are attached, so no callback fires,
		// and checkStatus is called by hand. A mobile number is preferred over the phone number.
		if(Homepage.userToken.length() > 0){
			field_email.setText(PersonalDetails.personal_details.get("Email"));
			field_name.setText(PersonalDetails.personal_details.get("Name"));
			
			EditText field_phone = (EditText)findViewById(R.id.reply_to_ad_edit_telephone);
			if(PersonalDetails.personal_details.get("Mobile").length() > 0)
				field_phone.setText(PersonalDetails.personal_details.get("Mobile"));
			else if(PersonalDetails.personal_details.get("Phone").length() > 0)
				field_phone.setText(PersonalDetails.personal_details.get("Phone"));
			
			checkStatus();
		}
			
			
			
			
			// The message field also triggers re-evaluation, but checkStatus only looks at email
			// and name, so an empty message does not block sending.
			field_msg.addTextChangedListener(new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					checkStatus();
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
				
				public void afterTextChanged(Editable s) {}
				
			});
			
			field_email.addTextChangedListener(new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					checkStatus();
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
				
				public void afterTextChanged(Editable s) {}
				
			});
			
			field_name.addTextChangedListener(new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					checkStatus();
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
				
				public void afterTextChanged(Editable s) {}
				
			});
			
		 ((EditText)findViewById(R.id.reply_to_ad_edit_telephone)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    	// The IME send action, or the Enter or 9 key, on the phone field submits like the
		    	// button, but only while it is clickable. Returning true consumes every action.
		    	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    		// event is null for soft keyboard actions
		    		if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_9))) {
		    			InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    			in.hideSoftInputFromWindow(field_email.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		    			if(bt_send.isClickable()){
		    				
		    				if(Utils.checkEmail(field_email.getText().toString()))
		    					sendReply();
		    				else{
		    					Toast.makeText(ReplyAd.this.getApplicationContext(), getString(R.string.email_invalido), Toast.LENGTH_SHORT).show();
		    					field_email.requestFocus();
		    				}
		    			}
		    		}
		    		return true;
		    	}
		 });
		
        
	
		// The ad and application keys are set once here; the contact fields are copied in
		// enviaEmail at send time.
		contactAdvertiser = new ContactAdvertiser(this);
		contactAdvertiser.setAdPublicKey(anuncio.getAdPubKey());
		contactAdvertiser.setApplicationKey(getString(R.string.ws_applicationKey));
		
		
    	 // Shown when ContactAdvertiser reports an alert after the call; OK only dismisses it.
    	 alertDialog = new AlertDialog.Builder(this).create();
    	 alertDialog.setTitle(R.string.ooopsss);
    	 alertDialog.setMessage(getString(R.string.erro_webservices));
    	 alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		      } } );
		        
		  connectionDialog  = new AlertDialog.Builder(this).create();
		  connectionDialog.setTitle(R.string.ooopsss);
		  connectionDialog.setMessage(getString(R.string.error_connection));
		  // Opens the wireless settings screen; any exception from starting it is ignored.
		  connectionDialog.setButton(getString(R.string.definicoes), new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int which) {
			    	  try{
			    		  Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
			    		  startActivity(intent);
			    	  }catch(Exception ex){}
			      } } );
		  connectionDialog.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int which) {
			       } } );
	}
	
	
	/**
	 * Making the button unclickable after starting the task blocks a second submit. A later edit
	 * that calls checkStatus makes it clickable again.
	 */
	private void sendReply(){
		InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(field_email.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		enviaEmail();
		bt_send.setClickable(false);
	}
	
	
	/**
	 * The phone value is sent as typed and may be empty.
	 */
	private void enviaEmail(){
		contactAdvertiser.setContactEmail(field_email.getText().toString());
		contactAdvertiser.setMessage(field_msg.getText().toString());
		
		EditText field_phone = (EditText)findViewById(R.id.reply_to_ad_edit_telephone);
		contactAdvertiser.setContactName(field_name.getText().toString());
		contactAdvertiser.setContactPhone(field_phone.getText().toString());
		
		final SendEmailTask sendEmailTask = new SendEmailTask();
		sendEmailTask.execute();
		// execute has already run onPreExecute on the UI thread, so the dialog is showing and
		// cancelable when this listener is attached. Cancelling stops the task and dismisses the
		// dialog.
		sendEmailTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
            
				sendEmailTask.cancel(true);
				sendEmailTask.progressDialog.dismiss();
			}
		});
	}
	
	
	private void checkStatus(){
		if(field_email.getText().length() > 0 && field_name.getText().length() > 0){
			bt_send.setTextColor(Color.argb(255, 255, 255, 255));
			bt_send.setClickable(true);
			bt_send.setFocusable(true);
			bt_send.setEnabled(true);
		}else{
			bt_send.setTextColor(Color.argb(100, 255, 255, 255));
			bt_send.setClickable(false);
			bt_send.setFocusable(false);
			bt_send.setEnabled(false);
		}
	}
	
	
	private class SendEmailTask extends AsyncTask<Object , Object, Object> {
		
		private ProgressDialog progressDialog;
		/**
		 * Stays false when there is no connection or the web service call does not succeed.
		 */
		private Boolean status;
		private Boolean noConnection;
		
		public SendEmailTask(){
			noConnection = false;
			progressDialog = new ProgressDialog(ReplyAd.this);
			status = false;
		}
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_wait));
	        progressDialog.show();
	        progressDialog.setCancelable(true);
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			
			// The connection check runs on the background thread alongside the request.
			if(Utils.checkConnection(ReplyAd.this))
				status = contactAdvertiser.execute();
			else noConnection = true;
			
			return null;
		}
		
		/**
		 * A missing connection wins over the service alert flag, which wins over the sent/failed
		 * message.
		 */
		protected void onPostExecute(Object result) {
			progressDialog.dismiss();
			
			if(noConnection)
				 connectionDialog.show();
			else if(contactAdvertiser.getShowAlerta())
			    	alertDialog.show();
			else{
				if(status)
					dialogReply.setMessage(getString(R.string.reply_sent));
				else dialogReply.setMessage(getString(R.string.error_sending));
				dialogReply.show();
			}
		}
	}
}
