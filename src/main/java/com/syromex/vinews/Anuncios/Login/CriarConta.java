/*
 * Runs account sign-up in two screens: a form with name, email and an agreement toggle, and a
 * screen showing the terms in a WebView. The create button checks the form, then RegisterUserTask
 * registers the user through the web service. On success, ActivarContaTask loads country, currency
 * and timezone lists into static fields of Login, finds the default positions, passes them to
 * ActivarConta through its static fields and starts that screen. The back key and the GOLOGIN
 * broadcast both lead to goBack. Each network step runs in an AsyncTask whose cancelable progress
 * dialog also cancels the task.
 */
package com.syromex.vinews.Anuncios.Login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Sobre.Sobre;
import com.syromex.vinews.Anuncios.Webservices.GetChildRegions;
import com.syromex.vinews.Anuncios.Webservices.GetCountryDefaults;
import com.syromex.vinews.Anuncios.Webservices.GetCurrencies;
import com.syromex.vinews.Anuncios.Webservices.GetTerms;
import com.syromex.vinews.Anuncios.Webservices.GetTimezones;
import com.syromex.vinews.Anuncios.Webservices.RegisterUser;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CriarConta extends MainActivity{

	/**
	 * Set up once in onCreate with the application key and activation type; email and name are
	 * filled in on each registration attempt.
	 */
	private RegisterUser registerUser;

	private EditText field_email;
	private EditText field_nome;
	private WebView webview;
	private Button   bt_criar;
	private TextView field_concorda;
	private GetTerms getTerms;
	/**
	 * Agreement flag. It starts false, the row tap flips it, and criaConta refuses to register
	 * while it is false.
	 */
	private Boolean  concorda = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_criar_conta);

		// Stores this screen's action string in a static field shared with Login.
		Login.intent = new Intent(getString(R.string.str_package)+".CRIARCONTA");

		registerUser = new RegisterUser(this);
		    registerUser.setApplicationKey(getString(R.string.ws_applicationKey));
			registerUser.setTypeOfActivation(getString(R.string.ws_type_of_activation));

		field_email     	= (EditText)findViewById(R.id.criar_conta_field_email);
		field_nome 			= (EditText)findViewById(R.id.criar_conta_field_nome);
		webview 			= (WebView)findViewById(R.id.criar_conta_field_terms);
		getTerms    		= new GetTerms(this);
		bt_criar            = (Button)findViewById(R.id.criar_conta_bt_criar);

		bt_criar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {criaConta();}});

		field_concorda = (TextView)findViewById(R.id.criar_conta_field_concorda);

		findViewById(R.id.criar_conta_layout_termos).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {goTerms();}});

		findViewById(R.id.criar_conta_layout_concorda).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Flip the flag first so that sitchConcorda draws the new state.
				concorda = !concorda;
				sitchConcorda();
			}});

		// The inherited alert dialog takes this screen's title and is reused below for web service
		// errors.
		alertDialog.setTitle(R.string.criar_conta);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.wow.AdClip.GOLOGIN");
		// The receiver is kept in bReceiver so each path that finishes this activity can
		// unregister it; those calls swallow exceptions, so a second unregister does no harm.
		bReceiver =  new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {goBack();}};
		registerReceiver(bReceiver,filter);

		configBotaoLevelMenu();
	}

	@Override
	protected void onResume(){
		super.onResume();
		// If the activity resumes while the terms screen is up, the form is shown again.
		if (findViewById(R.id.criar_conta_layout_first).getVisibility() == View.INVISIBLE) showFirstScreen();
		setLevelMenuSelected(A_LOGIN);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Only the first key-down of a press is handled here; auto-repeat events go to the
		// superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)){goBack(); return true;}
		else return super.onKeyDown(keyCode, event);
	}

	/**
	 * Back first leaves the terms screen; only from the form does it leave the activity.
	 */
	private void goBack(){
		if (findViewById(R.id.criar_conta_layout_first).getVisibility() == View.INVISIBLE) showFirstScreen();
		else{
			try{unregisterReceiver(bReceiver);}catch(Exception e){}
			Intent itemintent = new Intent(getString(R.string.str_package)+".LOGIN");
			// REORDER_TO_FRONT brings an existing login activity forward rather than stacking a
			// new one.
			itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(itemintent);
			finish();
		}
	}

	private void goTerms(){
		// Blanks the WebView so earlier content is not shown while the terms load.
		webview.loadData("", "text/html", "utf_8");
		final TaskTerms task_terms = new TaskTerms();
		task_terms.execute();
		// AsyncTask.execute runs onPreExecute synchronously, so the dialog is already showing when
		// this cancel listener is attached.
		task_terms.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {task_terms.cancel(true); task_terms.progressDialog.dismiss();}});
	}

	private void showFirstScreen(){
		findViewById(R.id.criar_conta_layout_first).setVisibility(View.VISIBLE);
		findViewById(R.id.criar_conta_layout_second).setVisibility(View.INVISIBLE);
	}
	private void showSecondScreen(){
		findViewById(R.id.criar_conta_layout_first).setVisibility(View.INVISIBLE);
		findViewById(R.id.criar_conta_layout_second).setVisibility(View.VISIBLE);
	}
	/**
	 * Green button with "yes" when agreed, grey with "no" otherwise; only the look changes, not
	 * whether the button can be clicked.
	 */
	private void sitchConcorda(){
		if (concorda){
			bt_criar.setTextColor(Color.WHITE);
			bt_criar.setBackgroundResource(R.drawable.green_button);
			field_concorda.setText(R.string.yes);
		}else{
			bt_criar.setTextColor(Color.BLACK);
			bt_criar.setBackgroundResource(R.drawable.grey_button);
			field_concorda.setText(R.string.no);
		}

	}

	private void criaConta(){
		// Checks run in order: empty fields, email format, agreement. For example, name "Ana" with
		// an empty email shows the required-fields toast and focuses the email field.
		if (field_nome.getText().length()==0 || field_email.getText().length()==0){
			Toast.makeText(getApplicationContext(), getString(R.string.campos_obrigatorios), Toast.LENGTH_SHORT).show();
			if (field_nome.getText().length()==0)field_nome.requestFocus();
			else field_email.requestFocus();
		}else if (!Utils.checkEmail(field_email.getText().toString())){
			Toast.makeText(getApplicationContext(), getString(R.string.email_invalido), Toast.LENGTH_SHORT).show();
			field_email.requestFocus();
		}else if (!concorda){
			Toast.makeText(getApplicationContext(), getString(R.string.tem_concordar), Toast.LENGTH_SHORT).show();
		}else{
			final RegisterUserTask registerUserTask = new RegisterUserTask();
			registerUserTask.execute();
			registerUserTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {registerUserTask.cancel(true); registerUserTask.progressDialog.dismiss();}});
		}
	}

	/**
	 * Registers the user off the UI thread and then picks one outcome from connection, web service
	 * and result flags.
	 */
	private class RegisterUserTask extends AsyncTask<Object, Object, Object> {
		private ProgressDialog progressDialog= new ProgressDialog(CriarConta.this);
		private Boolean noConnection = false;
		private Boolean showAlerta = false;
		@Override protected Object doInBackground(Object... params){
			// Email and name are read from the fields at run time, and the web service alert flag
			// is read right after the call.
			if (Utils.checkConnection(CriarConta.this)){
				registerUser.setEmail(field_email.getText().toString());
				registerUser.setName(field_nome.getText().toString());
				registerUser.execute();
				showAlerta = registerUser.getShowAlerta();
			}else noConnection = true;
			return null;
		}

		@Override protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
			noConnection = false;
		}

		@Override protected void onPostExecute(Object result) {
			progressDialog.dismiss();

			// Order matters here: a missing connection is reported before any web service state is
			// read.
			if (noConnection){
				connectionDialog.setMessage(CriarConta.this.getString(R.string.error_connection));
				connectionDialog.show();
			}else if (showAlerta){
				alertDialog.setMessage(CriarConta.this.getString(R.string.erro_webservices));
				alertDialog.show();
			}else if (registerUser.getSuccess())goActivarConta();
			else if (registerUser.getErrorCode()==25){
				AlertDialog dialog25 = new AlertDialog.Builder(CriarConta.this).create();
				dialog25.setTitle(R.string.criar_conta);
				dialog25.setMessage(getString(R.string.error_code_25));
				dialog25.setButton(getString(R.string.verify), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}});
				// Recovery starts a new screen and unregisters the receiver before finishing, as
				// the other exit paths do.
				dialog25.setButton2(getString(R.string.recover), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent itemintent = new Intent(getString(R.string.str_package)+".RECUPERARPASSWORD");
						startActivity(itemintent);
						try{unregisterReceiver(bReceiver);}catch(Exception e){}
						finish();
					}});
				dialog25.show();
			}else{
				String error_msg = getString(R.string.erro_webservices);
				// Looks up a string resource named error_code_N by reflection; error 7 reads
				// R.string.error_code_7. If no such field exists, the exception is swallowed and
				// the generic message stays.
				try{int id = R.string.class.getField("error_code_"+registerUser.getErrorCode()).getInt(new Integer(0));
					error_msg = getString(id);}catch(Exception e){}
				alertDialog.setMessage(error_msg);
				alertDialog.show();
			}
		}
	}

	private void goActivarConta(){
		final ActivarContaTask activarContaTask = new ActivarContaTask();
		activarContaTask.execute();
		activarContaTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {activarContaTask.cancel(true); activarContaTask.progressDialog.dismiss();}});
	}

	/**
	 * Broadcasts GOLOGIN, which this activity's own receiver also catches, so it ends in goBack.
	 */
	@Override public void goLogin(){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.wow.AdClip.GOLOGIN");
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Fills the selection lists the activation screen needs and locates the default country,
	 * currency and timezone in them.
	 */
	private class ActivarContaTask extends AsyncTask<Object, Object, Object> {
		private ProgressDialog progressDialog= new ProgressDialog(CriarConta.this);
		private Boolean noConnection = false;
		private Boolean showAlerta = false;
		private int  posDefaultMoeda = -1;
		/**
		 * Defaults come from string resources; a position of -1 means no entry matched.
		 */
		private String   defaultMoeda = getString(R.string.default_id_moeda);
		private int  posDefaultPais = -1;
		private String   defaultPais = getString(R.string.default_id_loc);
		private int  posDefaultTimeZone = -1;
		@Override protected Object doInBackground(Object... params){
			if (Utils.checkConnection(CriarConta.this)){
				// Country defaults are fetched on every run; only their IdTimezone is used, in the
				// timezone loop.
				GetCountryDefaults getCountryDefaults = new GetCountryDefaults(CriarConta.this);getCountryDefaults.execute();

				// Lists cached in Login are fetched only while empty, so later runs reuse them.
				if (Login.paises.size()==0){
					GetChildRegions getChildRegions = new GetChildRegions(CriarConta.this);
					    getChildRegions.setIdLoc("0");
					    getChildRegions.execute();
					Login.paises       = getChildRegions.getLocs();
					Login.valuesPaises = getChildRegions.getNomes();
					// On a web service alert, stop at once; onPostExecute then shows the error
					// dialog.
					if (getChildRegions.getShowAlerta()){showAlerta = true; return null;}
				}
				for (int i=0; i<Login.paises.size(); i++){
					// The first matching id gives the index; a match in the third country gives
					// posDefaultPais 2.
					if ((posDefaultPais==-1)&&(defaultPais.equals(Login.paises.get(i).getId()))){posDefaultPais = i; break;}
				}

				if (Login.currencies.size()==0){
					GetCurrencies getCurrencies = new GetCurrencies(CriarConta.this);
					Login.currencies = getCurrencies.execute();
					if (getCurrencies.getShowAlerta()){showAlerta = true; return null;}
				}
				for(HashMap<String, String> lg:Login.currencies){
					// valuesCurrencies was cleared in onPreExecute, so after each add size()-1 is
					// that name's index; a match on the fourth currency gives 3.
					Login.valuesCurrencies.add(lg.get("Name"));
					if ((posDefaultMoeda==-1)&&(defaultMoeda.equals(lg.get("IdCurrency")))){posDefaultMoeda = Login.valuesCurrencies.size()-1;}
				}

				if (Login.timezones.size()==0){
					GetTimezones getTimezones = new GetTimezones(CriarConta.this);
					Login.timezones = getTimezones.execute();
					if (getTimezones.getShowAlerta()){showAlerta = true; return null;}
				}
				for(HashMap<String, String> lg:Login.timezones){
					Login.valuesTimezones.add(lg.get("DisplayName"));
					// Compares each timezone id with the country default's IdTimezone; the first
					// match wins.
					if ((posDefaultTimeZone==-1)&&(lg.get("IdTimeZone").equals(getCountryDefaults.getCountryDefaults().get("IdTimezone")))){posDefaultTimeZone = Login.valuesTimezones.size()-1;}
				}
			}else noConnection = true;
			return null;
		}

		@Override protected void onPreExecute() {
			// Fresh lists every run, because the loops in doInBackground append and would
			// otherwise duplicate entries.
			Login.valuesCurrencies = new ArrayList<String>();
			Login.valuesTimezones = new ArrayList<String>();
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
			noConnection = false;
		}

		@Override protected void onPostExecute(Object result) {
			progressDialog.dismiss();

			if (noConnection){
				connectionDialog.setMessage(CriarConta.this.getString(R.string.error_connection));
				connectionDialog.show();
			}else if (showAlerta){
				alertDialog.setMessage(CriarConta.this.getString(R.string.erro_webservices));
				alertDialog.show();
			}else{
				// Lists and positions pass to ActivarConta through static fields before it starts;
				// a position stays -1 when no default matched.
				ActivarConta.valuesPaises = Login.valuesPaises;
				ActivarConta.posPais = posDefaultPais;
				ActivarConta.valuesCurrencies = Login.valuesCurrencies;
				ActivarConta.posMoeda = posDefaultMoeda;
				ActivarConta.valuesTimezones = Login.valuesTimezones;
				ActivarConta.posTimezone = posDefaultTimeZone;
				Intent itemintent = new Intent(getString(R.string.str_package)+".ACTIVARCONTA");
				Bundle b = new Bundle();
				    b.putString("email", field_email.getText().toString());
				    b.putString("nome" , field_nome.getText().toString());
				    b.putInt   ("goto" , 0);
				// The bundle travels under the EXTRA_INTENT key with goto set to 0.
				itemintent.putExtra(android.content.Intent.EXTRA_INTENT, b);
				CriarConta.this.startActivity(itemintent);
				try{unregisterReceiver(bReceiver);}catch(Exception e){}
				finish();
			}
		}
	}

	/**
	 * Loads the terms text, reusing the copy kept in Sobre.terms, and switches to the terms
	 * screen.
	 */
	private class TaskTerms extends AsyncTask<Object, Object, Object> {
		private ProgressDialog progressDialog= new ProgressDialog(CriarConta.this);
		private String response = "";
		private Boolean noConnection = false;
		@Override protected Object doInBackground(Object... params){
			// The connection check comes first, even when a cached copy longer than one character
			// would be used.
			if (Utils.checkConnection(CriarConta.this))
				if (Sobre.terms.length()>1) response = Sobre.terms;
				else response = getTerms.execute();
			else noConnection = true;
			return null;
		}

		@Override protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
			noConnection = false;
			response = "";
		}

		@Override protected void onPostExecute(Object result) {
			progressDialog.dismiss();

			if (noConnection) connectionDialog.show();
			else if (getTerms.getShowAlerta()) alertDialog.show();
			else{
				// The text is stored back in Sobre.terms so later openings skip the request;
				// background color 0 makes the WebView transparent.
				Sobre.terms = response;
				webview.loadDataWithBaseURL(null, Sobre.terms, "text/html", "utf_8", null);
				webview.setBackgroundColor(0);
				showSecondScreen();
			}
		}
	}
}
