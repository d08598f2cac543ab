/*
 * Runs the password-recovery screen: the user enters an email, and RetrieveUserPassword asks the
 * server on an AsyncTask to send a recovery code. The email may come prefilled from a Bundle
 * stored under Intent.EXTRA_INTENT with key "email", the same shape this screen passes on to the
 * NOVAPASSWORD screen. That screen opens after a successful request or directly from the PIN
 * button. A GOLOGIN broadcast, sent by goLogin, finishes this screen.
 */
package com.syromex.vinews.Anuncios.Login;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Webservices.RetrieveUserPassword;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

public class RecuperarPassword extends MainActivity {
	private RetrieveUserPassword retrieveUserPassword;
	private EditText field_email;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_recuperar_password);
		
		// Login.intent is set here and again in onResume, so it names this screen's action
		// whenever this screen comes back to the front.
		Login.intent = new Intent(getString(R.string.str_package) + ".RECUPERARPASSWORD");

		retrieveUserPassword = new RetrieveUserPassword();
		retrieveUserPassword.setApplicationKey(getString(R.string.ws_applicationKey));
		// The retrieve type comes from the same resource that is later quoted in the success
		// message.
		retrieveUserPassword.setTypeOfRetrieve(getString(R.string.ws_type_of_activation));
		
		String email = new String();
		final Intent startingIntent = getIntent();
		if (startingIntent != null) {
			// The caller puts a Bundle, not plain extras, under Intent.EXTRA_INTENT, so the email
			// is read from inside that bundle.
			final Bundle b = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
			if (b != null) {
				email += b.getString("email");
			}
		}
		
		field_email = (EditText) findViewById(R.id.recuperar_password_field_email);
		field_email.setText(email);
		
		findViewById(R.id.recuperar_password_bt_enviar).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				recuperarPassword();
			}
		});

		// Opens PIN entry without sending a request and passes whatever email text is in the
		// field, valid or not.
		findViewById(R.id.recuperar_password_bt_insira_pin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Intent itemintent = new Intent(getString(R.string.str_package) + ".NOVAPASSWORD");
				Bundle b = new Bundle();
				b.putString("email", field_email.getText().toString());
				itemintent.putExtra(Intent.EXTRA_INTENT, b);
				startActivity(itemintent);
			}

		});
		alertDialog.setTitle(R.string.nova_password);
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.wow.AdClip.GOLOGIN");
		// Unlike goBack, this receiver only finishes the screen and does not start the login
		// screen itself.
		bReceiver = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		registerReceiver(bReceiver, intentFilter);
		
		configBotaoLevelMenu();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retorno = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			goBack();
			retorno = true;
		} else {
			retorno = super.onKeyDown(keyCode, event);
		}
		return retorno;
	}
	
	/**
	 * Unregisters the receiver in the same tolerant way as other screens, then reorders the
	 * existing login screen to the front before finishing.
	 */
	private void goBack() {
		try {
			unregisterReceiver(bReceiver);
		} catch (Exception e) {
		}
		final Intent itemintent = new Intent(getString(R.string.str_package) + ".LOGIN");
		itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(itemintent);
		finish();
	}

	protected void onResume() {
		Login.intent = new Intent(getString(R.string.str_package) + ".RECUPERARPASSWORD");
		
		super.onResume();
		setLevelMenuSelected(A_LOGIN);
	}
	
	private void recuperarPassword() {
		// Hides the soft keyboard before checking the email and before any toast or dialog is
		// shown.
		InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(field_email.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		// An email rejected by Utils.checkEmail produces a toast and returns focus to the field,
		// and no request is sent.
		if (Utils.checkEmail(field_email.getText().toString())) {
			final RecuperarPassTask recuperarPassTask = new RecuperarPassTask();
			recuperarPassTask.execute();

			// The progress dialog is already showing here because execute runs onPreExecute first.
			// Cancelling it cancels the task, so no result dialog follows.
			recuperarPassTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					recuperarPassTask.cancel(true);
					recuperarPassTask.progressDialog.dismiss();
				}
			});
		} else {
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.email_invalido), Toast.LENGTH_SHORT);
			toast.show();
			field_email.requestFocus();
		}
	}

	private class RecuperarPassTask extends AsyncTask<Object, Object, Object> {

		private ProgressDialog progressDialog = new ProgressDialog(RecuperarPassword.this);
		private Boolean noConnection = false;
		private Boolean showAlerta = false;

		protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(RecuperarPassword.this)) {
				retrieveUserPassword.setEmail(field_email.getText().toString());
	
				retrieveUserPassword.execute();
				showAlerta = retrieveUserPassword.getShowAlerta();
			} else {
				noConnection = true;
			}
			return null;
		}

		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
			noConnection = false;
		}

		protected void onPostExecute(Object result) {
			progressDialog.dismiss();

			if (noConnection) {
				connectionDialog.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
			} else if (showAlerta) {
				alertDialog.setMessage(getString(R.string.erro_webservices));
				alertDialog.show();
			} else if (retrieveUserPassword.getSuccess()) {
				// The success text joins four parts with spaces and ends with the email that was
				// entered.
				String msg = getString(R.string.um) + " " + getString(R.string.ws_type_of_activation) + " " + getString(R.string.change_password_resend_pin) + " " + field_email.getText().toString();
				alertDialog.setMessage(msg);
				alertDialog.show();
				alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final Intent itemintent = new Intent(getString(R.string.str_package) + ".NOVAPASSWORD");
						Bundle b = new Bundle();
						b.putString("email", field_email.getText().toString());
						itemintent.putExtra(Intent.EXTRA_INTENT, b);
						startActivity(itemintent);
					}
				});
			} else {
				// Only codes 19, 27 and 46 get specific messages; 19 reuses the invalid-email
				// text. Any other code falls to the generic webservice error.
				if (retrieveUserPassword.getErrorCode() == 19) {
					alertDialog.setMessage(getString(R.string.email_invalido));
				} else if (retrieveUserPassword.getErrorCode() == 27) {
					alertDialog.setMessage(getString(R.string.error_code_27));
				} else if (retrieveUserPassword.getErrorCode() == 46) {
					alertDialog.setMessage(getString(R.string.error_code_46));
				} else {
					alertDialog.setMessage(getString(R.string.erro_webservices));
				}
				alertDialog.show();
			}
		}
	}
	
	/**
	 * Broadcasts GOLOGIN; this screen's receiver answers by finishing.
	 */
	@Override
	public void goLogin() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.wow.AdClip.GOLOGIN");
		sendBroadcast(broadcastIntent);
	}
}
