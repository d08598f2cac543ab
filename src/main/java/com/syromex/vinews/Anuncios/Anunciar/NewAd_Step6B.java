/*
 * Logs the user in as a step of publishing an ad. The email field is prefilled from the starting
 * intent's bundle and suggests entries from Homepage.emails; the login button validates both
 * fields before running MainActivity.LoginTask. On a successful login the screen points
 * Login.intent at MYADS and opens NEWADSTEP6C. Back returns to NEWADSTEP6, and a GOANUNCIAR
 * broadcast, as sent by goNewAd, finishes the screen; each exit unregisters the receiver inside a
 * try.
 */
package com.syromex.vinews.Anuncios.Anunciar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syromex.vinews.Anuncios.Login.Login;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Webservices.Login_ws;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

/** Classe NewAd_Step6B que implementa o Step 6B para publicar um anuncio */
public class NewAd_Step6B extends MainActivity {
    
	private TextView subtitle;
	private EditText field_password;
	private AutoCompleteTextView field_email;
	private Login_ws login_ws;
	/**
	 * Shown as 5, or as 4 when Homepage.isVertical is true.
	 */
	private int step = 5;		// número do step
    
    /** Método onCreate é chamado sempre que a atividade começa */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // configura o content view
        setContentView(R.layout.new_ad_step6b);
        // prepara o intent para futura referência a esta atividade
        NewAd_Step1.intent = new Intent(getString(R.string.str_package) + ".NEWADSTEP6B");
        // inicializa o WebService de login
		login_ws = new Login_ws();
		login_ws.setApplicationKey(getString(R.string.ws_applicationKey));
        // recebe os parâmetros enviados associados à atividade
        Intent startingIntent = getIntent();
        // Holds the bundle's email first and is then reused for the subtitle text; with no bundle
        // the email field starts empty.
        String msg = "";
        if (startingIntent != null) {
        	Bundle bundle = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
        	if (bundle != null) {
        		msg += bundle.getString("email");
        	}
        }
        // fields -------------------------------------------------------------------------------
		field_email = (AutoCompleteTextView) findViewById(R.id.new_ad_step6b_field_email);
        // Suggestions come from Homepage.emails, each shown with the list_item layout.
        ArrayAdapter<String> adapter_emails = new ArrayAdapter<String>(
    			this, R.layout.list_item, Homepage.emails);
        field_email.setAdapter(adapter_emails);
        field_email.setText(msg);
		// subtítulo ----------------------------------------------------------------------------
        subtitle = (TextView) findViewById(R.id.new_ad_step6b_text_step);
        step = (!Homepage.isVertical) ? step : step-1;
        msg = getString(R.string.step) + " " + step + " - " + getString(R.string.step6b);
        subtitle.setText(msg);
        field_password = (EditText) findViewById(R.id.new_ad_step6b_field_password);
		// botões -------------------------------------------------------------------------------
		findViewById(R.id.new_ad_step6b_bt_login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				efectuaLogin();
			}
		});
		// Broadcast receiver -------------------------------------------------------------------
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.wow.AdClip.GOANUNCIAR");
        bReceiver = new BroadcastReceiver() {			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Wrapped in try since goBack or onLoginSuccess may already have unregistered the
				// receiver, and a second unregister throws.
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
    	setLevelMenuSelected(A_ANUNCIAR);
    }
    
    /** Método onKeyDown */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // this is for backbutton
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // Only the first back event (repeat count 0) navigates, and returning true suppresses
            // the default back handling.
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
	/** função que faz o redirecionamento para a página do anúncio */
    public void goBack() {
    	try { unregisterReceiver(bReceiver); } catch(Exception e) {}
		Intent itemintent = new Intent(getString(R.string.str_package) + ".NEWADSTEP6");
		// REORDER_TO_FRONT brings an existing NEWADSTEP6 instance forward rather than creating
		// another.
		itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(itemintent);
		finish();    	
    }
	    
    /** método que realiza o login
     * @see MainActivity.LoginTask */
    private void efectuaLogin() {
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	// The keyboard is hidden on every press of the button, whether or not validation passes.
    	imm.hideSoftInputFromWindow(field_email.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	// Empty fields are checked before the email format. Focus goes to the email field when it
    	// is empty, even if the password is empty too, and to the password field only when just
    	// the password is empty.
    	if ((field_email.getText().length() <= 0) || (field_password.getText().length() <= 0)) {
    		Toast.makeText(getApplicationContext(), getString(R.string.error_login_fields),
    				Toast.LENGTH_SHORT).show();
    		if (field_email.getText().length() == 0) field_email.requestFocus();
    		else field_password.requestFocus();
    	} else if (!Utils.checkEmail(field_email.getText().toString())) {
    		// Reached only when both fields are filled; an address rejected by Utils.checkEmail
    		// refocuses the email field.
    		Toast.makeText(getApplicationContext(), getString(R.string.email_invalido),
    				Toast.LENGTH_SHORT).show();
    		field_email.requestFocus();
    	} else {
	    	// The task's email and password fields are set before execute. Cancelling the task's
	    	// progress dialog cancels the task and dismisses the dialog.
	    	final MainActivity.LoginTask loginTask = new MainActivity.LoginTask();
	    	loginTask.email = field_email.getText().toString();
	    	loginTask.password = field_password.getText().toString();
	    	loginTask.execute();
	    	loginTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    		@Override
	    		public void onCancel(DialogInterface dialog) {
	    			loginTask.cancel(true);
	    			loginTask.progressDialog.dismiss();
	    		}
			});
    	}
	}

	/**
	 * This override of MainActivity's success hook continues the ad flow at NEWADSTEP6C instead of
	 * staying on the login form.
	 */
	@Override
	public void onLoginSuccess() {
		// preparar o intent para o My Adds que foi chamado durante o login
        Login.intent = new Intent(getString(R.string.str_package) + ".MYADS");
        // faz o redirecionamento para o STEP6C
		Intent itemintent = new Intent(getString(R.string.str_package) + ".NEWADSTEP6C");
		startActivity(itemintent);
		// The try absorbs an unregister already done by goBack or by the broadcast receiver.
		try { unregisterReceiver(bReceiver); } catch(Exception e) {}
		finish();
	}
	
	/** função que faz o redirecionamento para a página do anúncio */
	@Override
	public void goNewAd() {
		// The static flag is set before the broadcast that finishes every screen registered for
		// GOANUNCIAR, including this one.
		NewAd_Step1.newAd = true;
		Intent intent = new Intent();
        intent.setAction("com.wow.AdClip.GOANUNCIAR");
        sendBroadcast(intent);
	}
}
