/*
 * Shows a form where the user writes a message, with optional name and email, and sends it to the
 * feedback web service. The send button stays dimmed and unclickable until the message field has
 * text; a text watcher calls checkStatus on every edit to keep it in sync. Pressing send runs
 * TaskOrder, which shows a cancellable progress dialog and builds the SendFeedback request off the
 * UI thread from the three fields plus device details. When the task finishes, onPostExecute picks
 * one dialog: no connection, web service error, success, or a localized message for the returned
 * error code.
 */
package com.syromex.vinews.Anuncios.Feedback;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Login.MyAds.PersonalDetails;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Webservices.SendFeedback;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

public class Feedback extends MainActivity {

	// Widgets
	private EditText field_email, field_name, field_msg;
	private Button bt_send;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		
		// The title is set once here; onPostExecute only swaps the message before each show.
		alertDialog.setTitle(getString(R.string.feedback));
		alertDialog.setMessage(getString(R.string.feedback_sucess));
		
		TextView feedbackMessage = (TextView)findViewById(R.id.feedback_field_obrigado);
		feedbackMessage.setText(getString(R.string.feedback_msg1) + " " + getString(R.string.publisher) + getString(R.string.feedback_msg2));
		
		bt_send = (Button)findViewById(R.id.feedback_bt_send);
		bt_send.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { sendFeedback(); } });
		// Alpha 100 of 255 dims the label so the button looks disabled; checkStatus restores full
		// alpha once the message has text.
		bt_send.setTextColor(Color.argb(100, 255, 255, 255));
		bt_send.setClickable(false);
		
		field_msg = (EditText)findViewById(R.id.feedback_edit_message);
		field_email = (EditText)findViewById(R.id.feedback_edit_email);
		field_name = (EditText)findViewById(R.id.feedback_edit_name);
		
		// Only when a user token is held are name and email prefilled, read from the Email and
		// Name keys of the stored personal details map.
		if (Homepage.userToken.length() > 0) {
			field_email.setText(PersonalDetails.personal_details.get("Email"));
			field_name.setText(PersonalDetails.personal_details.get("Name"));
		}	
		
		field_msg.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { checkStatus(); }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void afterTextChanged(Editable s) { }
		});
		
		configBotaoLevelMenu();
		
		// The analytics key is built by joining three string resources and stored in the inherited
		// field.
		analytics = 
			getString(R.string.analytics_language) + 
			getString(R.string.analytics_ads) +
			getString(R.string.analytics_feedback);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setLevelMenuSelected(A_FEEDBACK);
	}
	
	
	/**
	 * Called on every text change; only the message field is watched, so name and email may stay
	 * empty.
	 */
	private void checkStatus() {
		if (field_msg.getText().length() > 0) {
			bt_send.setTextColor(Color.argb(255, 255, 255, 255));
			bt_send.setClickable(true);
		} else {
			bt_send.setTextColor(Color.argb(100, 255, 255, 255));
			bt_send.setClickable(false);
		}
	}
	
	private void sendFeedback() {
		
		// execute runs onPreExecute on the UI thread before returning, so the dialog already
		// exists and is showing when the cancel listener is attached.
		final TaskOrder task_order = new TaskOrder();
		task_order.execute();
		task_order.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// A cancelled AsyncTask skips onPostExecute, so the dialog has to be dismissed
				// here or it would stay on screen.
				task_order.cancel(true);
				task_order.progressDialog.dismiss();
			}
		});
		
	}
	
	private class TaskOrder extends AsyncTask<Object, Object, Object> {
		
		private ProgressDialog progressDialog;
		private SendFeedback sendFeedback;
		private Boolean showAlerta;
		private Boolean noConnection;
		
		private TaskOrder() {
			progressDialog = new ProgressDialog(Feedback.this);
			showAlerta = false;
			noConnection = false;
		}
		@Override
		protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(Feedback.this)) {
				
				sendFeedback = new SendFeedback(Feedback.this);
				sendFeedback.setIdRegion(Homepage.localizacao.getIdFather());
				sendFeedback.setApplicationKey(getString(R.string.ws_applicationKey));
				sendFeedback.setApplicationVersion(getString(R.string.about_versao));
				sendFeedback.setBrowserInformation("");
				sendFeedback.setDeviceBrand(android.os.Build.BRAND);
				sendFeedback.setDeviceId("");
				sendFeedback.setDeviceModel(android.os.Build.MODEL);
				sendFeedback.setEmail(field_email.getText().toString());
				sendFeedback.setMessage(field_msg.getText().toString());
				sendFeedback.setName(field_name.getText().toString());
				sendFeedback.setOperatingSystem("Android " + android.os.Build.VERSION.RELEASE);
				sendFeedback.execute();
				
			} else noConnection = true;
			return null;
		}
		@Override
		protected void onPreExecute() {	
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
			// Resets the flag so it reflects only this run's connection check.
			noConnection = false;
		}
		@Override
		protected void onPostExecute(Object result) {
			progressDialog.dismiss();
			if (noConnection) {
				connectionDialog.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
			} else if (showAlerta) {
				alertDialog.setMessage(getString(R.string.erro_webservices));
				alertDialog.show();
			} else if (sendFeedback.getSuccess()) {
				alertDialog.setMessage(getString(R.string.feedback_sucess));
				alertDialog.show();
			} else {
				String error_msg = getString(R.string.erro_webservices);
				
				// Use the localized message for this error code, if one exists
				try {
					// Looks up a string resource named after the code, e.g. code 5 gives field
					// error_code_5; the field is static, so the argument to getInt is ignored. If
					// no such field exists, the exception is swallowed and the generic web service
					// message is kept.
					int id = R.string.class.getField("error_code_" + sendFeedback.getErrorCode()).getInt(new Integer(0));
					error_msg = getString(id);
				} catch (Exception e) { }
				
				alertDialog.setMessage(error_msg);
				alertDialog.show();
			}
		}
	}  

	/**
	 * Empty override, so the inherited feedback navigation does nothing on this screen.
	 */
	@Override
	public void goFeedback() {}
}
