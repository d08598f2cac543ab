/*
 * Runs the login screen. It checks the email and password, starts a LoginTask, and links to
 * password recovery, account creation and account activation. For activation, ActivarContaTask
 * loads countries, currencies and timezones in the background into static lists that later runs
 * reuse. It picks the entries that match the server's country defaults and passes them to
 * ActivarConta through static fields before starting that screen. A broadcast receiver closes this
 * screen when another component sends the close-login action.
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
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.syromex.vinews.Anuncios.Objects.Localizacao;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Webservices.GetChildRegions;
import com.syromex.vinews.Anuncios.Webservices.GetCountryDefaults;
import com.syromex.vinews.Anuncios.Webservices.GetCurrencies;
import com.syromex.vinews.Anuncios.Webservices.GetTimezones;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.util.ArrayList;
import java.util.HashMap;

 /**
  * Uses alertDialog, connectionDialog, analytics, bReceiverKillAll, A_LOGIN and the level-menu
  * helpers from MainActivity, since none of them are declared here.
  */
 public class Login extends MainActivity{
		
	 	private AutoCompleteTextView field_email;
	    private EditText field_password;
	    private BroadcastReceiver bReceiverKillLogin;
	    /**
	     * Static and rebuilt with the LOGIN action in onCreate and onResume, so code reading
	     * Login.intent gets this screen's action once it has been created.
	     */
	    public static Intent intent = null;
	    /**
	     * The country, currency and timezone lists are static caches shared by every Login
	     * instance. ActivarContaTask fetches each one only when it is empty. valuesPaises is
	     * index-aligned with paises.
	     */
	    public static ArrayList<Localizacao> paises = new ArrayList<Localizacao>();
	    public static ArrayList<String> valuesPaises = new ArrayList<String>();
	    public static ArrayList<HashMap<String,String>> currencies = new ArrayList<HashMap<String,String>>();
	    public static ArrayList<String> valuesCurrencies = new ArrayList<String>();
	    public static ArrayList<HashMap<String,String>> timezones = new ArrayList<HashMap<String,String>>();
	    public static ArrayList<String> valuesTimezones = new ArrayList<String>();
	    public static String user_name = "";
	    public static Boolean loadingFavoritesFromServer = false;
	    
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.login);
	        intent = new Intent(getString(R.string.str_package)+".LOGIN"); 
	        
	        alertDialog.setTitle(R.string.login);
	        
	        field_email = (AutoCompleteTextView) findViewById(R.id.login_field_email);
	        // The suggestions come from Homepage.emails. When that list is not empty, the field is
	        // prefilled with its last entry.
	        ArrayAdapter<String> adapter_emails = new ArrayAdapter<String>(this, R.layout.list_item,Homepage.emails);
	        field_email.setAdapter(adapter_emails);
	        if (!adapter_emails.isEmpty()){
	        	field_email.setText(adapter_emails.getItem(adapter_emails.getCount()-1));
	        }
	        field_password = (EditText) findViewById(R.id.login_field_password);
	        
	        findViewById(R.id.login_bt_login).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					efectuaLogin();
				}
			});
	        findViewById(R.id.login_bt_recuperar).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent itemintent = new Intent(getString(R.string.str_package)+".RECUPERARPASSWORD"); 
					Bundle b = new Bundle();
					b.putString("email", field_email.getText().toString());
					itemintent.putExtra(android.content.Intent.EXTRA_INTENT, b);
					startActivity(itemintent);
				}
			});
	        findViewById(R.id.login_bt_criar_conta).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent itemintent = new Intent(getString(R.string.str_package)+".CRIARCONTA"); 
					startActivity(itemintent);
				}
			});
	        findViewById(R.id.login_bt_activar_conta).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goActivarConta();
				}
			});
	        
			// The receiver answers CLOSELOGIN by broadcasting GOLOGIN, unregistering itself and
			// finishing. The try/catch covers the case where goBack or onDestroy has already
			// unregistered it, because unregistering twice throws.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.wow.AdClip.CLOSELOGIN");
			this.registerReceiver(bReceiverKillLogin = new BroadcastReceiver() { 
			    public void onReceive(Context context, Intent intent) { 
			    	Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction("com.wow.AdClip.GOLOGIN");
		            sendBroadcast(broadcastIntent);
		            try{unregisterReceiver(bReceiverKillLogin);}
		            catch(Exception e){}
					finish();
			    } 
			  }, intentFilter);  
			
			// The email field gets a context menu so its text can be cleared through
			// onCreateContextMenu and onContextItemSelected.
			registerForContextMenu(field_email);
			configBotaoLevelMenu();
			analytics =getString(R.string.analytics_language) + getString(R.string.analytics_ads) +  getString(R.string.analytics_login);
	    }
	    /**
	     * Adds item id 69 only when the email field has text, so an empty field shows no clear
	     * option.
	     */
	    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	        super.onCreateContextMenu(menu, v, menuInfo);
	        if (field_email.getText().length()>0){
	        	menu.add(0,69,0,"Apagar");
	        }
	    }
	    public boolean onContextItemSelected(MenuItem aItem) {
	          switch (aItem.getItemId()) {
	          // Item 69 is the "Apagar" entry added above. Any other id goes to the superclass.
	          case 69:
	        	  field_email.setText("");
	            return true;
	          default:
	            return super.onContextItemSelected(aItem);
	          }
	    }
	    
		@Override
		protected void onResume() {
			 super.onResume();
			 // Reset here as well as in onCreate so that returning to this screen restores the
			 // shared static intent to the LOGIN action.
			 intent = new Intent(getString(R.string.str_package)+".LOGIN"); 
			 setLevelMenuSelected(A_LOGIN);
		}
		
		/**
		 * Both unregister calls sit in their own try/catch, because either receiver may already be
		 * unregistered and a failure must not skip the other.
		 */
		protected void onDestroy() {
			super.onDestroy();
			try{unregisterReceiver(bReceiverKillAll);}
			catch(Exception e){}
			try{unregisterReceiver(bReceiverKillLogin);}
	        catch(Exception e){}
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Only the first back-key event is handled, when the repeat count is 0. Repeats from a
	        // held key go to the superclass.
	        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	            goBack();
	            return true;
	        }
	        return super.onKeyDown(keyCode, event);
	    }

		private void goBack(){	
	    	try{unregisterReceiver(bReceiverKillLogin);}
	        catch(Exception e){}
			finish();
		}
		
	   /***********************************************************************
		* Efectua o Login online
		*************************************************************************/ 
	    private void efectuaLogin(){
	    	
	    	//ESCONDE TECLADO
	        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        // The keyboard is hidden before validation, so a toast or the progress dialog is not
	        // covered.
	        in.hideSoftInputFromWindow(field_email.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    	// Both fields must be non-empty before the email format is checked. On failure, focus
	    	// goes to the email field if it is empty, otherwise to the password field.
	    	if (field_email.getText().length()>0 && field_password.getText().length()>0){
	    		if (Utils.checkEmail(field_email.getText().toString())){
	    			final LoginTask loginTask = new LoginTask();
		    		loginTask.email = field_email.getText().toString();
			    	loginTask.password = field_password.getText().toString();
			    	loginTask.execute();
			    	
			    	// The cancel listener is attached after execute(). Cancelling the dialog calls
			    	// cancel(true) on the task and dismisses the dialog.
			    	loginTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {    //cancels the task when the progress dialog is cancelled
			            public void onCancel(DialogInterface dialog) {
			            	loginTask.cancel(true);
			            	loginTask.progressDialog.dismiss();
			            	
			            }
			        });
		    	}else{
		    		Toast.makeText(getApplicationContext(), getString(R.string.email_invalido), Toast.LENGTH_SHORT).show();
		    		field_email.requestFocus();
		    	}
	    	}else{
	    		Toast.makeText(getApplicationContext(), getString(R.string.error_login_fields), Toast.LENGTH_SHORT).show();
	    		if (field_email.getText().length()==0) field_email.requestFocus();
	    		else field_password.requestFocus();
	    	}
	    }
	    
	    public void onLoginSuccess(){
	    	Intent itemintent = new Intent(getString(R.string.str_package)+".MYADS"); 
			startActivity(itemintent);
			unregisterReceiver(bReceiverKillLogin);
			finish();
	    }
	    
	    private void goActivarConta(){
			final ActivarContaTask activarContaTask = new ActivarContaTask();
			activarContaTask.execute();
	    	
			activarContaTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {    //cancels the task when the progress dialog is cancelled
	            public void onCancel(DialogInterface dialog) {
	            	activarContaTask.cancel(true);
					activarContaTask.progressDialog.dismiss();
	            	
	            }
	        });
	    }
	    
	    @Override
		public void goLogin() {
			// Already on the login screen
		}
		
	    /**
	     * Gathers the lookup data the activation screen needs, off the UI thread, and reports one
	     * of three outcomes to onPostExecute: no connection, a web service alert, or success.
	     */
	    private class ActivarContaTask extends AsyncTask<Object, Object, Object> {
			
	    	private ProgressDialog progressDialog = new ProgressDialog(Login.this);
			private Boolean noConnection = false;
			private Boolean showAlerta = false;
			/**
			 * -1 means no entry matched the server's country default. That value reaches
			 * ActivarConta unchanged.
			 */
			private int posDefaultMoeda = -1;
			private int posDefaultPais = -1;
			private int posDefaultTimeZone = -1;
			
		    protected Object doInBackground(Object... objects) {
		    	// Without a connection, nothing is fetched and noConnection routes onPostExecute
		    	// to the connection dialog.
		    	if (Utils.checkConnection(Login.this)){
			    	// The country defaults are fetched on every run, even when all three lists are
			    	// already cached.
			    	GetCountryDefaults getCountryDefaults = new GetCountryDefaults(Login.this);getCountryDefaults.execute();
		    		//Paises
				    if (paises.size()==0){
			    		GetChildRegions getChildRegions = new GetChildRegions(Login.this);
			    		getChildRegions.setIdLoc("0");
			    		getChildRegions.execute();
			    		paises = getChildRegions.getLocs();
			    		valuesPaises = getChildRegions.getNomes();
			    		// An alert from any fetch returns at once, so the later lists are not
			    		// loaded in that run.
			    		if (getChildRegions.getShowAlerta()){showAlerta=true;return null;}
				    }
		    		// Takes the first country whose id equals the default IdCountry. For example,
		    		// if the match is the fourth entry, posDefaultPais becomes 3.
		    		for (int i=0;i<paises.size();i++){
		    			if (posDefaultPais==-1 && paises.get(i).getId().equals(getCountryDefaults.getCountryDefaults().get("IdCountry"))){
		    				posDefaultPais = i;
		    				break;
		    			}
		    		}
			    	//Moedas
	    			if (currencies.size()==0){
			    		GetCurrencies getCurrencies = new GetCurrencies(Login.this);
			    		currencies = getCurrencies.execute();
			    		if (getCurrencies.getShowAlerta()){showAlerta=true;return null;}
		    		}
	    			// Rebuilds the name list from the cached currencies. The default index is
	    			// taken right after the append: when the third currency matches, the size is 3
	    			// and posDefaultMoeda becomes 2. The -1 check keeps the first match.
	    			for (HashMap<String,String> lg : currencies) {
	    				valuesCurrencies.add(lg.get("Name"));
	    				if (posDefaultMoeda==-1 && lg.get("IdCurrency").equals(getCountryDefaults.getCountryDefaults().get("IdCurrency"))){
		    				posDefaultMoeda = valuesCurrencies.size()-1;
		    			}
		    		}
				   	//Timezones
	    			if (timezones.size()==0){
			    		GetTimezones getTimezones = new GetTimezones(Login.this);
			    		timezones = getTimezones.execute();
			    		if (getTimezones.getShowAlerta()){showAlerta=true;return null;}
	    			}
	    			// Works like the currency loop, matching IdTimeZone against the default
	    			// IdTimezone and collecting DisplayName values.
	    			for (HashMap<String,String> lg : timezones) {
	    				valuesTimezones.add(lg.get("DisplayName"));
	    				if (posDefaultTimeZone==-1 && lg.get("IdTimeZone").equals(getCountryDefaults.getCountryDefaults().get("IdTimezone"))){
	    					posDefaultTimeZone = valuesTimezones.size()-1;
		    			}
		    		}
			    	
		    	}else noConnection = true; 
		    	return null;		 
		    }
		    /**
		     * Runs on the UI thread before doInBackground. It recreates the value lists, so the
		     * appending loops do not duplicate names when the task runs again while the cached
		     * maps are reused.
		     */
		    protected void onPreExecute() {
		    	valuesCurrencies = new ArrayList<String>();
				valuesTimezones = new ArrayList<String>();
		    	progressDialog.setMessage(getString(R.string.loading_wait));
				progressDialog.show();
				progressDialog.setCancelable(true);
				noConnection = false;
		    }		
		    /**
		     * The dialog is dismissed first, then one outcome is chosen: the connection error, the
		     * web service error, or handing the data to the activation screen.
		     */
		    protected void onPostExecute(Object result) {
		    	progressDialog.dismiss();
				if (noConnection){
					connectionDialog.setMessage(getString(R.string.error_connection));
					connectionDialog.show();
				}else if (showAlerta){
					alertDialog.setMessage(getString(R.string.erro_webservices));
					alertDialog.show();
					showAlerta = true;
				}else{
					// The lists and default positions go to ActivarConta as static fields, not
					// through the intent. Only the email, an empty name and a goto value of 0 go
					// in the bundle under EXTRA_INTENT.
					ActivarConta.valuesPaises = valuesPaises;
					ActivarConta.posPais = posDefaultPais;
					ActivarConta.valuesCurrencies = valuesCurrencies;
					ActivarConta.posMoeda = posDefaultMoeda;
					ActivarConta.valuesTimezones = valuesTimezones;
					ActivarConta.posTimezone = posDefaultTimeZone;
					Intent itemintent = new Intent(getString(R.string.str_package)+".ACTIVARCONTA"); 
					Bundle b = new Bundle();
					b.putString("email", field_email.getText().toString());
					b.putString("nome","");		
					b.putInt("goto", 0);
					itemintent.putExtra(android.content.Intent.EXTRA_INTENT, b);
					startActivity(itemintent);
				}
			}
	    }
	}
