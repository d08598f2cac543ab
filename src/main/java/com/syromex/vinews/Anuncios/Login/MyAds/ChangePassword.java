/*
 * Runs the screen where a logged-in user changes their password. It checks the three password
 * fields, then sends the old and new password through ChangeUserPassword on an AsyncTask and
 * reports the outcome in the alertDialog and connectionDialog inherited from MainActivity. goLogin
 * sends the GOMYADS broadcast, and this screen's own receiver answers it with goBack, which brings
 * the personal-details screen to the front and finishes this one.
 */
package com.syromex.vinews.Anuncios.Login.MyAds;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syromex.vinews.Anuncios.Login.Login;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Webservices.ChangeUserPassword;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.util.Map;

public class ChangePassword extends MainActivity {
	private ChangeUserPassword changeUserPassword;
	private EditText field_old_password, field_new_password, field_confirm_password;
	private LinearLayout layout_old_password, layout_new_password, layout_confirm_password;
	public static Map<String, String> personal_details = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_ads_change_password);
		
		// Stores an intent for this screen's action in the static Login.intent field, which other
		// screens share.
		Login.intent = new Intent(getString(R.string.str_package) + ".CHANGEPASSWORD");

		changeUserPassword = new ChangeUserPassword();
		// The application key is set once here, and each ChangePassTask reuses this same
		// webservice object.
		changeUserPassword.setApplicationKey(getString(R.string.ws_applicationKey));
		
		findViewById(R.id.change_password_bt_alterar_password).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changePass();
			}
		});

		// All three rows reuse one row layout, so each label and field is looked up inside its own
		// row by the same child ids.
		layout_old_password = (LinearLayout) findViewById(R.id.change_password_row_old_password);
		((TextView)layout_old_password.findViewById(R.id.row_activar_conta_text)).setText(R.string.old_password);
		field_old_password = (EditText) layout_old_password.findViewById(R.id.row_activar_conta_option_selected);
		field_old_password.setTransformationMethod(new PasswordTransformationMethod());
		field_old_password.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		
		layout_new_password = (LinearLayout) findViewById(R.id.change_password_row_new_password);
		((TextView)layout_new_password.findViewById(R.id.row_activar_conta_text)).setText(R.string.new_password);
		field_new_password = (EditText) layout_new_password.findViewById(R.id.row_activar_conta_option_selected);
		field_new_password.setTransformationMethod(new PasswordTransformationMethod());
		field_new_password.setImeOptions(EditorInfo.IME_ACTION_NEXT);

		layout_confirm_password = (LinearLayout) findViewById(R.id.change_password_row_confirm_password);
		((TextView)layout_confirm_password.findViewById(R.id.row_activar_conta_text)).setText(R.string.confirm_new_password);
		field_confirm_password = (EditText) layout_confirm_password.findViewById(R.id.row_activar_conta_option_selected);
		field_confirm_password.setTransformationMethod(new PasswordTransformationMethod());
		// The first two fields use NEXT and the last uses DONE, so the keyboard steps through the
		// fields in order.
		field_confirm_password.setImeOptions(EditorInfo.IME_ACTION_DONE);

		alertDialog.setTitle(R.string.alterar_password);
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.wow.AdClip.GOMYADS");
		// Fires on the GOMYADS action, which goLogin in this class broadcasts.
		bReceiver = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				goBack();
			}
		};
		registerReceiver(bReceiver, intentFilter);

		/* MENU */
		configBotaoLevelMenu();
	}

	protected void onResume() {
		super.onResume();
		setLevelMenuSelected(A_LOGIN);
	}
	
	/**
	 * Only the first back-key event is handled, with repeat count 0. Repeats from a held key, and
	 * other keys, go to the superclass.
	 */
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
	
	private void goBack() {
		// unregisterReceiver throws IllegalArgumentException when the receiver is no longer
		// registered, for example on a second goBack. The empty catch absorbs that.
		try {
			unregisterReceiver(bReceiver);
		} catch (Exception e) {
		}
		final Intent itemintent = new Intent(getString(R.string.str_package) + ".PERSONALDETAILS");
		// REORDER_TO_FRONT brings an existing personal-details instance forward instead of
		// stacking a new one.
		itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(itemintent);
		finish();
	}

	private void changePass() {
		// The old and new passwords each need at least 8 characters, and focus goes to the first
		// short one. For example, old "abc" (3) focuses the old field, while old of 8 and new of 5
		// focuses the new field. The confirm field is only compared for equality, not checked for
		// length.
		if ((field_old_password.getText().length() < 8) || (field_new_password.getText().length() < 8)) {
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.error_8carateres), Toast.LENGTH_SHORT);
			toast.show();
			if (field_old_password.getText().length() < 8) {
				field_old_password.requestFocus();
			} else {
				field_new_password.requestFocus();
			}
		} else {

			if (field_new_password.getText().toString().equals(field_confirm_password.getText().toString())) {
				// execute runs onPreExecute on the UI thread before it returns, so the progress
				// dialog is already shown when the cancel listener is attached. A cancelled
				// AsyncTask gets onCancelled instead of onPostExecute, so no result dialog
				// appears.
				final ChangePassTask changePassTask = new ChangePassTask();
				changePassTask.execute();
				
				changePassTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						changePassTask.cancel(true);
						changePassTask.progressDialog.dismiss();
					}
				});
				
			} else {				
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.error_pass), Toast.LENGTH_SHORT);
				toast.show();
				field_confirm_password.requestFocus();
			}
		}
	}

	private class ChangePassTask extends AsyncTask<Object, Object, Object> {

		private ProgressDialog progressDialog = new ProgressDialog(ChangePassword.this);
		private Boolean noConnection = false;
		private Boolean showAlerta = false;

		protected Object doInBackground(Object... params) {
			// Without a connection the webservice is not called, and noConnection selects the
			// connection dialog in onPostExecute.
			if (Utils.checkConnection(ChangePassword.this)) {
				changeUserPassword.setOldPassword(field_old_password.getText().toString());
				changeUserPassword.setNewPassword(field_new_password.getText().toString());
	
				changeUserPassword.execute();
				// showAlerta is read from the webservice object after its call and marks a failure
				// reported by the webservice.
				showAlerta = changeUserPassword.getShowAlerta();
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

		/**
		 * Branches are tried in order: no connection, then the webservice alert, then success,
		 * then a message chosen by error code.
		 */
		protected void onPostExecute(Object result) {
			progressDialog.dismiss();
			if (noConnection) {
				connectionDialog.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
			} else if (showAlerta) {
				alertDialog.setMessage(getString(R.string.erro_webservices));
				alertDialog.show();
			} else if (changeUserPassword.getSuccess()) {
				alertDialog.setMessage(getString(R.string.password_changed));
				alertDialog.show();
				// On success the OK button leads back to the personal-details screen through
				// goBack.
				alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						goBack();
					}
				});
			} else {
				// The generic webservice message stays if the reflective lookup below fails, for
				// instance when no error_code_<n> string exists for the returned code. getInt
				// ignores its argument because R.string fields are static.
				String error_msg = getString(R.string.erro_webservices);
				try {
					// Looks up the string resource error_code_<n> by name
					int id = R.string.class.getField("error_code_" + changeUserPassword.getErrorCode()).getInt(new Integer(0));
					error_msg = getString(id);
				} catch (Exception e) {
				}
				alertDialog.setMessage(error_msg);
				alertDialog.show();
			}
		}
	}
	
	/**
	 * Any screen registered for GOMYADS reacts to this broadcast, including this one, which
	 * returns to personal details.
	 */
	@Override
	public void goLogin() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.wow.AdClip.GOMYADS");
		sendBroadcast(broadcastIntent);
	}
}
