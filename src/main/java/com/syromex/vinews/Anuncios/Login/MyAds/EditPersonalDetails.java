/*
 * An Android screen for editing the signed-in user's personal details. It is prefilled from the
 * static personal_details map, where the literal string "null" marks a missing value. Free-text
 * rows are edited in place. The gender row opens a list picker at once, while the country,
 * language, currency and time zone rows first load their option lists on background tasks and then
 * open the same picker through InformacaoConta's static fields, getting back a chosen index in
 * onActivityResult. Those indexes, the birth date fields and the contacts toggle feed
 * SaveDadosTask, which sends a JSON object through SavePersonalDetails and, on success, writes the
 * new values back into personal_details. Leaving always goes through goBack, which unregisters the
 * broadcast receiver and reopens the personal details screen.
 */
package com.syromex.vinews.Anuncios.Login.MyAds;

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
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Login.InformacaoConta;
import com.syromex.vinews.Anuncios.Login.Login;
import com.syromex.vinews.Anuncios.Objects.Localizacao;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Webservices.GetChildRegions;
import com.syromex.vinews.Anuncios.Webservices.GetCurrencies;
import com.syromex.vinews.Anuncios.Webservices.GetLanguages;
import com.syromex.vinews.Anuncios.Webservices.GetTimezones;
import com.syromex.vinews.Anuncios.Webservices.SavePersonalDetails;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EditPersonalDetails extends MainActivity {

	
	//Layouts
	private LinearLayout layout_name;
	private LinearLayout layout_address;
	private LinearLayout layout_zip_code;
	private LinearLayout layout_city;
	private LinearLayout layout_mobile_phone;
	private LinearLayout layout_phone;
	private LinearLayout layout_fax;
	private LinearLayout layout_country;
	private LinearLayout layout_gender;
	private LinearLayout layout_birth_date;
	private LinearLayout layout_language;
	private LinearLayout layout_currency;
	private LinearLayout layout_time_zone;
	private LinearLayout layout_show_contacts;
	
	
	//Inputs
	private EditText field_nome;
	private EditText field_address;
	private EditText field_zip_code;
	private EditText field_city;
	private EditText field_mobile_phone;
	private EditText field_phone;
	private EditText field_fax;
		
	/**
	 * Shared across screens and read in onCreate with get(...).equals(...), so every key used here
	 * must be present. A missing value is stored as the string "null", not as Java null.
	 * SaveDadosTask rewrites entries only after the server reports success.
	 */
	public static Map<String, String> personal_details = new HashMap<String, String>();
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell which
	 * picker returned. Each list below pairs raw data, display labels, and a selected index where
	 * -1 means "nothing picked, keep the stored id".
	 */
	private final int SEXO = 1;
	private ArrayList<String> valuesSexo = new ArrayList<String>();
	/**
	 * In onCreate, IdGender "1" maps to index 1 and any other non-"null" id maps to index 0. On
	 * save, index 1 goes back as "1" and index 0 as "2", so an id of "2" round-trips unchanged.
	 */
	private int posSexo = -1;
	
	private final int PAIS = 3;
	/**
	 * Filled once by GetCoutriesTask and then kept for the activity's lifetime, so later taps on
	 * the country row skip the web service.
	 */
	private ArrayList<Localizacao> paises = new ArrayList<Localizacao>();
	private ArrayList<String> valuesPaises = new ArrayList<String>();
	private int posPais = -1;
	
	private final int LINGUA = 4;
	private ArrayList<HashMap<String, String>> languages = new ArrayList<HashMap<String,String>>();
	private ArrayList<String> valuesLanguages = new ArrayList<String>();
	private int posLingua = -1;
	
	private final int MOEDA = 5;
	private ArrayList<HashMap<String, String>> currencies = new ArrayList<HashMap<String,String>>();
	private ArrayList<String> valuesCurrencies = new ArrayList<String>();
	private int posMoeda  = -1;
	
	private final int TIMEZONE = 6;
	private ArrayList<HashMap<String, String>> timezones = new ArrayList<HashMap<String,String>>();
	private ArrayList<String> valuesTimezones = new ArrayList<String>();
	private int posTimezone = -1;
	
	/**
	 * True when a stored birth date was parsed or the user picked one. Only then are
	 * mDay/mMonth/mYear sent; otherwise the stored Birthdate string is passed through untouched.
	 */
	private boolean hasBirthdate = false;
		
	private Boolean showContacts = false;
	
	/**
	 * Guards the picker rows so a second tap cannot start another load or picker while one is
	 * open. It is set on tap and cleared in onResume, on a progress cancel, or on a web service
	 * error.
	 */
	private Boolean show_dialogo = false;
	
	
	/**
	 * One instance serves every save; the application key is set once here and each save only
	 * replaces the user information before calling execute.
	 */
	private SavePersonalDetails savePersonalDetails;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    { 	
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.my_ads_edit_personal_details);

        // Stores an intent for this screen's action in Login's static field.
        Login.intent = new Intent(getString(R.string.str_package)+".EDITPERSONALDETAILS");
        
        savePersonalDetails = new SavePersonalDetails();
        savePersonalDetails.setApplicationKey(getString(R.string.ws_applicationKey));
        
        //Botão guardar
        findViewById(R.id.edit_personal_details_bt_save).setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				saveDados();
			}
		});
        
        String text;
        
        //Layout Nome
        layout_name = (LinearLayout)findViewById(R.id.edit_personal_details_row_name);
		((TextView)layout_name.findViewById(R.id.row_activar_conta_text)).setText(R.string.name);
	    field_nome = (EditText) layout_name.findViewById(R.id.row_activar_conta_option_selected);
	    field_nome.setImeOptions(EditorInfo.IME_ACTION_NEXT);
	    text = "";
	    // Every text row follows this pattern: a stored "null" becomes an empty field, and any
	    // other value is shown as is.
	    if(!personal_details.get("Name").equals("null")) {
	    	text = personal_details.get("Name");
    	}
      	field_nome.setText(text);
        
      	//Layout Morada
      	layout_address = (LinearLayout)findViewById(R.id.edit_personal_details_row_address);
      	((TextView)layout_address.findViewById(R.id.row_activar_conta_text)).setText(R.string.endereco);
	    field_address = (EditText) layout_address.findViewById(R.id.row_activar_conta_option_selected);
	    field_address.setImeOptions(EditorInfo.IME_ACTION_NEXT);
	    text = "";
	    if(!personal_details.get("Address").equals("null")) {
	    	text = personal_details.get("Address");
    	}
      	field_address.setText(text);
      	
      	//Layout Cod. Postal 
      	layout_zip_code = (LinearLayout)findViewById(R.id.edit_personal_details_row_zip_code);
      	((TextView)layout_zip_code.findViewById(R.id.row_activar_conta_text)).setText(R.string.zipcode);
	    field_zip_code = (EditText) layout_zip_code.findViewById(R.id.row_activar_conta_option_selected);
	    field_zip_code.setImeOptions(EditorInfo.IME_ACTION_NEXT);
	    text = "";
	    if(!personal_details.get("ZipCode").equals("null")) {
	    	text = personal_details.get("ZipCode");
    	}
	    field_zip_code.setText(text);

      	//Layout Cidade
	    layout_city = (LinearLayout)findViewById(R.id.edit_personal_details_row_city);
	    ((TextView)layout_city.findViewById(R.id.row_activar_conta_text)).setText(R.string.city);
	    field_city = (EditText) layout_city.findViewById(R.id.row_activar_conta_option_selected);
	    field_city.setImeOptions(EditorInfo.IME_ACTION_NEXT);
	    text = "";
	    if(!personal_details.get("City").equals("null")) {
	    	text = personal_details.get("City");
    	}
	    field_city.setText(text);
	    
      	//Layout Telemovel
	    layout_mobile_phone = (LinearLayout)findViewById(R.id.edit_personal_details_row_mobile_phone);
	    ((TextView)layout_mobile_phone.findViewById(R.id.row_activar_conta_text)).setText(R.string.telemovel);
	    field_mobile_phone = (EditText) layout_mobile_phone.findViewById(R.id.row_activar_conta_option_selected);
	    field_mobile_phone.setImeOptions(EditorInfo.IME_ACTION_NEXT);
	    text = "";
	    if(!personal_details.get("Mobile").equals("null")) {
	    	text = personal_details.get("Mobile");
    	}
	    field_mobile_phone.setText(text);
	    
      	//Layout Telefone
	    layout_phone = (LinearLayout)findViewById(R.id.edit_personal_details_row_phone);
	    ((TextView)layout_phone.findViewById(R.id.row_activar_conta_text)).setText(R.string.telefone);
	    field_phone = (EditText) layout_phone.findViewById(R.id.row_activar_conta_option_selected);
	    field_phone.setImeOptions(EditorInfo.IME_ACTION_NEXT);
	    text = "";
	    if(!personal_details.get("Phone").equals("null")) {
	    	text = personal_details.get("Phone");
    	}
	    field_phone.setText(text);
	    
      	//Layout Fax
	    layout_fax = (LinearLayout)findViewById(R.id.edit_personal_details_row_fax);
	    ((TextView)layout_fax.findViewById(R.id.row_activar_conta_text)).setText(R.string.fax);
	    field_fax = (EditText) layout_fax.findViewById(R.id.row_activar_conta_option_selected);
	    field_fax.setImeOptions(EditorInfo.IME_ACTION_DONE);
	    text = "";
	    if(!personal_details.get("Fax").equals("null")) {
	    	text = personal_details.get("Fax");
    	}
	    field_fax.setText(text);
	    
      	//Layout Pais
	    layout_country = (LinearLayout)findViewById(R.id.edit_personal_details_row_country);
	    ((TextView)layout_country.findViewById(R.id.row_filtro_text)).setText(R.string.pais);
	    ((TextView)layout_country.findViewById(R.id.row_filtro_option_selected)).setText(personal_details.get("Country").equals("null") ? "..." : personal_details.get("Country"));
	    // Opening is gated by show_dialogo; getCountries loads the list in the background before
	    // the picker starts.
	    layout_country.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if(!show_dialogo) {
					getCountries();
					show_dialogo = true;
				}
					
			}
		});
	    
	    //Layout Sexo
	    String[] sexos = getResources().getStringArray(R.array.sexo_array);
        // Copies the gender labels into valuesSexo, whose indexes are the positions the picker
        // returns and posSexo stores.
        for(String sex : sexos) {
        	valuesSexo.add(sex);
        }
        // Preselects the stored gender so an untouched row saves the same id; see posSexo for the
        // mapping.
        if(!personal_details.get("IdGender").equals("null")) {
        	posSexo = (personal_details.get("IdGender").equals("1") ? 1 : 0);
        }
	    layout_gender = (LinearLayout)findViewById(R.id.edit_personal_details_row_gender);
	    ((TextView)layout_gender.findViewById(R.id.row_filtro_text)).setText(R.string.sexo);
	    text = "";
	    if(!personal_details.get("Gender").equals("null")) {
	    	text = personal_details.get("Gender");
    	}
	    ((TextView)layout_gender.findViewById(R.id.row_filtro_option_selected)).setText(personal_details.get("Gender").equals("null") ? "..." : text);
	    layout_gender.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if(!show_dialogo) {
					// The picker reads its list and title from these static fields, so they must
					// be set before the activity starts.
					InformacaoConta.values = valuesSexo;
					InformacaoConta.titulo = getString(R.string.sexo);
					
					Intent itemintent = new Intent(getString(R.string.str_package)+".INFORMACAOCONTA");
					startActivityForResult(itemintent,SEXO);
					
					show_dialogo = true;
				}				
			}
		});
	    
	    //Layout Data Nascimento
	    layout_birth_date = (LinearLayout)findViewById(R.id.edit_personal_details_row_birth_date);
	    ((TextView)layout_birth_date.findViewById(R.id.row_filtro_text)).setText(R.string.data_nascimento);
	    text = "";
	    if(!personal_details.get("Birthdate").equals("null")) {
	    	text = personal_details.get("Birthdate");
    	}
	    ((TextView)layout_birth_date.findViewById(R.id.row_filtro_option_selected)).setText(personal_details.get("Birthdate").equals("null") ? "..." : text);
	    layout_birth_date.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
					// An activity-managed dialog is built by onCreateDialog on the first call only
					// and reused afterwards, keeping whatever date it last showed.
					showDialog(DATE_DIALOG_ID);
			}
		});
	    
	    // parse the birth date (d/m/y), or use the current date when there is none
	    if(text.length() > 0 && !text.equals("null")) {
	    	// Expects day/month/year: "25/12/1990" gives mDay 25, mMonth 12, mYear 1990, with the
	    	// month stored 1-based.
	    	String[] data = text.split("/");
	    	mYear = Integer.parseInt(data[2]);
	    	mMonth = Integer.parseInt(data[1]);
	    	mDay = Integer.parseInt(data[0]);
	    	hasBirthdate = true;
	    } else {
	    	Calendar c = Calendar.getInstance();
	    	mYear = c.get(Calendar.YEAR);
	        // Calendar.MONTH is 0-based, so 1 is added to match the 1-based month parsed above;
	        // onCreateDialog subtracts it again.
	        mMonth = c.get(Calendar.MONTH) + 1;
	        mDay = c.get(Calendar.DAY_OF_MONTH);
	        hasBirthdate = false;
	    }
	    
	    //Layout Preferencias - Idioma
	    layout_language = (LinearLayout)findViewById(R.id.edit_personal_details_row_language);
	    ((TextView)layout_language.findViewById(R.id.row_filtro_text)).setText(R.string.language);
	    text = "";
	    if(!personal_details.get("Language").equals("null")) {
	    	text = personal_details.get("Language");
    	}
	    ((TextView)layout_language.findViewById(R.id.row_filtro_option_selected)).setText(personal_details.get("Language").equals("null") ? "..." : text);
	    layout_language.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if(!show_dialogo) {
					getLanguages();
					show_dialogo = true;
				}					
			}
		});
	    
	    //Layout Preferencias - Moeda
	    layout_currency = (LinearLayout)findViewById(R.id.edit_personal_details_row_currency);
	    ((TextView)layout_currency.findViewById(R.id.row_filtro_text)).setText(R.string.currency);
	    text = "";
	    if(!personal_details.get("Currency").equals("null")) {
	    	text = personal_details.get("Currency");
    	}
	    ((TextView)layout_currency.findViewById(R.id.row_filtro_option_selected)).setText(personal_details.get("Currency").equals("null") ? "..." : text);	    
	    layout_currency.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if(!show_dialogo) {
					getCurrencies();
					show_dialogo = true;
				}				
			}
		});
	    
	    //Layout Preferencias - Timezone
	    layout_time_zone = (LinearLayout)findViewById(R.id.edit_personal_details_row_time_zone);
	    ((TextView)layout_time_zone.findViewById(R.id.row_filtro_text)).setText(R.string.fuso_horario);
	    text = "";
	    if(!personal_details.get("TimeZone").equals("null")) {
	    	text = personal_details.get("TimeZone");
    	}
	    ((TextView)layout_time_zone.findViewById(R.id.row_filtro_option_selected)).setText(personal_details.get("TimeZone").equals("null") ? "..." : text);
	    layout_time_zone.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if(!show_dialogo) {
					getTimeZones();
					show_dialogo = true;
				}					
			}
		});
	    
	    //Layout show contacts
	    showContacts = personal_details.get("ShowContacts").equals("null") ? false : Boolean.valueOf(personal_details.get("ShowContacts"));
        
        layout_show_contacts = (LinearLayout)findViewById(R.id.edit_personal_details_row_show_contacts);
        ((TextView)layout_show_contacts.findViewById(R.id.row_filtro_text)).setText(R.string.show_contacts);
        TextView text_selected = (TextView)layout_show_contacts.findViewById(R.id.row_filtro_option_selected);
        		
        text_selected.setText(showContacts ? getString(R.string.yes) : getString(R.string.no));
        
        layout_show_contacts.setOnClickListener(new OnClickListener() {
    		
    		public void onClick(View v) {
    		
    			// Only the local flag and label change here; the new value reaches the server on
    			// save and personal_details only after a successful save.
    			showContacts = !showContacts;
    			
    			String show_text = showContacts ? getString(R.string.yes) : getString(R.string.no);            			
    			((TextView)layout_show_contacts.findViewById(R.id.row_filtro_option_selected)).setText(show_text);
    		}
    	});
        
        // Sets the title on the alert dialog that this screen reuses for errors and for the save
        // confirmation.
        alertDialog.setTitle(R.string.informacoes_pessoais);
        
        
        //Receiver
  		IntentFilter intentFilter = new IntentFilter();
  		// goLogin broadcasts this same action, and onReceive answers with goBack; the receiver is
  		// registered here and released in goBack.
  		intentFilter.addAction("com.wow.AdClip.GOMYADS");
  		bReceiver = new BroadcastReceiver() {

  			@Override
  			public void onReceive(Context context, Intent intent) {
  				goBack();
  			}
  		};

  		registerReceiver(bReceiver, intentFilter);
  		
  		 configBotaoLevelMenu();
    }
    
    protected void onResume() {
    	// A picker that has just returned makes this activity resume, so clearing the guard here
    	// lets the user open another row.
    	show_dialogo = false;
    	super.onResume();
		
		setLevelMenuSelected(A_LOGIN);
    }
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back Button
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			goBack();

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private void goBack() {
		// unregisterReceiver throws if the receiver is already gone, which happens when goBack
		// runs a second time; that exception is ignored so navigation still proceeds.
		try {
			unregisterReceiver(bReceiver);
		}catch(Exception exception){}

		Intent itemintent = new Intent(getString(R.string.str_package)+".PERSONALDETAILS");
		// REORDER_TO_FRONT brings an existing personal details activity forward instead of
		// stacking a new one, and finish then removes this editor.
		itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(itemintent);
		finish();
	}
    
    static final int DATE_DIALOG_ID = 0;

    /**
     * The birth date being edited, with mMonth kept 1-based (1–12) everywhere in this class.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DATE_DIALOG_ID:
                // DatePickerDialog takes a 0-based month, so mMonth 12 is passed as 11.
                DatePickerDialog d = new DatePickerDialog(this, mDateSetListener, mYear, mMonth-1, mDay);
                // DatePickerDialog is itself a click listener, so the positive button makes it
                // report the date to mDateSetListener.
                d.setButton(DialogInterface.BUTTON_POSITIVE, "OK", d);
                d.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), d);
                return d;
        }
        return null;
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener =        
       new DatePickerDialog.OnDateSetListener() {
                // The picker hands back a 0-based month, converted here to 1-based: (1990, 0, 5)
                // is shown as "5/1/1990" with no zero padding, the same format SaveDadosTask
                // sends.
                public void onDateSet(DatePicker view, int year, 
                                      int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear + 1;
                    mDay = dayOfMonth;
                    ((TextView)layout_birth_date.findViewById(R.id.row_filtro_option_selected)).setText(new StringBuilder()
                    																				               .append(mDay).append("/")
                    																				               .append(mMonth).append("/")
                    																				               .append(mYear).toString());
                    hasBirthdate = true;
                }
        };

    
    /**
     * Results that are not RESULT_OK are ignored, so the pos fields keep their earlier values.
     * Without extras, position stays -1, the list lookup then throws, and the empty catch leaves
     * the label as it was while the index is reset to -1.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (resultCode == RESULT_OK) {
				int position = -1;
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						position = extras.getInt("position"); 
					}
				}

				switch (requestCode) {
				case SEXO:
					posSexo = position;
					((TextView)layout_gender.findViewById(R.id.row_filtro_option_selected)).setText(valuesSexo.get(posSexo));
					break;
				case PAIS:
					posPais = position;
					((TextView)layout_country.findViewById(R.id.row_filtro_option_selected)).setText(valuesPaises.get(posPais));
					break;
				case LINGUA:
					posLingua = position;
					((TextView)layout_language.findViewById(R.id.row_filtro_option_selected)).setText(valuesLanguages.get(posLingua));
					break;
				case MOEDA:
					posMoeda = position;
					((TextView)layout_currency.findViewById(R.id.row_filtro_option_selected)).setText(valuesCurrencies.get(posMoeda));
					break;
				case TIMEZONE:
					posTimezone = position;
					((TextView)layout_time_zone.findViewById(R.id.row_filtro_option_selected)).setText(valuesTimezones.get(posTimezone));
					break;
				}
			}
		} catch (Exception ex) {
		}

	}
    
    /**
     * Runs in three steps: onPreExecute shows a progress dialog on the UI thread, doInBackground
     * loads countries and finds the stored one, and onPostExecute either reports an error or opens
     * the picker. The background step writes the activity fields paises, valuesPaises and posPais
     * directly.
     */
    private class GetCoutriesTask extends AsyncTask<Object, Object, Object> {
    	private ProgressDialog progressDialog = new ProgressDialog(EditPersonalDetails.this);
		private Boolean noConnection = false;
		private Boolean showAlerta = false;

		protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(EditPersonalDetails.this)) {

				// The request is made only while the cache is empty; after one successful load,
				// later runs just look up the stored country again.
				if (paises.size() == 0) {
					GetChildRegions getChildRegions = new GetChildRegions(
							EditPersonalDetails.this);
					getChildRegions.setIdLoc("0");
					getChildRegions.execute();
					
					valuesPaises = new ArrayList<String>();
					paises = new ArrayList<Localizacao>();
					
					// These results replace the empty lists created just above.
					paises = getChildRegions.getLocs();
					valuesPaises = getChildRegions.getNomes();
					
					// A web service alert skips the lookup below; onPostExecute then shows the
					// error.
					if(getChildRegions.getShowAlerta()) {
						showAlerta = true;
						return null;
					}
				}
				
				// Preselects the stored IdCountry so saving without picking a country sends the
				// same id; when nothing matches, posPais keeps its previous value.
				for(int i = 0; i < paises.size(); i++) {
					if(personal_details.get("IdCountry").equals(paises.get(i).getId())) {
						posPais = i;
						break;
					}
				}
			} else {
				noConnection = true;
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			// The cancel listener is attached in getCountries after execute returns; both run on
			// the UI thread, so the dialog cannot be cancelled before the listener exists.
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
				// Unlike the other loaders, an empty country list is also treated as a web service
				// error.
				if(showAlerta || paises.size() == 0) {
					alertDialog.setMessage(getString(R.string.erro_webservices));
					alertDialog.show();
					show_dialogo = false;
				} else {
					InformacaoConta.values = valuesPaises;
					InformacaoConta.titulo = getString(R.string.pais);
					
					Intent itemintent = new Intent(getString(R.string.str_package)+".INFORMACAOCONTA");
					startActivityForResult(itemintent,PAIS);
				}
			}

		}
	}
    
    private void getCountries() {
    	GetCoutriesTask getCoutriesTask = new GetCoutriesTask();
    	getCoutriesTask.execute();
    	
    	//Listener do ProgressDialog
    	getCoutriesTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		public void onCancel(DialogInterface dialog) {
    			// cancel(true) interrupts the background work and keeps onPostExecute from
    			// running, so no picker opens; clearing the guard lets the row be tapped again.
    			getCoutriesTask.cancel(true);
    			getCoutriesTask.progressDialog.dismiss();
    			show_dialogo = false;
    		}
    	});
    }
    
    /**
     * Same flow as GetCoutriesTask, but the labels are rebuilt from the cached currencies on every
     * run, and the current currency is found in the same pass.
     */
    private class GetCurrenciesTask extends AsyncTask<Object, Object, Object> {
    	private ProgressDialog progressDialog = new ProgressDialog(EditPersonalDetails.this);
		private Boolean noConnection = false;
		private Boolean showAlerta = false;

		protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(EditPersonalDetails.this)) {

				if (currencies.size() == 0) {
					GetCurrencies getCurrencies  = new GetCurrencies(EditPersonalDetails.this);
					currencies = getCurrencies.execute();
					
					if(getCurrencies.getShowAlerta()){
						showAlerta = true;
						return null;
					}
				}
				
				valuesCurrencies = new ArrayList<String>();
				for(HashMap<String, String> lg : currencies) {
					valuesCurrencies.add(lg.get("Name"));
					
					// When several entries share the stored IdCurrency, the last one wins, since
					// posMoeda takes the index of the label just added: a match at the third entry
					// gives size 3 minus 1, which is 2.
					if(personal_details.get("IdCurrency").equals(lg.get("IdCurrency"))) 
						posMoeda = valuesCurrencies.size() - 1;
				}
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
				
				if(showAlerta) {
					alertDialog.setMessage(getString(R.string.erro_webservices));
					alertDialog.show();
					show_dialogo = false;
				} else {
					InformacaoConta.values = valuesCurrencies;
					InformacaoConta.titulo = getString(R.string.currency);
					
					Intent itemintent = new Intent(getString(R.string.str_package)+".INFORMACAOCONTA");
					startActivityForResult(itemintent,MOEDA);
				}
			}

		}
	}
    
    private void getCurrencies() {
    	GetCurrenciesTask getCurrenciesTask = new GetCurrenciesTask();
    	getCurrenciesTask.execute();
    	
    	//Listener do ProgressDialog
    	getCurrenciesTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		public void onCancel(DialogInterface dialog) {
    			getCurrenciesTask.cancel(true);
    			getCurrenciesTask.progressDialog.dismiss();
    			show_dialogo = false;
    		}
    	});
    }
    
    /**
     * Same flow, except labels and posTimezone are built only when the list is fetched; later runs
     * reuse the existing valuesTimezones and index without searching again.
     */
    private class GetTimeZonesTask extends AsyncTask<Object, Object, Object> {
    	private ProgressDialog progressDialog = new ProgressDialog(EditPersonalDetails.this);
		private Boolean noConnection = false;
		private Boolean showAlerta = false;

		protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(EditPersonalDetails.this)) {

				if (timezones.size() == 0) {
					GetTimezones getTimezones  = new GetTimezones(EditPersonalDetails.this);
				
					timezones = getTimezones.execute();
					
					if(getTimezones.getShowAlerta()){
						showAlerta = true;
					} else {
						valuesTimezones = new ArrayList<String>();
						for(HashMap<String, String> lg : timezones) {
							valuesTimezones.add(lg.get("DisplayName"));
							
							// Matches on the IdTimeZone key, while the label shown comes from
							// DisplayName.
							if(personal_details.get("IdTimeZone").equals(lg.get("IdTimeZone"))) 
								posTimezone = valuesTimezones.size() - 1;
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
				
				if(showAlerta) {
					alertDialog.setMessage(getString(R.string.erro_webservices));
					alertDialog.show();
					show_dialogo = false;
				} else {
					InformacaoConta.values = valuesTimezones;
					InformacaoConta.titulo = getString(R.string.fuso_horario);
					
					Intent itemintent = new Intent(getString(R.string.str_package)+".INFORMACAOCONTA");
					startActivityForResult(itemintent,TIMEZONE);
				}
			}

		}
	}
    
    private void getTimeZones() {
    	GetTimeZonesTask getTimeZonesTask = new GetTimeZonesTask();
    	getTimeZonesTask.execute();
    	
    	//Listener do ProgressDialog
    	getTimeZonesTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		public void onCancel(DialogInterface dialog) {
    			getTimeZonesTask.cancel(true);
    			getTimeZonesTask.progressDialog.dismiss();
    			show_dialogo = false;
    		}
    	});
    }
    
    /**
     * Same flow as GetCurrenciesTask, keyed on "ID" for the stored IdLanguage, with labels taken
     * from "Description".
     */
    private class GetLanguagesTask extends AsyncTask<Object, Object, Object> {
    	private ProgressDialog progressDialog = new ProgressDialog(EditPersonalDetails.this);
		private Boolean noConnection = false;
		private Boolean showAlerta = false;

		protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(EditPersonalDetails.this)) {

				if (languages.size() == 0) {
					GetLanguages getLanguages  = new GetLanguages(EditPersonalDetails.this);
					languages = getLanguages.execute();
					
					if(getLanguages.getShowAlerta()){
						showAlerta = true;
						return null;
					}
				}
				
				valuesLanguages = new ArrayList<String>();
				for(HashMap<String, String> lg : languages) {
					valuesLanguages.add(lg.get("Description"));
					
					if(personal_details.get("IdLanguage").equals(lg.get("ID"))) 
						posLingua = valuesLanguages.size()-1;
				}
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
				
				if(showAlerta) {
					alertDialog.setMessage(getString(R.string.erro_webservices));
					alertDialog.show();
					show_dialogo = false;
				} else {
					InformacaoConta.values = valuesLanguages;
					InformacaoConta.titulo = getString(R.string.language);
					
					Intent itemintent = new Intent(getString(R.string.str_package)+".INFORMACAOCONTA");
					startActivityForResult(itemintent,LINGUA);
				}
			}

		}
	}
    
    private void getLanguages() {
    	GetLanguagesTask getLanguagesTask = new GetLanguagesTask();
    	getLanguagesTask.execute();
    	
    	//Listener do ProgressDialog
    	getLanguagesTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		public void onCancel(DialogInterface dialog) {
    			getLanguagesTask.cancel(true);
    			getLanguagesTask.progressDialog.dismiss();
    			show_dialogo = false;
    		}
    	});
    }
    
    /**
     * Builds the update from the text fields and selected indexes, sends it synchronously inside
     * doInBackground, and reports the outcome in onPostExecute. The JSON keys match the
     * personal_details keys written back on success.
     */
    private class SaveDadosTask extends AsyncTask<Object, Object, Object> {
    	private ProgressDialog progressDialog = new ProgressDialog(EditPersonalDetails.this);
		private Boolean noConnection = false;
		private Boolean showAlerta = false;

		protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(EditPersonalDetails.this)) {
				
				try {
					//-- Params ---------------
					JSONObject userInformation = new JSONObject();
					
			    	userInformation.put("Name", field_nome.getText().toString());
			    	userInformation.put("Address", field_address.getText().toString());
			    	userInformation.put("ZipCode", field_zip_code.getText().toString());
			    	userInformation.put("City", field_city.getText().toString());
			    	
			    	// A picked country sends its id from the loaded list; otherwise the stored id
			    	// is resent unchanged. Language, currency and time zone follow the same rule
			    	// below.
			    	if(posPais > -1)
			    		userInformation.put("IdCountry", paises.get(posPais).getId());
			    	else
			    		userInformation.put("IdCountry", personal_details.get("IdCountry"));
			    	
			    	userInformation.put("Mobile", field_mobile_phone.getText().toString());
			    	userInformation.put("Phone", field_phone.getText().toString());
			    	userInformation.put("Fax", field_fax.getText().toString());
			    	
			    	// No selection sends an empty string. Index 1 sends "1" and index 0 sends "2",
			    	// the reverse of the mapping used in onCreate.
			    	String gender = "";
			    	
			    	if(posSexo > -1) {
			    		if(posSexo == 1)
			    			gender = "1";
			    		else
			    			gender = "2";
			    	}
			    		
			    	userInformation.put("IdGender", gender);  	
			    	
			    	// Sent as day/month/year without padding, for example "5/1/1990".
			    	if(hasBirthdate) {
			    		userInformation.put("Birthdate", new StringBuilder().append(mDay).append("/")
					               										      .append(mMonth).append("/")
					               										      .append(mYear).toString());
			    	} else {
			    		userInformation.put("Birthdate", personal_details.get("Birthdate"));
			    	}
			    	
			    	if(posLingua > -1)
			    		userInformation.put("IdLanguage", languages.get(posLingua).get("ID"));
			    	else
			    		userInformation.put("IdLanguage", personal_details.get("IdLanguage"));
			    		
			    	if(posMoeda > -1)
			    		userInformation.put("IdCurrency", currencies.get(posMoeda).get("IdCurrency"));
			    	else
			    		userInformation.put("IdCurrency", personal_details.get("IdCurrency"));
			    	
			    	if(posTimezone > -1)
			    		userInformation.put("IdTimeZone", timezones.get(posTimezone).get("IdTimeZone"));
			    	else
			    		userInformation.put("IdTimeZone", personal_details.get("IdTimeZone"));
			    	
			    	// Added as a JSON boolean, not as the "true"/"false" string kept in
			    	// personal_details.
			    	userInformation.put("ShowContacts", showContacts);
			    
			    	
			    	// The outcome is read right after execute returns, so this task depends on
			    	// that call finishing its request before it returns. Any exception while
			    	// building or sending is swallowed, leaving showAlerta false.
			    	savePersonalDetails.setUserInformation(userInformation.toString());
			    	savePersonalDetails.execute();
			    	
			    	showAlerta = savePersonalDetails.getShowAlerta();
			} catch (Exception ex) {}
					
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
				if(showAlerta) {
					alertDialog.setMessage(getString(R.string.erro_webservices));
					alertDialog.show();
					
				} else {						
					// Only after the server confirms success is the shared map updated, so a
					// failed save leaves personal_details as it was.
					if(savePersonalDetails.getSuccess()==true){
						personal_details.put("Name", field_nome.getText().toString());
						
						String user_name = personal_details.get("Name");
						// The first word becomes the display name only when it has 3 to 9
						// characters: "Maria Silva" gives "Maria", while "Al Smith" keeps the full
						// name because "Al" is too short.
						String[] aux_name = user_name.split(" ");
						
						if(aux_name.length > 0 && aux_name[0].length() > 2 && aux_name[0].length() < 10)
							user_name = aux_name[0];
						
						Login.user_name = user_name;
						
						personal_details.put("Address", field_address.getText().toString());
						personal_details.put("ZipCode", field_zip_code.getText().toString());
						personal_details.put("City", field_city.getText().toString());
						
						// Name labels are stored next to ids so that onCreate can show them next
						// time without loading the lists.
						if(posPais > -1) {
							personal_details.put("IdCountry", paises.get(posPais).getId());
							personal_details.put("Country", paises.get(posPais).getNome());
						}
						
						personal_details.put("Mobile", field_mobile_phone.getText().toString());
						personal_details.put("Phone", field_phone.getText().toString());
						personal_details.put("Fax", field_fax.getText().toString());
						
						
				    	if(posSexo > -1) {
				    		String s = (posSexo == 1 ? "1" : "2");
				    		personal_details.put("IdGender", s);
				    		personal_details.put("Gender", valuesSexo.get(posSexo));
				    	}
				    	
				    	if(hasBirthdate) {
				    		personal_details.put("Birthdate", new StringBuilder().append(mDay).append("/")
            															          .append(mMonth).append("/")
            															          .append(mYear).toString());
				    	}
				    	
				    	if(posLingua > -1) {
				    		personal_details.put("IdLanguage", languages.get(posLingua).get("ID"));
				    		personal_details.put("Language", languages.get(posLingua).get("Description"));
				    	}
				    	
				    	if(posMoeda > -1){
				    		personal_details.put("IdCurrency", currencies.get(posMoeda).get("IdCurrency"));
				    		personal_details.put("Currency", currencies.get(posMoeda).get("Name"));
				    	}
				    	
				    	if(posTimezone > -1) {
				    		personal_details.put("IdTimeZone", timezones.get(posTimezone).get("IdTimeZone"));
				    		personal_details.put("TimeZone", timezones.get(posTimezone).get("DisplayName"));
				    	}
				    	
				    	// Stored as "true" or "false" so that Boolean.valueOf in onCreate reads it
				    	// back.
				    	personal_details.put("ShowContacts", String.valueOf(showContacts));
						
						alertDialog.setMessage(getString(R.string.personal_info_saved));
						alertDialog.show();
						
						// Pressing Ok leaves the screen through goBack, and making the dialog
						// non-cancelable means that button is the only way to dismiss it.
						alertDialog.setButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										goBack();
									}
						});
						
						alertDialog.setCancelable(false);
						
						
					}else{
						String error_msg = getString(R.string.erro_webservices);
						
						try {
							// Looks up a string resource named from the error code, for example
							// code 12 selects error_code_12; getInt ignores its argument for a
							// static field. When no such resource exists, the exception leaves the
							// generic web service message in place.
							int id = R.string.class.getField("error_code_"+savePersonalDetails.getErrorCode()).getInt(new Integer(0));
							error_msg = getString(id);
						} catch (Exception ex) {}
						
						alertDialog.setMessage(error_msg);
						alertDialog.show();
					}
				}
			}
		}
	}
    
    private void saveDados() {
    	SaveDadosTask saveDadosTask = new SaveDadosTask();
    	saveDadosTask.execute();
    	
    	//Listener do ProgressDialog
    	saveDadosTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		// Cancelling stops the save and its result dialogs; show_dialogo is not involved,
    		// because saving never sets it.
    		public void onCancel(DialogInterface dialog) {
    			saveDadosTask.cancel(true);
    			saveDadosTask.progressDialog.dismiss();
    		}
    	});
    }

	@Override
	public void goLogin() {
		// Sends the broadcast that the receiver registered in onCreate answers with goBack, so
		// this screen closes instead of running the inherited behaviour.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.wow.AdClip.GOMYADS");
		sendBroadcast(broadcastIntent);
	}
}
