/*
 * Lets the user activate a newly published ad by typing a PIN split across four fields. The joined
 * PIN, the ad's public key from NewAd_Step6C and the email from the starting intent's bundle go to
 * the activation web service on a background task. Success opens NEWADSTEP6C, and a failure shows
 * the message mapped from the returned error code; a second task asks the service to resend the
 * PIN. Back returns to NEWADSTEP6, and a GOANUNCIAR broadcast, which goNewAd sends, finishes the
 * screen; each exit unregisters the receiver inside a try so a repeated unregister is ignored.
 */
package com.syromex.vinews.Anuncios.Anunciar;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Webservices.ActivateAdPin;
import com.syromex.vinews.Anuncios.Webservices.ResendAdActivationPIN;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

/** Classe NewAd_Step6A que implementa o Step 6A para publicar um anuncio */
public class NewAd_Step6A extends MainActivity {
	
	private TextView subtitle;
	private EditText field_pin1;
	private EditText field_pin2;
	private EditText field_pin3;
	private EditText field_pin4;
	/**
	 * Starts empty and gets the bundle's "email" value appended, so it stays empty when no bundle
	 * arrives; it is sent with the PIN and shown in the resend confirmation.
	 */
	private String email = "";	// email associado ao anúncio
	/**
	 * Base step number for the subtitle; onCreate lowers it by one when Homepage.isVertical is
	 * true.
	 */
	private int step = 5;		// número do step
    
    /** Método onCreate é chamado sempre que a atividade começa */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // configura o content view
        setContentView(R.layout.new_ad_step6a);
        // prepara o intent para futura referência a esta atividade
        NewAd_Step1.intent = new Intent(getString(R.string.str_package) + ".NEWADSTEP6A");
        // recebe os parâmetros enviados associados à atividade
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
        	// The parameters arrive as a Bundle nested under Intent.EXTRA_INTENT, not as top-level
        	// extras.
        	Bundle bundle = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
        	if (bundle != null) {
        		email += bundle.getString("email");
        	}
        }
		// subtítulo -----------------------------------------------------------------------------
        subtitle = (TextView) findViewById(R.id.new_ad_step6a_text_step);
        // Example: with isVertical false the subtitle reads "<step> 5 - <step6a text>", and with
        // it true it reads "<step> 4 - <step6a text>".
        step = (!Homepage.isVertical) ? step : step-1;
        String msg = getString(R.string.step) + " " + step + " - " + getString(R.string.step6a);
        subtitle.setText(msg);
        // pin field -----------------------------------------------------------------------------
        field_pin1 = (EditText) findViewById(R.id.new_ad_step6a_pin1);
        // Focus starts on the first field so that typing flows through the fields in order.
        field_pin1.requestFocus();
        field_pin2 = (EditText) findViewById(R.id.new_ad_step6a_pin2);
        field_pin3 = (EditText) findViewById(R.id.new_ad_step6a_pin3);
        field_pin4 = (EditText) findViewById(R.id.new_ad_step6a_pin4);
		// Each watcher moves focus on only when characters were added (count >= 1). Deleting a
		// character gives count 0 and leaves focus in place, so backspace does not jump between
		// fields.
		field_pin1.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	    		if (count >= 1) field_pin2.requestFocus();
	        }
		});
		field_pin2.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	    		if (count >= 1) field_pin3.requestFocus();
	        }
		});
		field_pin3.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	    		if (count >= 1) field_pin4.requestFocus();
	        }
		});
		field_pin4.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	    		if (count >= 1) { // esconder o keyboard após o último input
	    			// The last field has no next field, so it hides the soft keyboard instead of
	    			// moving focus.
	    			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    			imm.hideSoftInputFromWindow(field_pin4.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    		}
	        }
		});
		// botões --------------------------------------------------------------------------------
		findViewById(R.id.new_ad_step6a_bt_activate).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activaAdPIN();
			}
		});
		findViewById(R.id.new_ad_step6a_bt_resend).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resendPIN();
			}
		});
		// Broadcast receiver --------------------------------------------------------------------
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.wow.AdClip.GOANUNCIAR");
        // Finishes this screen whenever the GOANUNCIAR action is broadcast, as goNewAd does. The
        // receiver unregisters itself first so it is not left registered to a finished activity.
        bReceiver = new BroadcastReceiver() {			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Wrapped in try because goBack or a successful activation may already have
				// unregistered the receiver, and Android throws when a receiver is unregistered
				// twice.
				try { unregisterReceiver(bReceiver); } catch(Exception e) {}
				finish();
			}
		};
        registerReceiver(bReceiver, filter);
		configBotaoLevelMenu();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Re-marks the ad-publishing entry of the level menu each time the screen comes back to
    	// the foreground.
    	setLevelMenuSelected(A_ANUNCIAR);
    }
    
    /** Método onKeyDown */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // this is for backbutton
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // Only the first back event is handled (repeat count 0), so holding the key does not
            // start NEWADSTEP6 repeatedly. Returning true stops the default back handling.
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
	/** função que faz o redirecionamento para a página do anúncio */
    public void goBack() {
    	try { unregisterReceiver(bReceiver); } catch(Exception e) {}
		Intent itemintent = new Intent(getString(R.string.str_package) + ".NEWADSTEP6");
		// REORDER_TO_FRONT brings an existing NEWADSTEP6 instance forward instead of stacking a
		// new one.
		itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(itemintent);
		finish();    	
    }
	    
    /** método que activa o anúncio com o PIN */
	private void activaAdPIN() {
		final ActivateAdPinTask activateAdPinTask = new ActivateAdPinTask();
    	activateAdPinTask.execute();
    	// execute runs onPreExecute on this thread first, so the dialog is already showing when
    	// the cancel listener is attached. Cancelling the dialog cancels the task, and a cancelled
    	// AsyncTask skips onPostExecute, so no result dialog or navigation follows.
    	activateAdPinTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		@Override
    		public void onCancel(DialogInterface dialog) {
    			activateAdPinTask.cancel(true);
    			activateAdPinTask.progressDialog.dismiss();
    		}
		});
	}
	
	/** classe que efectua a activação do anúncio */
    private class ActivateAdPinTask extends AsyncTask<Object, Object, Object> {
    	/**
    	 * Created in the constructor so that activaAdPIN can attach its cancel listener right
    	 * after execute.
    	 */
    	private ProgressDialog progressDialog;
    	private ActivateAdPin activateAdPin;
    	/**
    	 * Set on the background thread when Utils.checkConnection fails, and read in onPostExecute
    	 * to pick the connection dialog over any web-service result. In that case activateAdPin
    	 * stays null.
    	 */
    	private Boolean noConnection = false;
    	ActivateAdPinTask() {
    		progressDialog = new ProgressDialog(NewAd_Step6A.this);
    	}
		@Override
    	protected Object doInBackground(Object... params) {
        	if (Utils.checkConnection(NewAd_Step6A.this)) {
        		// executa o WebService ------------------------------------------------------------
	    		activateAdPin = new ActivateAdPin();
	    		activateAdPin.setApplicationKey(getString(R.string.ws_applicationKey));
	    		activateAdPin.setAdPublicKey(NewAd_Step6C.adPublicKey);
	    		activateAdPin.setEmail(email);
	    		// The four fields are joined in order, so "1","2","3","4" gives "1234". An empty
	    		// field adds nothing to the string.
	    		activateAdPin.setPin(field_pin1.getText().toString() +
	    				field_pin2.getText().toString() + 
	    				field_pin3.getText().toString() + 
	    				field_pin4.getText().toString());
	    		// Called here on the background thread; onPostExecute then reads its outcome
	    		// through the getters.
	    		activateAdPin.execute();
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
        	// The branches are checked in order: no connection, then getShowAlerta for the generic
        	// web-service error, then getSuccess, and only then the specific error code.
        	if (noConnection) {
        		connectionDialog.setMessage(getString(R.string.error_connection));
        		connectionDialog.show();
        	} else {     
        		if (activateAdPin.getShowAlerta()) {
        			alertDialog.setMessage(getString(R.string.erro_webservices));
    				alertDialog.show();
        		}
        		else if (activateAdPin.getSuccess()) {
        			Intent itemintent = new Intent(getString(R.string.str_package) + ".NEWADSTEP6C");
    				startActivity(itemintent);
    				// Unregistered before finish so the receiver does not outlive the activity;
    				// the try absorbs an earlier unregister.
    				try { unregisterReceiver(bReceiver); } catch(Exception e) {}
    				finish();
        		} else { // HandleError	 
        			String msg = getString(R.string.erro_webservices);
        			// Error 41 builds its text from two resources around the remaining retry
        			// count. For example, 3 retries gives "<error_code_41> 3 <error_code_41_a>".
        			if (activateAdPin.getErrorCode() == 41) msg = getString(R.string.error_code_41) +
        				" " + activateAdPin.getNumRetriesLeft() + " " + getString(R.string.error_code_41_a);
        			else try {
                		// Other codes are looked up by reflection as the R.string field named
                		// error_code_ plus the code, so code 7 looks for error_code_7. The getInt
                		// argument is ignored for a static field. If no such field exists, the
                		// exception is swallowed and the generic erro_webservices text stays.
                		int errorMsg_id = R.string.class.getField("error_code_" + 
                				activateAdPin.getErrorCode()).getInt(new Integer(0));
                		msg = getString(errorMsg_id);
                	} catch (Exception e) {}
        			alertDialog.setMessage(msg);
    				alertDialog.show();
        		}
        	}
        }
    }
    
    /** método que pede o reenvio do PIN de activação */
    private void resendPIN() {
    	final ResendAdActivationPINTask resendAdActivationPINTask = new ResendAdActivationPINTask();
    	resendAdActivationPINTask.execute();
    	// This uses the same pattern as activaAdPIN: the dialog is already showing after execute,
    	// and cancelling it cancels the task so onPostExecute is skipped.
    	resendAdActivationPINTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		@Override
    		public void onCancel(DialogInterface dialog) {
    			resendAdActivationPINTask.cancel(true);
    			resendAdActivationPINTask.progressDialog.dismiss();
    		}
		});
	}	
    
    /** classe que envia o PIN novamente para o email utilizado para activar o anúncio */
    private class ResendAdActivationPINTask extends AsyncTask<Object, Object, Object> {
    	private ProgressDialog progressDialog;
    	private ResendAdActivationPIN resendAdActivationPIN;
    	private Boolean noConnection = false;
    	ResendAdActivationPINTask() {
    		progressDialog = new ProgressDialog(NewAd_Step6A.this);
    	}
		@Override
    	protected Object doInBackground(Object... params) {
        	if (Utils.checkConnection(NewAd_Step6A.this)) {
        		// executa o WebService ------------------------------------------------------------
	    		resendAdActivationPIN = new ResendAdActivationPIN();
	    		resendAdActivationPIN.setApplicationKey(getString(R.string.ws_applicationKey));
	    		// Unlike activation, the resend request sends only the application key and the
	    		// ad's public key, not the email or a PIN.
	    		resendAdActivationPIN.setAdPublicKey(NewAd_Step6C.adPublicKey);
	    		resendAdActivationPIN.execute();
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
        	if (noConnection) {
        		connectionDialog.setMessage(getString(R.string.error_connection));
        		connectionDialog.show();
        	} else {     
        		if (resendAdActivationPIN.getShowAlerta()) {
        			alertDialog.setMessage(getString(R.string.erro_webservices));
    				alertDialog.show();
        		}
        		else if (resendAdActivationPIN.getSuccess()) {
        			// The confirmation text joins four resource strings with spaces, followed by
        			// the stored email address the PIN is resent to.
        			String msg = getString(R.string.um) + " " + getString(R.string.novo) + " " + 
        			getString(R.string.ws_type_of_activation) + " " +
        			getString(R.string.activate_ad_resend_pin) + " " + email;
        			alertDialog.setMessage(msg);
    				alertDialog.show();
    				// The Ok button is set after show, with a handler that does nothing itself.
    				alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    });
        		} else { // HandleError	 
        			String msg = getString(R.string.erro_webservices);
                	try {
                		// This is the same reflective lookup as activation, but without the
                		// special case for error 41, so every code goes through it.
                		int errorMsg_id = R.string.class.getField("error_code_" + resendAdActivationPIN.getErrorCode()).getInt(new Integer(0));
                		msg = getString(errorMsg_id);
                	} catch (Exception e) {}
        			alertDialog.setMessage(msg);
    				alertDialog.show();
        		}
        	}
        }
    }

	@Override
	public void goNewAd() {
		// The static flag is set before broadcasting, so it is already set when the receivers run,
		// including this screen's own receiver, which finishes it.
		NewAd_Step1.newAd = true;
		Intent intent = new Intent();
        intent.setAction("com.wow.AdClip.GOANUNCIAR");
        sendBroadcast(intent);
	}
}
