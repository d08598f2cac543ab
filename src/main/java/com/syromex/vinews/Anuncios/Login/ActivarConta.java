/*
 * Activity where a user types a PIN into four fields and fills in account details, then sends them
 * to an activation web service; if activation succeeds, it logs in through the inherited
 * LoginTask. Sex, country, currency and timezone are chosen in a separate INFORMACAOCONTA
 * activity. That activity gets its list and title through static fields of InformacaoConta and
 * returns a "position" extra, which onActivityResult stores in the static pos* fields. Those
 * positions index both the display lists here and the data lists in Login that ActivarTask reads.
 * Choosing a new country runs DefaultValuesTask to preselect that country's currency and timezone.
 * A receiver for the GOLOGIN broadcast action, which goLogin sends, closes the screen through
 * goBack; goBack or onLoginSuccess unregisters it.
 */
package com.syromex.vinews.Anuncios.Login;

import android.app.DatePickerDialog;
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Webservices.ActivateUser;
import com.syromex.vinews.Anuncios.Webservices.GetCountryDefaults;
import com.syromex.vinews.Anuncios.Webservices.RegisterUser;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Each web call runs in a private AsyncTask. Each task shows a cancelable ProgressDialog, sets
 * flags on the worker thread and picks one outcome in onPostExecute, in this order: no connection,
 * service alert, success, then an error code.
 */
public class ActivarConta extends MainActivity {
	
	/**
	 * Id passed to showDialog by the birth date row and matched in onCreateDialog.
	 */
	static final int DATE_DIALOG_ID = 0;
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to know which
	 * row the returned position belongs to.
	 */
	private final int SEXO = 1;
	private final int DATANASCIMENTO = 2;
	private final int PAIS = 3;
	private final int MOEDA = 4;
	private final int TIMEZONE = 5;
	/**
	 * Static lists and positions outlive this activity instance, so choices survive a re-creation.
	 * A position of -1 means nothing chosen, and activaConta refuses to submit while any position
	 * is -1. The same index is used on Login.paises, Login.currencies and Login.timezones, so each
	 * display list has to be in the same order as its Login list.
	 */
	public static ArrayList<String> valuesSexo = new ArrayList<String>();
	public static int posSexo = -1;
	public static ArrayList<String> valuesDataNascimento = new ArrayList<String>();
	public static int posDataNascimento = -1;
	public static ArrayList<String> valuesPaises = new ArrayList<String>();
	public static int posPais = -1;
	public static ArrayList<String> valuesCurrencies = new ArrayList<String>();
	public static int posMoeda = -1;
	public static ArrayList<String> valuesTimezones = new ArrayList<String>();
	/**
	 * Starts at 0 rather than -1, so the timezone row shows the first entry on create and passes
	 * the activaConta check without a user choice.
	 */
	public static int posTimezone = 0;
	private LinearLayout layout_email, layout_nome, layout_password,layout_confirm_password, layout_sexo,
				layout_data_nascimento,layout_pais,layout_moeda,layout_fuso_horario;
	/**
	 * mMonth is kept 1-based (1 to 12); onCreateDialog subtracts 1 for the picker and onDateSet
	 * adds it back. For example, picking July gives monthOfYear 6, stored as 7, and shown as
	 * "3/7/1990".
	 */
	int mYear,mMonth,mDay;
	/**
	 * The date fields are seeded with today, so this flag is the only sign that the user actually
	 * picked a birth date; activaConta requires it.
	 */
	boolean hasBirthdate = false;
	/**
	 * Read from the "goto" extra; getInt gives 0 when the key is absent. A value of 1 makes
	 * onLoginSuccess open NEWADSTEP6C instead of MYADS.
	 */
	private int on_close = 0;
	/**
	 * Blocks a second picker activity from starting on repeated taps; onResume clears it when the
	 * picker returns.
	 */
	private Boolean show_dialogo = false;
	private ActivateUser activateUser;
	private EditText field_pin1,field_pin2,field_pin3,field_pin4,field_email,
					field_nome,field_password,field_confirm_password;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activar_conta);
		// Stores this screen's action in Login.intent; onLoginSuccess replaces it with the MYADS
		// action.
		Login.intent = new Intent(getString(R.string.str_package) + ".ACTIVARCONTA");
		activateUser = new ActivateUser();
		// One ActivateUser per activity, reused on every activation attempt; ActivarTask fills its
		// fields just before each call.
		activateUser.setApplicationKey(getString(R.string.ws_applicationKey));
		
		String email = "";
		String nome = "";
		Intent startingIntent = getIntent();
		
		if(startingIntent != null){
			Bundle b = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
				if(b != null){
					email = email + b.getString("email");
					nome = nome + b.getString("nome");
					on_close = b.getInt("goto");
				}
		}
		
		String desc;
		if(email.length() > 0){
			desc = " (" + email + ") ";
		} else {
			desc = " ";
		}
		
		desc = getString(R.string.verifique_email) + desc + getString(R.string.verifique_email_insira)
				+ " " + getString(R.string.verifique_email_confirmar); 
		
		TextView top_desc = (TextView)findViewById(R.id.activar_conta_top_desc);
		top_desc.setText(desc);
		
		String [] sexos = getResources().getStringArray(R.array.sexo_array);
		// Rebuilt on every create, so repeated creation does not append duplicates. The order
		// follows sexo_array, and ActivarTask maps position 0 to sex id "2" and every other
		// position to "1".
		valuesSexo = new ArrayList<String>();
		for(String sexo : sexos){
			valuesSexo.add(sexo);
		}
		
		field_pin1 = (EditText)findViewById(R.id.activar_conta_pin1);
		// The cursor starts on the first PIN field so the user can type the code straight away.
		field_pin1.requestFocus();
		field_pin2 = (EditText)findViewById(R.id.activar_conta_pin2);
		field_pin3 = (EditText)findViewById(R.id.activar_conta_pin3);
		field_pin4 = (EditText)findViewById(R.id.activar_conta_pin4);
		
		// Each PIN watcher moves focus to the next field when characters are inserted (count of 1
		// or more). Deleting gives a count of 0 and leaves focus in place.
		field_pin1.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(count >= 1){
					field_pin2.requestFocus();
				}
			}         
		});
		
		field_pin2.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(count >= 1){
					field_pin3.requestFocus();
				}
			}         
		});
		
		field_pin3.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(count >= 1){
					field_pin4.requestFocus();
				}
			}         
		});
		
		field_pin4.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(count >= 1){
					// The last PIN field has no next field, so it hides the soft keyboard instead.
					InputMethodManager in = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow(field_pin4.getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}         
		});
		
		layout_email = (LinearLayout) findViewById(R.id.activar_conta_row_email);
		((TextView)layout_email.findViewById(R.id.row_activar_conta_text)).setText(R.string.email);
		field_email = (EditText)layout_email.findViewById(R.id.row_activar_conta_option_selected);
		// IME_ACTION_NEXT moves the cursor from email to name, password and confirm password; the
		// confirm field uses DONE to close the keyboard.
		field_email.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		field_email.setText(email);
		
		layout_nome = (LinearLayout) findViewById(R.id.activar_conta_row_nome);
		((TextView)layout_nome.findViewById(R.id.row_activar_conta_text)).setText(R.string.name);
		field_nome = (EditText)layout_nome.findViewById(R.id.row_activar_conta_option_selected);
		field_nome.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		field_nome.setText(nome);
		
		layout_password = (LinearLayout) findViewById(R.id.activar_conta_row_password);
		((TextView)layout_password.findViewById(R.id.row_activar_conta_text)).setText(R.string.password);
		field_password = (EditText)layout_password.findViewById(R.id.row_activar_conta_option_selected);
		// Masks the typed characters; the confirm field below does the same.
		field_password.setTransformationMethod(new PasswordTransformationMethod());
		field_password.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		
		layout_confirm_password = (LinearLayout) findViewById(R.id.activar_conta_row_confirm_password);
		((TextView)layout_confirm_password.findViewById(R.id.row_activar_conta_text)).setText(R.string.confirm_password);
		field_confirm_password = (EditText)layout_confirm_password.findViewById(R.id.row_activar_conta_option_selected);
		field_confirm_password.setTransformationMethod(new PasswordTransformationMethod());
		field_confirm_password.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		layout_sexo = (LinearLayout) findViewById(R.id.activar_conta_row_sexo);
		((TextView)layout_sexo.findViewById(R.id.row_filtro_text)).setText(R.string.sexo);
		((TextView)layout_sexo.findViewById(R.id.row_filtro_option_selected)).setText("...");
		layout_sexo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
               	if(!show_dialogo){
               		// InformacaoConta reads its list and title from these static fields, so they
               		// must be set before the activity starts. The request code tells
               		// onActivityResult which row the answer is for.
               		InformacaoConta.values = valuesSexo;
               		InformacaoConta.titulo = getString(R.string.sexo);
	                Intent itemintent = new Intent(getString(R.string.str_package) + ".INFORMACAOCONTA");
	                startActivityForResult(itemintent,SEXO);
	                show_dialogo = true;
            	}
            }
		});
		
		layout_data_nascimento = (LinearLayout) findViewById(R.id.activar_conta_row_data_nascimento);
		((TextView)layout_data_nascimento.findViewById(R.id.row_filtro_text)).setText(R.string.data_nascimento);
		((TextView)layout_data_nascimento.findViewById(R.id.row_filtro_option_selected)).setText("...");
		layout_data_nascimento.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// With the legacy showDialog API, the dialog is built by onCreateDialog on first
            	// use and reused on later taps, so it reopens with whatever date it last held.
            	showDialog(DATE_DIALOG_ID);
            }
		});
		
		layout_pais = (LinearLayout) findViewById(R.id.activar_conta_row_pais);
		((TextView)layout_pais.findViewById(R.id.row_filtro_text)).setText(R.string.pais);
		TextView valuePais = ((TextView)layout_pais.findViewById(R.id.row_filtro_option_selected));
		
		// A country or currency chosen in an earlier instance is restored from the static
		// position.
		if(posPais > -1){
			valuePais.setText(valuesPaises.get(posPais));
		}
		
		layout_pais.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
               	if(!show_dialogo){
	                InformacaoConta.values = valuesPaises;
	                InformacaoConta.titulo = getString(R.string.pais);
	                Intent itemintent = new Intent(getString(R.string.str_package) + ".INFORMACAOCONTA");
	                startActivityForResult(itemintent,PAIS);
	                show_dialogo = true;
            	}
            }
		});
		
		layout_moeda = (LinearLayout) findViewById(R.id.activar_conta_row_moeda);
		((TextView)layout_moeda.findViewById(R.id.row_filtro_text)).setText(R.string.currency);
		TextView valueMoeda = ((TextView)layout_moeda.findViewById(R.id.row_filtro_option_selected));
		
		if(posMoeda > -1){
			valueMoeda.setText(valuesCurrencies.get(posMoeda));
		}
		
		layout_moeda.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	if(!show_dialogo){
	                InformacaoConta.values = valuesCurrencies;
	                InformacaoConta.titulo = getString(R.string.currency);
	                Intent itemintent = new Intent(getString(R.string.str_package) + ".INFORMACAOCONTA");
	                startActivityForResult(itemintent,MOEDA);
	                show_dialogo = true;
            	}
            }
		});
		
		layout_fuso_horario = (LinearLayout) findViewById(R.id.activar_conta_row_fuso_horario);
		((TextView)layout_fuso_horario.findViewById(R.id.row_filtro_text)).setText(R.string.fuso_horario);
		TextView valueFusoHorario = ((TextView)layout_fuso_horario.findViewById(R.id.row_filtro_option_selected));
		
		// Because posTimezone starts at 0, this always shows an entry unless the position was set
		// to -1.
		if(posTimezone > -1){
			valueFusoHorario.setText(valuesTimezones.get(posTimezone));
		}
		
		layout_fuso_horario.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
               	if(!show_dialogo){
	                InformacaoConta.values = valuesTimezones;
	                InformacaoConta.titulo = getString(R.string.fuso_horario);
	                Intent itemintent = new Intent(getString(R.string.str_package) + ".INFORMACAOCONTA");
	                startActivityForResult(itemintent,TIMEZONE);
	                show_dialogo = true;
            	}
            }
		});
		
		// Today's date seeds the picker; the month is stored 1-based to match onDateSet.
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH) + 1;
		mDay = c.get(Calendar.DAY_OF_MONTH);
		
		((Button)findViewById(R.id.activar_conta_bt_activar)).setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				activaConta();
			}
		});
		
		((Button)findViewById(R.id.activar_conta_bt_resend_pin)).setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				resendPin();
			}
		});
	
		// alertDialog is inherited and shared by every error and result message on this screen;
		// only its message changes per use.
		alertDialog.setTitle(R.string.activar_conta);
		
		// Inicia receptor de broadcast para fechar activity
		IntentFilter intentFilter = new IntentFilter();
		
		// Brodcast para fechar a activity
		intentFilter.addAction("com.wow.AdClip.GOLOGIN");
		
		// Any GOLOGIN broadcast, including the one goLogin sends, makes this screen return to
		// login through goBack.
		bReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				goBack();
			}
		};
		
		registerReceiver(bReceiver, intentFilter);
		configBotaoLevelMenu();
	}
	
	@Override
	protected void onResume() {
		// Cleared before returning from InformacaoConta so that the selection rows respond to taps
		// again.
		show_dialogo = false;
		super.onResume();
		setLevelMenuSelected(A_LOGIN);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    DatePickerDialog dialog = null;
	    DatePickerDialog.OnDateSetListener mDateSetListener = 
	    	new DatePickerDialog.OnDateSetListener() {
	    		public void onDateSet(DatePicker view, int year, int monthOfYear,
	    				int dayOfMonth) {
	    			// Stores the picked date with a 1-based month, marks the birth date as set,
	    			// and shows it as day/month/year without zero padding.
	    			mYear = year;
	    			mMonth = monthOfYear + 1;
	    			mDay = dayOfMonth;
	    			hasBirthdate = true;
	    			((TextView)layout_data_nascimento.findViewById(R.id.row_filtro_option_selected)).setText(mDay + "/" + mMonth + "/" + mYear);
	    		}
	    	};
	    
	        switch (id) {
	        case DATE_DIALOG_ID:
	        	try {
					// If building the dialog from the stored date throws, it falls back to today's
					// date from a fresh GregorianCalendar, whose month is already 0-based, so
					// nothing is subtracted there.
					dialog = new DatePickerDialog(this,
										mDateSetListener,
										mYear, mMonth - 1, mDay);
				} catch (Exception e) {
		            final GregorianCalendar calendar = new GregorianCalendar();
		            dialog = new DatePickerDialog(this,
					mDateSetListener,
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
				}
	        	// DatePickerDialog is its own button listener, so OK delivers the date to
	        	// mDateSetListener and Cancel closes the dialog without changing it.
	        	dialog.setButton(Dialog.BUTTON_POSITIVE, "OK", dialog);
	        	dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel), dialog);	
	        	break;
	        default:
	            break;
	        }
	        // Returns null for any id other than DATE_DIALOG_ID.
	        return dialog;
	    }
	
	// Sobreescrita do botão de voltar
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		boolean success;
		
		// Only the first Back press is handled (repeat count 0), and returning true consumes it.
		// Other keys go to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			goBack();
			success = true;
		} else {
			success = super.onKeyDown(keyCode, event);
		}
		return success;
	};
	
	private void goBack(){
		// Desregista o broadcast
		try {
			// Wrapped in try because unregisterReceiver throws if the receiver is already
			// unregistered, for example after onLoginSuccess.
			unregisterReceiver(bReceiver);
		} catch (Exception e) {
		}
		
		Intent itemintent = new Intent(getString(R.string.str_package) + ".LOGIN");
		// REORDER_TO_FRONT brings an existing login activity forward instead of stacking a new
		// one, then this screen finishes.
		itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(itemintent);
		finish();
	}
	
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if(resultCode == RESULT_OK){
			// Stays -1 only when no intent comes back; if the intent has extras but no "position"
			// key, getInt returns 0.
			int position = -1;
			if(data != null){
				Bundle b =  data.getExtras();
				if(b != null){
					position = b.getInt("position");
				}
			}
			switch(requestCode){
				case SEXO:
					posSexo = position;
					((TextView)layout_sexo.findViewById(R.id.row_filtro_option_selected)).setText(valuesSexo.get(posSexo));
					break;
				case PAIS:
					// Only a real change of country triggers a defaults lookup. Picking the same
					// country again makes no network call.
					if(posPais != position){
						posPais = position;
						((TextView)layout_pais.findViewById(R.id.row_filtro_option_selected)).setText(valuesPaises.get(posPais));
						updateDefaultValues();
					}
					break;
				case MOEDA:
					posMoeda = position;
					((TextView)layout_moeda.findViewById(R.id.row_filtro_option_selected)).setText(valuesCurrencies.get(posMoeda));
					break;
				case TIMEZONE:
					posTimezone = position;
					((TextView)layout_fuso_horario.findViewById(R.id.row_filtro_option_selected)).setText(valuesTimezones.get(posTimezone));
					break;
			}
		}
	}
	
	private void updateDefaultValues(){
		// The cancel listener is attached after execute. Because onPreExecute runs synchronously
		// inside execute, the dialog is already showing, and cancelling it stops the task and
		// dismisses it.
		final DefaultValuesTask defaultValuesTask = new DefaultValuesTask();
		defaultValuesTask.execute();
		defaultValuesTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				defaultValuesTask.cancel(true);
				defaultValuesTask.progressDialog.dismiss();
			}
		});
	}
	
	// ***********************************************
	// **  ACTIVATES THE USER  **
	// ***********************************************
	private class ActivarTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Built with the activity as context and shown in onPreExecute; it is cancelable, so Back
		 * cancels the task through the listener set in activaConta.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(ActivarConta.this);
		private Boolean noConnection = false;
		private Boolean showAlerta = false;
		
		@Override
		protected Object doInBackground(Object... params) {
			if(Utils.checkConnection(ActivarConta.this)){
				// Birth date is sent as day/month/year with no padding, e.g. 5/3/1990.
				activateUser.setBirthDate(mDay + "/" + mMonth + "/" + mYear);
				activateUser.setEmail(field_email.getText().toString());
				activateUser.setName(field_nome.getText().toString());
				activateUser.setPassword(field_password.getText().toString());
				
				// The PIN is the four fields joined in order, e.g. "1", "2", "3", "4" gives
				// "1234".
				activateUser.setPin(field_pin1.getText().toString() + field_pin2.getText().toString()
						+ field_pin3.getText().toString() + field_pin4.getText().toString());
				// *** Define Country
				activateUser.setIdCountry(Login.paises.get(posPais).getId());
				
				// *** Define Currency
				activateUser.setIdCurrency(Login.currencies.get(posMoeda).get("IdCurrency"));
				
				// *** Define Sex
				activateUser.setIdSex(posSexo==0 ? "2" : "1");
				
				// *** Define Timezone
				activateUser.setIdTimezone(Login.timezones.get(posTimezone).get("IdTimeZone"));
				
				// Runs on the worker thread; the success flag, error code and alert flag are read
				// from activateUser after it returns.
				activateUser.execute();
				showAlerta = activateUser.getShowAlerta();
			} else {
				noConnection = true;
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			this.progressDialog.setMessage(getString(R.string.loading_wait));
			this.progressDialog.show();
			this.progressDialog.setCancelable(true);
			noConnection = false;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			this.progressDialog.dismiss();
			if (noConnection) {
				connectionDialog.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
			} else if (showAlerta) {
				alertDialog.setMessage(getString(R.string.erro_webservices));
				alertDialog.show();
			} else if (activateUser.getSuccess()) {
				efectuaLogin();
			} else {
				String error_msg = getString(R.string.erro_webservices);
				// Error 41 builds a message with the remaining retry count between two fixed
				// strings.
				if(activateUser.getErrorCode() == 41){
					error_msg = getString(R.string.error_code_41) + " " + activateUser.getNumRetriesLeft() + " "  + getString(R.string.error_code_41_a);
				} else {
					try{
						// Looks up a string resource named error_code_ plus the code through
						// reflection on R.string, e.g. code 12 gives R.string.error_code_12.
						// getInt on a static field ignores its argument. If no such field exists,
						// the exception is swallowed and the generic web service message stays.
						int id = R.string.class.getField("error_code_" + activateUser.getErrorCode()).getInt(new Integer(0));
						error_msg = getString(id);
					} catch (Exception e){}
				}
				alertDialog.setMessage(error_msg);
				alertDialog.show();
			}
		}
	}
	
	private void activaConta(){
		// Checks run in a fixed order: every field filled and every choice made, then email
		// format, then both passwords at least 8 characters, then both passwords equal. The first
		// failure shows a toast and nothing is sent.
		if(field_pin1.getText().length() > 0 && field_pin2.getText().length() > 0
								&& field_pin3.getText().length() > 0 &&  field_pin4.getText().length() > 0
								&& posSexo > -1 && hasBirthdate && posPais > -1 && posMoeda > -1 && posTimezone > -1
								&& field_email.getText().length() > 0 && field_nome.getText().length() > 0
								&& field_password.getText().length() > 0 && field_confirm_password.getText().length() > 0){
				if(Utils.checkEmail(field_email.getText().toString())){
					if(field_password.getText().length() >= 8 && field_confirm_password.getText().length() >= 8){
						if(field_password.getText().toString().equals(field_confirm_password.getText().toString())){
							final ActivarTask activarTask = new ActivarTask();
							activarTask.execute();
							activarTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									activarTask.cancel(true);
									activarTask.progressDialog.dismiss();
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
	
	private void efectuaLogin(){
		// Logs in with the email and password that were just activated; onLoginSuccess below is
		// this screen's override of the login hook.
		final LoginTask loginTask = new MainActivity.LoginTask();
		loginTask.email = field_email.getText().toString();
		loginTask.password = field_password.getText().toString();
		loginTask.execute();
		loginTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				loginTask.cancel(true);
				loginTask.progressDialog.dismiss();
			}
		});
	}
	
	@Override
	public void onLoginSuccess(){
		Intent itemintent = new Intent(getString(R.string.str_package) + ".MYADS");
		if(on_close == 1){
			itemintent = new Intent(getString(R.string.str_package) + ".NEWADSTEP6C");
			itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}
		startActivity(itemintent);
		// Desregista o broadcast
		try {
			unregisterReceiver(bReceiver);
		} catch (Exception e) {
		}
		Login.intent = new Intent(getString(R.string.str_package) + ".MYADS");
		finish();
	}
	
	// ***********************************************
	// **  LOAD DEFAULTS  **
	// ***********************************************
	private class DefaultValuesTask extends AsyncTask<Object, Object, Object> {
		private ProgressDialog progressDialog = new ProgressDialog(ActivarConta.this);
		private Boolean noConnection = false;
		private Boolean showAlerta = false;
		/**
		 * Default positions stay -1 when the country's defaults match no entry, and onPostExecute
		 * then leaves the current choice untouched.
		 */
		private int posDefaultMoeda = -1;
		private int posDefaultTimeZone = -1;
		
		@Override
		protected Object doInBackground(Object... params) {
			if(Utils.checkConnection(ActivarConta.this)){
				GetCountryDefaults getCountryDefaults = new GetCountryDefaults(ActivarConta.this);
				getCountryDefaults.setIdPais(Login.paises.get(posPais).getId());
				getCountryDefaults.execute();
				showAlerta = getCountryDefaults.getShowAlerta();
				if(showAlerta){
					return null;
				}
				
				// The labeled block lets break leave the loop at the first currency whose
				// IdCurrency equals the country default. indexOf then returns the position of the
				// first equal map in the list.
				loop : {
					for(HashMap<String, String> lg : Login.currencies){
						if(lg.get("IdCurrency").equals(getCountryDefaults.getCountryDefaults().get("IdCurrency"))){
							posDefaultMoeda = Login.currencies.indexOf(lg);
							break loop;
						}
					}
				}
				
				loop : {
					for(HashMap<String, String> tz : Login.timezones){
						// The defaults map is read with the key IdTimezone, while timezone entries
						// use IdTimeZone.
						if(tz.get("IdTimeZone").equals(getCountryDefaults.getCountryDefaults().get("IdTimezone"))){
							posDefaultTimeZone = Login.timezones.indexOf(tz);
							break loop;
						}
					}
				}
				
			} else {
				noConnection = true;
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			this.progressDialog.setMessage(getString(R.string.loading_wait));
			this.progressDialog.show();
			this.progressDialog.setCancelable(true);
			noConnection = false;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			this.progressDialog.dismiss();
			if (noConnection) {
				connectionDialog.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
			} else if (showAlerta) {
				alertDialog.setMessage(getString(R.string.erro_webservices));
				alertDialog.show();
			} else {
				// Only a default that was found replaces the current choice and its row text.
				if(posDefaultMoeda > -1){
					posMoeda = posDefaultMoeda;
					((TextView)layout_moeda.findViewById(R.id.row_filtro_option_selected)).setText(valuesCurrencies.get(posMoeda));
				}
				
				if(posDefaultTimeZone > -1){
					posTimezone = posDefaultTimeZone;
					((TextView)layout_fuso_horario.findViewById(R.id.row_filtro_option_selected)).setText(valuesTimezones.get(posTimezone));
				}
			}
		}
	}
	
	// ***********************************************
	// **  Resend Pin the user  **
	// ***********************************************
	private class RegisterUserTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Created only on the connected path of doInBackground. onPostExecute reaches it only
		 * after the no-connection and alert branches.
		 */
		private RegisterUser registerUser;
		private ProgressDialog progressDialog = new ProgressDialog(ActivarConta.this);
		private Boolean noConnection = false;
		private Boolean showAlerta = false;
		
		@Override
		protected Object doInBackground(Object... params) {
			if(Utils.checkConnection(ActivarConta.this)){
				registerUser = new RegisterUser(ActivarConta.this);
				registerUser.setApplicationKey(getString(R.string.ws_applicationKey));
				registerUser.setTypeOfActivation(getString(R.string.ws_type_of_activation));
				registerUser.setEmail(field_email.getText().toString());
				// When the name field is empty, the email is sent as the name.
				if(field_nome.getText().toString().length() > 0){
					registerUser.setName(field_nome.getText().toString());
				} else {
					registerUser.setName(field_email.getText().toString());
				}
				registerUser.execute();
				showAlerta = registerUser.getShowAlerta();
			} else {
				noConnection = true;
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			this.progressDialog.setMessage(getString(R.string.loading_wait));
			this.progressDialog.show();
			this.progressDialog.setCancelable(true);
			noConnection = false;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			this.progressDialog.dismiss();
			if (noConnection) {
				connectionDialog.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
			} else if (showAlerta) {
				alertDialog.setMessage(getString(R.string.erro_webservices));
				alertDialog.show();
			} else if (registerUser.getSuccess() || registerUser.getErrorCode() == 91) {
				String msg = getString(R.string.um) + " " + getString(R.string.novo) + " " + getString(R.string.ws_type_of_activation) + " "
						+ getString(R.string.activate_conta_resend_pin) + " " + field_email.getText().toString();
				alertDialog.setMessage(msg);
				alertDialog.show();
				alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {

		    	    public void onClick(DialogInterface dialog, int which) {
		    	    	
		    	    }
		    	});
			} else {
				String error_msg = getString(R.string.erro_webservices);
				try{
					// Same reflection lookup of an error_code_ string as in ActivarTask, with no
					// special case for error 41.
					int id = R.string.class.getField("error_code_" + registerUser.getErrorCode()).getInt(new Integer(0));
					error_msg = getString(id);
				} catch (Exception e){}
				alertDialog.setMessage(error_msg);
				alertDialog.show();
			}
		}
	}
	
	private void resendPin(){
		// Resending only needs a valid email; the other fields are not checked.
		if(Utils.checkEmail(field_email.getText().toString())){
			final RegisterUserTask registerUserTask = new RegisterUserTask();
			registerUserTask.execute();
			registerUserTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					registerUserTask.cancel(true);
					registerUserTask.progressDialog.dismiss();
				}
			});
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.email_invalido), Toast.LENGTH_SHORT).show();
			field_email.requestFocus();
		}
	}
	
	@Override
	public void goLogin(){
		// *** Activa o broadcast para go login ***
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.wow.AdClip.GOLOGIN");
		sendBroadcast(broadcastIntent);
	}

}
