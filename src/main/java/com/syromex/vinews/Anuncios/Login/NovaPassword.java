/*
 * Runs the screen where a user who asked for a password reset types a PIN split across four boxes,
 * their email and a new password twice, then submits it to a web service. onCreate wires the
 * views, pre-fills the email from the starting intent, and registers a receiver that closes the
 * screen on the GOLOGIN broadcast. alteraPassword validates the form and runs ChangePassTask, and
 * resendPin validates the email and runs RecuperarPassTask. Each task calls its web service object
 * on the background thread and picks a dialog message in onPostExecute. After a successful change,
 * the OK button starts a LoginTask with the new credentials.
 */
package com.syromex.vinews.Anuncios.Login;

import android.app.Dialog;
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
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Webservices.ChangeUserPasswordPIN;
import com.syromex.vinews.Anuncios.Webservices.Login_ws;
import com.syromex.vinews.Anuncios.Webservices.RetrieveUserPassword;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

public class NovaPassword extends MainActivity{
	//botões:	alterar
	//    	resend pin
	
	private EditText field_email;
	private EditText field_password;
	private EditText field_confirm_password;
	private LinearLayout layout_email;
	/**
	 * Created once in onCreate with the application key and reused by every ChangePassTask run,
	 * which sets email, password and PIN on it and later reads success, error code and retries
	 * left from it in onPostExecute.
	 */
	private ChangeUserPasswordPIN changeUserPasswordPIN;
	private EditText field_pin1;
	private EditText field_pin2;
	private EditText field_pin3;
	private EditText field_pin4;
	private LinearLayout layout_password;
	private LinearLayout layout_confirm_password;
	private Login_ws login_ws;

    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_nova_password);   
                
        // Stores in Login's static field an intent built from the package string plus
        // ".NOVAPASSWORD", naming this screen's action.
        Login.intent = new Intent(getString(R.string.str_package) + ".NOVAPASSWORD");

        changeUserPasswordPIN = new ChangeUserPasswordPIN();
		changeUserPasswordPIN.setApplicationKey(getString(R.string.ws_applicationKey));
		
		login_ws = new Login_ws();
		login_ws.setApplicationKey(getString(R.string.ws_applicationKey));
        
        //EMAIL RECEBIDO NO INTENT
        Intent startingIntent = getIntent();
        // Starts empty so that, without extras, the description below falls back to a single space
        // instead of parentheses.
        String email = "";
        if(startingIntent != null){
            // The email is read from a Bundle nested under Intent.EXTRA_INTENT, not from a
            // top-level extra, so the starting intent must put it there.
            Bundle bExtras = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);  
            if(bExtras != null){
            	email += bExtras.getString("email");
	        }
        }
                
        String desc = "";
        if(email.length() > 0) desc = " ("+ email + ") ";
        else desc = " ";
        
        desc = getString(R.string.verifique_email) + desc + getString(R.string.verifique_email_insira) + " " + getString(R.string.verifique_email_alterar);

        TextView top_desc = (TextView) findViewById(R.id.nova_password_top_desc);
        top_desc.setText(desc);
        
        field_pin1 = (EditText) findViewById(R.id.nova_password_pin1);
        // Focus starts on the first PIN box so the watchers below can walk it forward box by box.
        field_pin1.requestFocus();
        field_pin2 = (EditText) findViewById(R.id.nova_password_pin2);
        field_pin3 = (EditText) findViewById(R.id.nova_password_pin3);
        field_pin4 = (EditText) findViewById(R.id.nova_password_pin4);
        
        field_pin1.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }
            // count is the number of characters just inserted, so typing (count 1) moves focus to
            // the next box, while a deletion (count 0) leaves focus where it is.
            public void onTextChanged(CharSequence s, int start, int before, int count){
                if (count>=1){
                	field_pin2.requestFocus();
                }
            }
        });
        field_pin2.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }
            public void onTextChanged(CharSequence s, int start, int before, int count){
                if (count>=1){
                	field_pin3.requestFocus();
                }
            }
        });
        field_pin3.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }
            public void onTextChanged(CharSequence s, int start, int before, int count){
                if (count>=1){
                	field_pin4.requestFocus();
                }
            }
        });
        field_pin4.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){

            }
            // The last box has no next box, so typing into it hides the soft keyboard instead.
            public void onTextChanged(CharSequence s, int start, int before, int count){
                if (count>=1){
                	final InputMethodManager in = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                	in.hideSoftInputFromWindow(field_pin4.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
                }
            }
        });
        
        layout_email = (LinearLayout)findViewById(R.id.nova_password_row_email);
        ((TextView)layout_email.findViewById(R.id.row_activar_conta_text)).setText(R.string.email);
        // All three rows reuse the same row layout with the same child ids, so each field is
        // looked up inside its own row; an activity-wide lookup would return the same view for all
        // three.
        field_email = (EditText)layout_email.findViewById(R.id.row_activar_conta_option_selected);
        field_email.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        field_email.setText(email);
                
        layout_password = (LinearLayout)findViewById(R.id.nova_password_row_password);
        ((TextView)layout_password.findViewById(R.id.row_activar_conta_text)).setText(R.string.password);
        field_password = (EditText)layout_password.findViewById(R.id.row_activar_conta_option_selected);
        field_password.setTransformationMethod(new PasswordTransformationMethod());
        field_password.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        
        layout_confirm_password = (LinearLayout)findViewById(R.id.nova_password_row_confirm_password);
        ((TextView)layout_confirm_password.findViewById(R.id.row_activar_conta_text)).setText(R.string.confirm_password);
        field_confirm_password = (EditText)layout_confirm_password.findViewById(R.id.row_activar_conta_option_selected);
        field_confirm_password.setTransformationMethod(new PasswordTransformationMethod());
        // The confirm field is the last input, so it gets the DONE action while the other two get
        // NEXT.
        field_confirm_password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        
        
        findViewById(R.id.nova_password_bt_alterar_password).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alteraPassword();			
			}
		});
        
        findViewById(R.id.nova_password_bt_resend_pin).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resendPin();		
			}
		});
        
        // alertDialog is shared by both tasks; only its message and button change per result, so
        // the title is set once here.
        alertDialog.setTitle(R.string.nova_password);
    	
        IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.wow.AdClip.GOLOGIN");
		// On GOLOGIN the receiver unregisters itself and finishes the screen. The try/catch covers
		// the case where goBack already unregistered it, since a second unregister throws.
		bReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try{
					unregisterReceiver(bReceiver);
				} catch(Exception e){}
				finish();
			}
		};
		registerReceiver(bReceiver, intentFilter);
        
        //layout do menu dos botões
  		configBotaoLevelMenu();
    }
    
   @Override
    protected void onResume() {
		super.onResume();
            
		//BOTÃO LEVEL MENU
		setLevelMenuSelected(A_LOGIN);
    }
    
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
   	boolean ret = true;
       
		// Only the first BACK key event is handled here; repeats from holding the key and all
		// other keys go to the parent class.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			goBack();
       } else {
       	ret = super.onKeyDown(keyCode, event);
       }
       
       return ret;
   }
    
    /**
     * Unregisters the receiver, then brings the RECUPERARPASSWORD screen forward with
     * REORDER_TO_FRONT, which reuses an existing instance in the task if one exists, and finishes
     * this screen.
     */
    private void goBack(){
    	try{
    		unregisterReceiver(bReceiver);
		} catch(Exception e){}
    	Intent itemintent = new Intent(getString(R.string.str_package) + ".RECUPERARPASSWORD");
  	  	itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
  	  	startActivity(itemintent);
  	  	finish();
    }
     	
	private void alteraPassword(){
		// The checks run in order (all seven fields filled, valid email format, both passwords at
		// least 8 characters, passwords equal), and only the first failing check shows its toast.
		if(field_pin1.getText().length() > 0 && field_pin2.getText().length() > 0 && field_pin3.getText().length() > 0 && field_pin4.getText().length() > 0 && field_email.getText().length() > 0 && field_password.getText().length() > 0 && field_confirm_password.getText().length() > 0){
			if(Utils.checkEmail(field_email.getText().toString())){
				if(field_password.getText().length() >= 8 && field_confirm_password.getText().length() >= 8){
					// Example: "abc12345" and "abc12346" pass the length check with 8 characters
					// each but fail here, so error_pass is shown.
					if(field_password.getText().toString().equals(field_confirm_password.getText().toString())){						
						final ChangePassTask changePassTask = new ChangePassTask();
						changePassTask.execute();	

						// The listener can be attached after execute because onPreExecute has
						// already run on the UI thread inside execute, so the dialog is showing
						// and cancelable. Cancelling it cancels the task and dismisses the dialog.
						changePassTask.progressDialog.setOnCancelListener(new Dialog.OnCancelListener() {
		                    public void onCancel(DialogInterface dialog) {
		                    	changePassTask.cancel(true);
		            			changePassTask.progressDialog.dismiss();  
		                    }
		                });
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.error_pass), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.error_8carateres), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.email_invalido), Toast.LENGTH_SHORT).show();
				field_email.requestFocus();
			}
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.error_campos), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Sends the password change request and turns the outcome into a dialog. The progress dialog
	 * is created with the task so callers can reach it right after execute.
	 */
	private class ChangePassTask extends AsyncTask
	<Object, Object, Object> {
		private ProgressDialog progressDialog = new ProgressDialog(NovaPassword.this);
		private Boolean noConnection = false;
		private Boolean showAlerta = false;
		@Override
		protected Object doInBackground(Object... params) {
			// When there is no connection, no request is made; noConnection routes onPostExecute
			// to connectionDialog.
			if (Utils.checkConnection(NovaPassword.this)) {
				changeUserPasswordPIN.setEmail(field_email.getText().toString());
				changeUserPasswordPIN.setNewPassword(field_password.getText().toString());
				//concatenar os 4 pins
				changeUserPasswordPIN.setPin(field_pin1.getText().toString() + field_pin2.getText().toString() + field_pin3.getText().toString() + field_pin4.getText().toString());
				changeUserPasswordPIN.execute();
				// When showAlerta is set, onPostExecute shows the generic erro_webservices message
				// and ignores the success flag and error code.
				showAlerta = changeUserPasswordPIN.getShowAlerta();				
				
			} else {
				noConnection = true;
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
			// Resets the flag before the background work so only the current run's connection
			// check decides the branch.
			noConnection = false;
		}

		@Override
		protected void onPostExecute(Object result) {
			progressDialog.dismiss();
			// The branches are tried in priority order: no connection, then a web service alert,
			// then success, then a specific error message.
			if (noConnection) {
				 connectionDialog.setMessage(getString(R.string.error_connection));
	             connectionDialog.show();
	        } else {
	        	if(showAlerta){
	        		alertDialog.setMessage(getString(R.string.erro_webservices));
					alertDialog.show();
				} else {
					if(changeUserPasswordPIN.getSuccess()){
						alertDialog.setMessage(getString(R.string.password_alterada));
						alertDialog.show();
                         
						// The OK button starts a LoginTask with the email and new password
						// currently in the form, and its progress dialog gets the same cancel
						// handling as the change task.
						alertDialog.setButton("Ok", new Dialog.OnClickListener() {
                         	@Override
                             public void onClick(DialogInterface dialog, int which) {
                         		final LoginTask loginTask = new LoginTask();
                         		loginTask.email = field_email.getText().toString();
                         		loginTask.password = field_password.getText().toString();
                         		loginTask.execute();	

								loginTask.progressDialog.setOnCancelListener(new Dialog.OnCancelListener() {
				                    public void onCancel(DialogInterface dialog) {
				                    	loginTask.cancel(true);
				                    	loginTask.progressDialog.dismiss();  
				                    }
				                });
                             }
                         });
	            	} else {
	            		String error_msg = getString(R.string.erro_webservices);
	            		// Error 41 builds its message from the retries left, e.g. 2 gives
	            		// "<error_code_41> 2 <error_code_41_a>".
	            		if(changeUserPasswordPIN.getErrorCode() == 41){
	            			error_msg = getString(R.string.error_code_41) + " " + changeUserPasswordPIN.getNumRetriesLeft() + " " + getString(R.string.error_code_41_a);
	            		} else {
	            			try {
	            				// Other codes are resolved by reflection to a string resource
	            				// named error_code_N, e.g. 27 becomes R.string.error_code_27. If
	            				// no such field exists, the exception is swallowed and
	            				// erro_webservices stays as the message.
	            				int id = R.string.class.getField("error_code_" + changeUserPasswordPIN.getErrorCode()).getInt(new Integer(0));
	        					error_msg = getString(id);
	        				} catch (Exception ex) {}	
	            		}
						alertDialog.setMessage(error_msg);
						alertDialog.show();
	            	}
				}
	        }
		}
	}
	
	/**
	 * Asks the web service to send a new PIN to the typed email. Unlike the change task, it builds
	 * a fresh RetrieveUserPassword on every run.
	 */
	private class RecuperarPassTask extends AsyncTask
	<Object, Object, Object> {
		private RetrieveUserPassword retrieveUserPassword;
		private ProgressDialog progressDialog = new ProgressDialog(NovaPassword.this);
		private Boolean noConnection = false;
		private Boolean showAlerta = false;
		@Override
		protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(NovaPassword.this)) {
				retrieveUserPassword = new RetrieveUserPassword();		
				retrieveUserPassword.setApplicationKey(getString(R.string.ws_applicationKey)); //chave
				// The same ws_type_of_activation string is the retrieve type sent here and the
				// word inserted into the success message below.
				retrieveUserPassword.setTypeOfRetrieve(getString(R.string.ws_type_of_activation));
				retrieveUserPassword.setEmail(field_email.getText().toString());
				retrieveUserPassword.execute();	
				showAlerta = retrieveUserPassword.getShowAlerta();				
				
			} else {
				noConnection = true;
			}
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
	        	if(showAlerta){
	        		alertDialog.setMessage(getString(R.string.erro_webservices));
					alertDialog.show();
				} else {
					if(retrieveUserPassword.getSuccess()){
						// The success message is assembled from resource pieces and ends with the
						// email the PIN was sent to.
						String msg =  getString(R.string.um)+ " " + getString(R.string.novo) + " " + getString(R.string.ws_type_of_activation) + " " + getString(R.string.change_password_resend_pin) + " " + field_email.getText().toString();
						alertDialog.setMessage(msg);
						alertDialog.show();
						// This OK handler does nothing itself; the button only closes the dialog.
						alertDialog.setButton("Ok", new Dialog.OnClickListener() {
                         	@Override
                             public void onClick(DialogInterface dialog, int which) {
                         		//apenas fecha o alertDialog
                             }
                         });
						
	            	} else {
	            		// Only codes 19, 27 and 46 get their own messages, with 19 reusing the
	            		// invalid email text; every other code falls back to erro_webservices.
	            		if(retrieveUserPassword.getErrorCode() == 19){
	            			alertDialog.setMessage(getString(R.string.email_invalido));
	            		} else if(retrieveUserPassword.getErrorCode() == 27){
	            			alertDialog.setMessage(getString(R.string.error_code_27));
	            		} else if(retrieveUserPassword.getErrorCode() == 46){
	            			alertDialog.setMessage(getString(R.string.error_code_46));
	            		} else {
	            			alertDialog.setMessage(getString(R.string.erro_webservices));	            			
	            		}
	            		alertDialog.show();
	            	}
				}
	        }
		}
	}
	
/**
* Após o login com sucesso abre os anúncios do utilizador e fecha o login.
*
*/

	@Override
	public void onLoginSuccess(){
		Intent itemintent = new Intent(getString(R.string.str_package) + ".MYADS");
		startActivity(itemintent); 
		
		// This screen's own receiver listens only for GOLOGIN, so sending CLOSELOGIN does not
		// finish it.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.wow.AdClip.CLOSELOGIN");
		sendBroadcast(broadcastIntent);    
	}

/**
* Reenvia o PIN para o email dado.
*
*/
	
	private void resendPin(){
		
		//COLOCO O TECLADO EM MODO ESCONDIDO
		final InputMethodManager in = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before validation so the toast or progress dialog is not covered.
		in.hideSoftInputFromWindow(field_email.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
	
		// Resending needs only a valid email; the PIN and password fields are not checked.
		if(Utils.checkEmail(field_email.getText().toString())){
			final RecuperarPassTask recuperarPassTask = new RecuperarPassTask();
        	recuperarPassTask.execute();	

        	// The cancel listener is attached the same way as in alteraPassword, after execute has
        	// shown the dialog.
        	recuperarPassTask.progressDialog.setOnCancelListener(new Dialog.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                	recuperarPassTask.cancel(true);
                	recuperarPassTask.progressDialog.dismiss();  
                }
            });
        } else {
        	Toast.makeText(getApplicationContext(), getString(R.string.email_invalido), Toast.LENGTH_SHORT).show();
        	field_email.requestFocus();
        }
    }
	
	@Override 
	public void goLogin(){
		// This activity's own receiver also gets this broadcast, so it unregisters itself and
		// finishes this screen too.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.wow.AdClip.GOLOGIN");
		sendBroadcast(broadcastIntent); 
	}
}
