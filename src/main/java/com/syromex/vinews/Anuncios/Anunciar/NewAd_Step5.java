/*
 * Runs the last step of the new-ad wizard. It shows the chosen photos and category, builds one
 * input row per category field from the static fields list, and collects owner confirmation, terms
 * agreement, email and ad type, then checks them all and submits the ad. Each index in views
 * matches the same index in fields, and addFields appends a synthetic ad-type field last, so the
 * advertiser row always sits at views.size()-1. Picking a value starts a background task that
 * loads the field's values and then opens a list screen; the choice comes back through
 * onActivityResult, which updates the label and enables or disables the fields that depend on it.
 * On submit, a logged-in user's ad is posted straight away; otherwise the email is registered
 * first, and then NewAdTask uploads the ad with its main photo and sends the other photos one at a
 * time.
 */
package com.syromex.vinews.Anuncios.Anunciar;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syromex.vinews.Anuncios.Login.ActivarConta;
import com.syromex.vinews.Anuncios.Login.Login;
import com.syromex.vinews.Anuncios.Login.MyAds.PersonalDetails;
import com.syromex.vinews.Anuncios.Objects.DecimalDigitsInputFilter;
import com.syromex.vinews.Anuncios.Objects.Field;
import com.syromex.vinews.Anuncios.Objects.IconLoader;
import com.syromex.vinews.Anuncios.Objects.Localizacao;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Objects.Value;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Sobre.Sobre;
import com.syromex.vinews.Anuncios.Webservices.GetCategoryFields;
import com.syromex.vinews.Anuncios.Webservices.GetChildRegions;
import com.syromex.vinews.Anuncios.Webservices.GetCountryDefaults;
import com.syromex.vinews.Anuncios.Webservices.GetCurrencies;
import com.syromex.vinews.Anuncios.Webservices.GetFieldValues;
import com.syromex.vinews.Anuncios.Webservices.GetTerms;
import com.syromex.vinews.Anuncios.Webservices.GetTimezones;
import com.syromex.vinews.Anuncios.Webservices.InsertAd;
import com.syromex.vinews.Anuncios.Webservices.ManageAdImage;
import com.syromex.vinews.Anuncios.Webservices.RegisterUser;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewAd_Step5 extends MainActivity {
	private EditText field_email;
	private BroadcastReceiver adInsertedReceiver;
	private final float max_width = 1024f, max_height = 768f;
	/**
	 * Step number shown in the subtitle; onCreate lowers it by one when Homepage.isVertical is
	 * set.
	 */
	private int step = 4;
	private TextView subtitle, field_owner, field_concorda;
	private WebView webview;
	private Bitmap bmp;
	private IconLoader iconLoader;
	private String urlIconePais = "";
	/**
	 * Static, so other screens can reach a field by index: the pos extra and the request code sent
	 * to the list screens are indexes into this list, and the row at the same index in views shows
	 * it.
	 */
	public static ArrayList<Field> fields = new ArrayList<Field>();
	/**
	 * Bitmaps shown in the four thumbnails; only the first four are ever displayed.
	 */
	public static ArrayList<Bitmap> imgs;
	/**
	 * File paths of the photos; NewAdTask shrinks and encodes these for upload rather than using
	 * imgs.
	 */
	public static ArrayList<String> paths;
	/**
	 * Index in paths of the photo sent with the ad itself; the other photos are uploaded after it.
	 */
	public static int mainPhoto = 0;
	private LinearLayout layout_email, layout_advertiser;
	/**
	 * Location chain: index 0 is the country and each later index is the next RegionList level, in
	 * the order those fields appear.
	 */
	private ArrayList<Localizacao> locsArray = new ArrayList<Localizacao>();
	/**
	 * views holds one row per field, index-aligned with fields; linhas holds the separator lines
	 * that HasValuesTask hides together with an empty row.
	 */
	private ArrayList<View> views = new ArrayList<View>(), linhas = new ArrayList<View>();
	private GetFieldValues getFieldValues;
	private GetCategoryFields getCategoryFields;
	
	private String idPais = "";
	private ArrayList<Value> valuesPaises = new ArrayList<Value>();
	private ArrayList<Value> valuesAnuncio = new ArrayList<Value>();
	private TextView field_advertiser;
	private Button bt_inserir;

	/**
	 * Set by the first insert attempt; from then on the listeners colour invalid labels red as the
	 * user edits.
	 */
	private Boolean pressionou_inserir = false;
	/**
	 * show_dialogo blocks a second picker while one is opening; onResume and every cancel listener
	 * clear it again.
	 */
	private Boolean concorda = false, isOwner = false, show_dialogo = false;
	private GetTerms getTerms;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_ad_step5);
		
		Intent startingIntent = getIntent();
        if (startingIntent != null) {
        	Bundle b = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
        	if (b != null) {
        		// Country icon URL handed over by the previous step in the EXTRA_INTENT bundle;
        		// addFields shows an icon only when this is non-empty.
        		urlIconePais += b.getString("urlIconePais");
        	}
        }
		
		iconLoader = new IconLoader(getApplicationContext());
		// Only the width and height of this bitmap are used, to size every icon the IconLoader
		// loads.
		bmp = Utils.getImage(this, "icone_website");
		
		idPais = Homepage.localizacao.getIdPais();
		
		locsArray = NewAd_Step1.locsArray;

		// Makes NewAd_Step1.intent point back at this step; ActivarContaTask resets it to step 1
		// once the ad has gone through.
		NewAd_Step1.intent = new Intent(getString(R.string.str_package)+".NEWADSTEP5");
		getFieldValues = new GetFieldValues(this);
		
		subtitle = (TextView) findViewById(R.id.new_ad_step5_text_step);
		
		// For example, step 4 becomes step 3 in vertical mode, where the group is also left out of
		// the category label below.
		step = Homepage.isVertical ? step-1 : step;
		String str = getString(R.string.step) + " " + step + " - " + getString(R.string.step5);
		subtitle.setText(str);
		
		layout_email = ((LinearLayout) findViewById(R.id.new_ad_step5_row_email));
		((TextView) layout_email.findViewById(R.id.row_activar_conta_text)).setText(R.string.email);
		field_email = (EditText) layout_email.findViewById(R.id.row_activar_conta_option_selected);
		field_email.setImeOptions(EditorInfo.IME_ACTION_DONE);
		field_email.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Marks the email label red only after an insert attempt, and only while the email
				// is empty or fails Utils.checkEmail.
				if (pressionou_inserir && (field_email.getText().length() == 0 || !Utils.checkEmail(field_email.getText().toString()))) {
					((TextView) layout_email.findViewById(R.id.row_activar_conta_text)).setTextColor(Color.RED);
				} else {
					((TextView) layout_email.findViewById(R.id.row_activar_conta_text)).setTextColor(Color.BLACK);
				}
			}
		});

		webview = (WebView) findViewById(R.id.new_ad_step5_field_terms);
		
		// Opens the photo editor with request code 0; onActivityResult handles a returned state 0
		// by storing the new main photo and redrawing the thumbnails.
		findViewById(R.id.new_ad_step5_layout_photos).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent itemintent = new Intent(getString(R.string.str_package)+".EDITFOTOS");
				Bundle b = new Bundle();
				b.putInt("from", 52);
				itemintent.putExtra(Intent.EXTRA_INTENT, b);
				itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivityForResult(itemintent, 0);
			}
		});
		
		// Builds the label "Group > Category", or just the category name in vertical mode.
		String categ = "";
		if (!Homepage.isVertical) {
			categ += NewAd_Step2.grupo.get("Nome") + " > ";
		}
		categ += NewAd_Step2.categoria.get("Nome");
		((TextView) findViewById(R.id.new_ad_step5_text_category)).setText(categ);
		// Returns to step 2, reordering that activity to the front rather than creating a new one.
		findViewById(R.id.new_ad_step5_layout_category).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent itemintent = new Intent(getString(R.string.str_package)+".NEWADSTEP2");
				itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(itemintent);
			}
		});

		field_owner = (TextView) findViewById(R.id.new_ad_step5_field_owner);
		findViewById(R.id.new_ad_step5_layout_owner).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Owner confirmation is a toggle; switchBotaoInserir recolours the button each
				// time it changes.
				isOwner = !isOwner;
				String str = isOwner ? getString(R.string.yes) : getString(R.string.no);
				field_owner.setText(str);

				switchBotaoInserir();

				if (pressionou_inserir && !isOwner) {
					((TextView) findViewById(R.id.new_ad_step5_label_owner)).setTextColor(Color.RED);
				} else {
					((TextView) findViewById(R.id.new_ad_step5_label_owner)).setTextColor(Color.BLACK);
				}
			}
		});
		
		// alternates between private and professional ad types
		String[] tipos_anuncio = getResources().getStringArray(R.array.tipo_anuncio_array);
		// For example, with two ad types the first gets the value "false" and the second "true";
		// NewAdTask later sends the selected value as IsTrade.
		Boolean isProfissional = false;
		for (String tipo: tipos_anuncio) {
			valuesAnuncio.add(new Value(String.valueOf(isProfissional), "-1", tipo));
			isProfissional = !isProfissional;
		}

		layout_advertiser = ((LinearLayout) findViewById(R.id.new_ad_step5_row_type_advertiser));
		((TextView) layout_advertiser.findViewById(R.id.row_filtro_text)).setText(R.string.ad_type);
		
		field_advertiser = ((TextView) layout_advertiser.findViewById(R.id.row_filtro_option_selected));
		field_advertiser.setText("...");
		
		// Uses views.size()-1 as both pos and request code; once addFields has run, that index is
		// the synthetic ad-type field, so the result updates this row.
		layout_advertiser.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if (!show_dialogo) {
					Intent intent = new Intent(getString(R.string.str_package)+".DETALHESLISTA");
					Bundle b = new Bundle();
					b.putInt("from", 52);
					b.putInt("pos", views.size()-1);
					intent.putExtra(Intent.EXTRA_INTENT, b);
					startActivityForResult(intent, views.size()-1);
					show_dialogo = true;
				}
			}
		});
		
		bt_inserir = (Button) findViewById(R.id.new_ad_step5_bt_insert);
        bt_inserir.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		insereAnuncio();
        	}
        });
        
        // A logged-in user gets no email or login rows, the email is filled in from the personal
        // details, and the terms count as already accepted.
        if (Homepage.userToken.length() > 0) {
			findViewById(R.id.new_ad_step5_layout_notlogin).setVisibility(View.GONE);
			findViewById(R.id.new_ad_step5_layout_email).setVisibility(View.GONE);
			field_email.setText(PersonalDetails.personal_details.get("Email"));
        	concorda = true;
		} else {
			// Only users who are not logged in get the terms row, which loads and shows the terms,
			// and the agreement toggle.
			getTerms = new GetTerms(this);
			field_concorda = (TextView) findViewById(R.id.new_ad_step5_field_concorda);
			findViewById(R.id.new_ad_step5_layout_termos).setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					goTerms();
				}
			});
			findViewById(R.id.new_ad_step5_layout_concorda).setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					concorda = !concorda;
					String str = concorda ? getString(R.string.yes) : getString(R.string.no);
					field_concorda.setText(str);
					switchBotaoInserir();

					if (pressionou_inserir && !concorda) {
						((TextView) findViewById(R.id.new_ad_step5_label_concorda)).setTextColor(Color.RED);
					} else {
						((TextView) findViewById(R.id.new_ad_step5_label_concorda)).setTextColor(Color.BLACK);
					}
				}
			});
		}
		
		alertDialog.setTitle(R.string.insert_new_ad);
		// Builds the thumbnails and field rows before the receivers are registered.
		showPhotos();
		addFields();
		
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.wow.AdClip.GOANUNCIAR");
	    // Closes this screen when a new ad is started, which goNewAd broadcasts. Both receivers
	    // unregister both receivers, and errors are ignored because either one may already be
	    // gone.
	    bReceiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					unregisterReceiver(adInsertedReceiver);
				} catch (Exception e) {}
				try {
					unregisterReceiver(bReceiver);
				} catch (Exception e) {}
				finish();
			}
	    };
	    registerReceiver(bReceiver, intentFilter);

	    intentFilter = new IntentFilter();
        intentFilter.addAction("com.wow.AdClip.ADINSERTED");
	    // Closes this screen once an ad has been inserted, which NewAdTask and ActivarContaTask
	    // broadcast.
	    adInsertedReceiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					unregisterReceiver(adInsertedReceiver);
				} catch (Exception e) {}
				try {
					unregisterReceiver(bReceiver);
				} catch (Exception e) {}
				finish();
			}
	    };
	    registerReceiver(adInsertedReceiver, intentFilter);
	    
		configBotaoLevelMenu();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs again each time the screen returns, for example after a picker closes: it registers
		// this step again, allows a new picker, and undoes removeFocus.
		NewAd_Step1.intent = new Intent(getString(R.string.str_package) + ".NEWADSTEP5");
		show_dialogo = false;
		restoreFocus();
		
		setLevelMenuSelected(A_ANUNCIAR);
	}

	/**
	 * Called by editField before a picker opens; it turns off focus on every String or Number
	 * input and on the email field, and restoreFocus undoes it.
	 */
	private void removeFocus() {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getType().equals("String") || fields.get(i).getType().equals("Number")) {
				views.get(i).findViewById(R.id.row_activar_conta_option_selected).setFocusable(false);
			}
		}
		
		field_email.setFocusable(false);
	}

	/**
	 * Makes the same inputs focusable again, including in touch mode, relying on views being
	 * index-aligned with fields.
	 */
	private void restoreFocus() {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getType().equals("String") || fields.get(i).getType().equals("Number")) {
				views.get(i).findViewById(R.id.row_activar_conta_option_selected).setFocusableInTouchMode(true);
				views.get(i).findViewById(R.id.row_activar_conta_option_selected).setFocusable(true);
			}
		}
		
		field_email.setFocusable(true);
		field_email.setFocusableInTouchMode(true);
	}
	
	/**
	 * Puts the placeholder in all four thumbnails, then fills them in order from imgs. For
	 * example, with two images img1 and img2 get bitmaps while img3 and img4 keep the placeholder.
	 */
	private void showPhotos() {
		runOnUiThread(new Runnable() {
			public void run() {
				((ImageView) findViewById(R.id.new_ad_step5_img4)).setImageResource(R.drawable.no_foto_big);
				((ImageView) findViewById(R.id.new_ad_step5_img3)).setImageResource(R.drawable.no_foto_big);
				((ImageView) findViewById(R.id.new_ad_step5_img2)).setImageResource(R.drawable.no_foto_big);
				((ImageView) findViewById(R.id.new_ad_step5_img1)).setImageResource(R.drawable.no_foto_big);

				if (imgs.size() > 0) {
					((ImageView) findViewById(R.id.new_ad_step5_img1)).setImageBitmap(imgs.get(0));
					if (imgs.size() > 1) {
						((ImageView) findViewById(R.id.new_ad_step5_img2)).setImageBitmap(imgs.get(1));
						if (imgs.size() > 2) {
							((ImageView) findViewById(R.id.new_ad_step5_img3)).setImageBitmap(imgs.get(2));
							if (imgs.size() > 3) {
								((ImageView) findViewById(R.id.new_ad_step5_img4)).setImageBitmap(imgs.get(3));
							}
						}
					}
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b;
		
		// Only the first press of Back is handled, so a held key does not go back several times.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			goBack();
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		
		return b;
	}

	public void goBack() {
		// The first layout is invisible only while the terms are showing, so Back then returns to
		// the form instead of leaving the step.
		if (findViewById(R.id.new_ad_step5_layout_first).getVisibility() == View.INVISIBLE) {
			showFirstScreen();
		} else {
			// Before going back to step 2 the receivers are unregistered, because this activity
			// finishes here.
			try {
				unregisterReceiver(adInsertedReceiver);
			} catch (Exception e) {}
			try {
				unregisterReceiver(bReceiver);
			} catch (Exception e) {}

			Intent itemintent = new Intent(getString(R.string.str_package)+".NEWADSTEP2");
			itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(itemintent);
			finish();
		}
	}

	private void addFields() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.new_ad_step5_layout_outros);
		LinearLayout layout_location = (LinearLayout) findViewById(R.id.new_ad_step5_layout_location);
		// Can run again after a country change, so both containers and views are emptied before
		// the rows are rebuilt.
		layout.removeAllViews();
		layout_location.removeAllViews();
		views = new ArrayList<View>();
		View view;
		String values;
		
		// The country row comes first and is not added to views, so field indexes stay aligned;
		// clicking it calls editField(-1).
		view = View.inflate(this, R.layout.row_filtro, null);
		((TextView) view.findViewById(R.id.row_filtro_text)).setText(R.string.pais);
		layout_location.addView(view);
		
		ImageView icon = (ImageView) view.findViewById(R.id.row_filtro_icon);
		icon.setImageBitmap(null);
		if (urlIconePais.length() > 0) {
			view.findViewById(R.id.row_filtro_layout_icon).setVisibility(View.VISIBLE);
			icon.setTag(urlIconePais);
			iconLoader.DisplayImage(urlIconePais, this, icon, bmp.getWidth(), bmp.getHeight());
		} else {
			icon.setTag("");
			icon.setImageBitmap(null);
		}
		
		TextView values_text = ((TextView) view.findViewById(R.id.row_filtro_option_selected));
		values = "...";
		// Depth into locsArray: 0 is the country, and each RegionList row below takes the next
		// index.
		int profundidade = 0;
		try {
			if (locsArray.size() < profundidade) {
				values = "...";
			} else {
				values = locsArray.get(profundidade).getNome();
			}
		} catch (Exception e) {}
		values_text.setText(values);
		
		// Moves past the country, so the first RegionList row reads locsArray[1].
		profundidade += 1;
		view.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if (!show_dialogo) {
					editField(-1);
					show_dialogo = true;
				}
			}
		});
		// String and Number fields get an editable row; every other type gets a row that opens a
		// picker.
		for (int index = 0; index < fields.size(); index++) {
			final int position = index;
			if (fields.get(position).getType().equals("String") || fields.get(position).getType().equals("Number")) {
				view = View.inflate(this, R.layout.row_activar_conta, null);
				((TextView) view.findViewById(R.id.row_activar_conta_text)).setText(fields.get(position).getName());
				layout.addView(view);
				
				view.findViewById(R.id.row_activar_conta_layout_icon).setVisibility(View.VISIBLE);
				
				icon = (ImageView) view.findViewById(R.id.row_activar_conta_icon);
				// Fills the placeholders in the field's image URL from resource strings; an empty
				// result leaves the row without an icon.
				String icon_url = fields.get(position).getImageUrl().replace("{ImageNumber}", getString(R.string.filibrary));
				icon_url = icon_url.replace("{ApplicationKey}", getString(R.string.ws_applicationKey));
				icon.setImageBitmap(null);
				if (icon_url.length() > 0) {
					icon.setTag(icon_url);
					iconLoader.DisplayImage(icon_url, this, icon, bmp.getWidth(), bmp.getHeight());
				} else {
					icon.setTag("");
					icon.setImageBitmap(null);
				}
				
				// The view is stored before its listeners are attached, and those listeners look
				// it up through views.get(position).
				views.add(view);
				values_text = (EditText) view.findViewById(R.id.row_activar_conta_option_selected);
				// the hint text is kept as the field's content while it is empty
				values_text.setOnFocusChangeListener(new OnFocusChangeListener(){
					public void onFocusChange(View v, boolean hasFocus) {
						String text;
						if (fields.get(position).getType().equals("Number")) {
							text = getString(R.string.numeric_hint);
						} else {
							text = getString(R.string.text_hint);
						}

						// Counts the filters the field needs. For example, a field with length 10
						// and 2 decimal places gets LengthFilter(10) followed by
						// DecimalDigitsInputFilter(2).
						int qtd_filtros = 0;
						qtd_filtros += fields.get(position).getLength() > 0 ? 1 : 0;
		                qtd_filtros += fields.get(position).getDecimalPlaces() > 0 ? 1 : 0;
		                
		                // On focus, placeholder text is cleared and the filters are switched on.
		                // On losing focus with an empty box, the filters are removed before the
		                // placeholder is written back, because setText runs text through the
		                // filters.
		                if (hasFocus) {
		                	if (((EditText) views.get(position).findViewById(R.id.row_activar_conta_option_selected)).getText().toString().equals(text)) {
		                		((EditText) views.get(position).findViewById(R.id.row_activar_conta_option_selected)).setText("");
		                		((EditText) views.get(position).findViewById(R.id.row_activar_conta_option_selected)).setTextColor(Color.BLACK);
		                	}
		                	if (qtd_filtros > 0) {
		                		int contador = 0;
		                		InputFilter[] FilterArray = new InputFilter[qtd_filtros];
		                		if (fields.get(position).getLength() > 0) {
		                			FilterArray[contador] = new InputFilter.LengthFilter(fields.get(position).getLength());
		                			contador += 1;
		                		}
		                		if (fields.get(position).getDecimalPlaces() > 0) {
		                			FilterArray[contador] = new DecimalDigitsInputFilter(fields.get(position).getDecimalPlaces());
		                		}
		                		((EditText) views.get(position).findViewById(R.id.row_activar_conta_option_selected)).setFilters(FilterArray);
		                	}
		                } else if (((EditText) views.get(position).findViewById(R.id.row_activar_conta_option_selected)).getText().toString().length() == 0) {
		                	((EditText) views.get(position).findViewById(R.id.row_activar_conta_option_selected)).setTextColor(((EditText) views.get(position).findViewById(R.id.row_activar_conta_option_selected)).getHintTextColors());
		                	if (qtd_filtros > 0) {
		                		InputFilter[] FilterArray = new InputFilter[0];
		                		((EditText) views.get(position).findViewById(R.id.row_activar_conta_option_selected)).setFilters(FilterArray);
		                	}
		                	((EditText) views.get(position).findViewById(R.id.row_activar_conta_option_selected)).setText(text);
						}
					}
				});
				values_text.addTextChangedListener(new TextWatcher(){
					@Override
					public void afterTextChanged(Editable s) {}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {}
					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
						String text;
						if (fields.get(position).getType().equals("Number")) {
							text = getString(R.string.numeric_hint);
						} else {
							text = getString(R.string.text_hint);
						}
						
						// After an insert attempt, a required field that still shows its
						// placeholder gets a red label.
						if (pressionou_inserir && fields.get(position).isRequired() && ((EditText) views.get(position).findViewById(R.id.row_activar_conta_option_selected)).getText().toString().equals(text)) {
							((TextView) views.get(position).findViewById(R.id.row_activar_conta_text)).setTextColor(Color.RED);
						} else {
							((TextView) views.get(position).findViewById(R.id.row_activar_conta_text)).setTextColor(Color.BLACK);
						}
					}
				});
				
				// Number fields get a numeric keyboard, with the decimal flag when decimal places
				// are allowed. Every text field starts with its placeholder in the hint colour and
				// an empty real hint.
				if (fields.get(position).getType().equals("Number")) {
					if (fields.get(position).getDecimalPlaces() > 0) {
						values_text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					} else {
						values_text.setInputType(InputType.TYPE_CLASS_NUMBER);
					}
					values_text.setText(R.string.numeric_hint);
				} else {
					values_text.setText(R.string.text_hint);
				}
				values_text.setTextColor(values_text.getHintTextColors());
				values_text.setHint("");
				values_text.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				// For a logged-in user the email row is hidden, so the last String or Number field
				// gets Done instead of Next.
				if (Homepage.userToken.length() > 0) {
					Boolean ir_done = false;
					for (int k = position+1; k < fields.size(); k++) {
						if (fields.get(k).getType().equals("String") || fields.get(k).getType().equals("Number")) {
							ir_done = true;
							break;
						}
					}
					if (!ir_done) {
						values_text.setImeOptions(EditorInfo.IME_ACTION_DONE);
					}
				}
			} else {
				view = View.inflate(this, R.layout.row_filtro, null);
				((TextView) view.findViewById(R.id.row_filtro_text)).setText(fields.get(position).getName());

				view.findViewById(R.id.row_filtro_layout_icon).setVisibility(View.VISIBLE);
				
				icon = (ImageView) view.findViewById(R.id.row_filtro_icon);
				String icon_url = fields.get(position).getImageUrl().replace("{ImageNumber}", getString(R.string.filibrary));
				icon_url = icon_url.replace("{ApplicationKey}", getString(R.string.ws_applicationKey));
				icon.setImageBitmap(null);
				if (icon_url.length() > 0) {
					icon.setTag(icon_url);
					iconLoader.DisplayImage(icon_url, this, icon, bmp.getWidth(), bmp.getHeight());
				} else {
					icon.setTag("");
					icon.setImageBitmap(null);
				}
				
				values_text = ((TextView) view.findViewById(R.id.row_filtro_option_selected));
				if (fields.get(position).getIdField().equals("100")) {
		        	values_text.setTypeface(Homepage.face_normal);
		        }
				// RegionList rows go into the location container, each with a separator line above
				// it, and are preset from locsArray at the current depth.
				if (fields.get(position).getType().equals("RegionList")) {
					ImageView linha = new ImageView(this);
					linha.setImageResource(R.drawable.grey_line);
					linha.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					layout_location.addView(linha);
					linhas.add(linha);

					layout_location.addView(view);
					views.add(view);

					try {
						if (profundidade < locsArray.size()) {
							values = locsArray.get(profundidade).getNome();
						} else {
							values = "...";
						}
						// Presets the selection with the value at this depth, and the previous
						// level's id as its father. For example, at depth 1 the value is
						// locsArray[1] and the father is the country at locsArray[0].
						ArrayList<Value> fatherValues = new ArrayList<Value>();
						String value = locsArray.get(profundidade).getId();
						String father = locsArray.get(profundidade-1).getId();
						String label = locsArray.get(profundidade).getNome();
						Value s = new Value(value, father, label);
						fatherValues.add(s);
						fields.get(position).setSelectedValues(fatherValues);
					} catch (Exception e) {
						values = "...";
						if (profundidade-1 >= locsArray.size()) {
							disableField(position);
						}
					}
					values_text.setText(values);
					
					profundidade += 1;
				} else {
					layout.addView(view);
					views.add(view);
					
					// Shows the first selected label, or "..."; fields with fathers start disabled
					// until verificaDependentes enables them.
					if (fields.get(position).getSelectedValues().size() > 0) {
						values_text.setText(fields.get(position).getSelectedValues().get(0).getLabel());
					} else {
						values_text.setText("...");
					}

					if (fields.get(position).getFathers().size() > 0) {
						disableField(position);
					}
				}
				view.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						if (!show_dialogo) {
							editField(position);
							show_dialogo = true;
						}
					}
				});
			}
			// A separator follows a non-RegionList row only if a later non-RegionList field
			// exists, so the last row in the list gets no trailing line.
			ImageView linha = new ImageView(this);
			linha.setImageResource(R.drawable.grey_line);
			linha.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			if (!fields.get(position).getType().equals("RegionList")) {
				for (int k = position+1; k < fields.size(); k++) {
					if (!fields.get(k).getType().equals("RegionList")) {
						layout.addView(linha);
						linhas.add(linha);
						break;
					}
				}
			}
		}
		// Appends the ad-type choice as a required List field with id "-2", tied to the advertiser
		// row already in the layout. It becomes the last entry of both fields and views, which
		// onActivityResult, insereAnuncio and NewAdTask rely on.
		Field f = new Field();
		f.setIdField("-2");
		f.setName(getString(R.string.ad_type));
		f.setType("List");
		f.setRequired(true);
		f.setValues(valuesAnuncio);
		fields.add(f);
		views.add(findViewById(R.id.new_ad_step5_row_type_advertiser));
	}

	private void editField(int position) {
		// Position -1 is the country row. Any other position loads that field's values off the UI
		// thread in FieldsTask and then opens the picker.
		removeFocus();
		if (position == -1) {
			getPaises();
		} else {
			final FieldsTask fieldsTask = new FieldsTask();
			fieldsTask.position = position;
			fieldsTask.execute();

			// Cancelling the wait dialog stops the task and clears show_dialogo, so rows can be
			// clicked again.
			fieldsTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					fieldsTask.cancel(true);
					fieldsTask.progressDialog.dismiss(); 
					show_dialogo = false;
				}
			});
		}
	}

	/**
	 * Runs on a background thread from FieldsTask or HasValuesTask. Values are fetched only while
	 * the field's list is empty; enableField and disableField clear it so that a reload happens.
	 */
	private void preparaField(int position) {
		Field field = fields.get(position);
		if (field.getFathers().size() > 0) {
			if (field.getValues().size() == 0) {
				getDependentes(field);
			}
		} else {
			if (field.getValues().size() == 0) {
				// An independent field is fetched with an empty parent, for the current country.
				getFieldValues.setFieldID(field.getIdField());
				getFieldValues.setParentID("");
				getFieldValues.setParentValue("");
				getFieldValues.setLocalizacao(idPais);
				ArrayList<Value> values = getFieldValues.execute();
				field.setValues(values);
				// Marks the loaded region values that match the preset selections, so the picker
				// opens with them ticked.
				if (field.getType().equals("RegionList")) {
					for (Value sv: field.getSelectedValues()) {
						for (Value v: field.getValues()) {
							if (v.getValue().equals(sv.getValue())) {
								v.setSelected(true);
								break;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Only the first father is used. The first selected value of that field is sent as the parent
	 * value, so that father needs at least one selection, which holds when enableField starts the
	 * load.
	 */
	private void getDependentes(Field field) {
		getFieldValues.setFieldID(field.getIdField());
		getFieldValues.setParentID(field.getFathers().get(0));
		String valueFather = "";
		for (Field father: fields) {
			if (father.getIdField().equals(field.getFathers().get(0))) {
				valueFather = father.getSelectedValues().get(0).getValue();
				break;
			}
		}
		getFieldValues.setParentValue(valueFather);
		getFieldValues.setLocalizacao(idPais);
		ArrayList<Value> values = getFieldValues.execute();
		field.setValues(values);
		if (field.getType().equals("RegionList")) {
			for (Value sv: field.getSelectedValues()) {
				for (Value v: field.getValues()) {
					if (v.getValue().equals(sv.getValue())) {
						v.setSelected(true);
						break;
					}
				}
			}
		}
	}
	
	private void goField(int position) {
		Bundle b;
		Intent intent;
		// List and RegionList open a single-choice list and MultiList opens a multi-choice one,
		// both with the field index as request code; any other type opens nothing.
		if (fields.get(position).getType().equals("List") || fields.get(position).getType().equals("RegionList")) {
			intent = new Intent(getString(R.string.str_package)+".DETALHESLISTA");
			b = new Bundle();
			b.putInt("from", 52);
			b.putInt("pos", position);
			intent.putExtra(Intent.EXTRA_INTENT, b);
			startActivityForResult(intent, position);
		} else if (fields.get(position).getType().equals("MultiList")) {
			intent = new Intent(getString(R.string.str_package)+".DETALHESMULTILISTA");
			b = new Bundle();
			b.putInt("from", 52);
			b.putInt("pos", position);
			intent.putExtra(Intent.EXTRA_INTENT, b);
			startActivityForResult(intent, position);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The defaults are state 2 and position -1, and the returned extras override them. Results
		// without RESULT_OK are ignored.
		int state = 2, position = -1;
		String values;
		
		if (resultCode == RESULT_OK) {
			if (data != null) {
				Bundle b = data.getExtras();
				if (b != null) {
					state = b.getInt("state");
					position = b.getInt("position");
				}
			}
			// State 0 comes from the photo editor: position becomes the main photo index and the
			// thumbnails are redrawn as in showPhotos.
			if (state == 0) {
				mainPhoto = position;
				((ImageView) findViewById(R.id.new_ad_step5_img4)).setImageResource(R.drawable.no_foto_big);
				((ImageView) findViewById(R.id.new_ad_step5_img3)).setImageResource(R.drawable.no_foto_big);
				((ImageView) findViewById(R.id.new_ad_step5_img2)).setImageResource(R.drawable.no_foto_big);
				((ImageView) findViewById(R.id.new_ad_step5_img1)).setImageResource(R.drawable.no_foto_big);

				if (imgs.size() > 0) {
					((ImageView) findViewById(R.id.new_ad_step5_img1)).setImageBitmap(imgs.get(0));
					if (imgs.size() > 1) {
						((ImageView) findViewById(R.id.new_ad_step5_img2)).setImageBitmap(imgs.get(1));
						if (imgs.size() > 2) {
							((ImageView) findViewById(R.id.new_ad_step5_img3)).setImageBitmap(imgs.get(2));
							if (imgs.size() > 3) {
								((ImageView) findViewById(R.id.new_ad_step5_img4)).setImageBitmap(imgs.get(3));
							}
						}
					}
				}
			} else if (state == 1) {
				if (!idPais.equals(valuesPaises.get(position).getValue())) {
					redrawEcra(position);
				}
			} else if (state == 2) {
				// State 2 comes from a field list. The selected labels are joined with ", ", so
				// labels A and B show as "A, B", and an empty selection shows "...".
				values = "";

				for (int i = 0; i < fields.get(position).getSelectedValues().size(); i++) {
					values += fields.get(position).getSelectedValues().get(i).getLabel();
					values += i+1 < fields.get(position).getSelectedValues().size() ? ", " : "";
				}
				
				if (values.length() <= 0) {
					values = "...";
				}
				((TextView) views.get(position).findViewById(R.id.row_filtro_option_selected)).setText(values);
				
				// A new value can change which dependent fields are enabled, so this runs before
				// the label colours are set.
				verificaDependentes(position);

				if (pressionou_inserir) {
					if (values.equals("...")) {
						((TextView) views.get(position).findViewById(R.id.row_filtro_text)).setTextColor(Color.RED);
					} else {
						((TextView) views.get(position).findViewById(R.id.row_filtro_text)).setTextColor(Color.BLACK);
					}
				}

				// The last row is the ad-type field, whose choice affects the colour of the insert
				// button.
				if (position == views.size()-1) {
		        	switchBotaoInserir();
		        }
			}
		}
	}

	/**
	 * Goes through every field that lists this one as a father. Each is enabled if this field has
	 * a selection and disabled otherwise, then checked in turn. For example, with A→B→C, choosing
	 * A enables B, and enableField clears B's selection, so the recursive call disables C.
	 */
	private void verificaDependentes(int position) {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getFathers().contains(fields.get(position).getIdField())) {
				if (fields.get(position).getSelectedValues().size() > 0) {
					enableField(i);
				} else {
					disableField(i);
				}

				verificaDependentes(i);
			}
		}
	}
	
	/**
	 * Restores full opacity and clickability, clears any old values and selection, and starts
	 * HasValuesTask, which hides the row if the new parent value yields no options.
	 */
	private void enableField(int pos) {
		((TextView) views.get(pos).findViewById(R.id.row_filtro_option_selected)).setTextColor(Color.argb(255, 0, 0, 0));
		if (pressionou_inserir && fields.get(pos).isRequired()) {
			((TextView) views.get(pos).findViewById(R.id.row_filtro_text)).setTextColor(Color.RED);
		} else {
			((TextView) views.get(pos).findViewById(R.id.row_filtro_text)).setTextColor(Color.argb(255, 0, 0, 0));
		}

		((LinearLayout) views.get(pos).findViewById(R.id.row_filtro_layout)).setClickable(true);
		((LinearLayout) views.get(pos).findViewById(R.id.row_filtro_layout)).setFocusable(true);
		((LinearLayout) views.get(pos).findViewById(R.id.row_filtro_layout)).setEnabled(true);
		
		fields.get(pos).clearValues();
		fields.get(pos).clearSelectedValues();
		((TextView) views.get(pos).findViewById(R.id.row_filtro_option_selected)).setText("...");
		HasValuesTask hasValuesTask = new HasValuesTask();
		hasValuesTask.position = pos;
		hasValuesTask.execute();
	}
	
	/**
	 * Greys the row with alpha 125, makes it unclickable, and empties its values and selection so
	 * nothing stale is submitted.
	 */
	private void disableField(int pos) {
		((TextView) views.get(pos).findViewById(R.id.row_filtro_option_selected)).setTextColor(Color.argb(125, 0, 0, 0));
		((TextView) views.get(pos).findViewById(R.id.row_filtro_text)).setTextColor(Color.argb(125, 0, 0, 0));

		((LinearLayout) views.get(pos).findViewById(R.id.row_filtro_layout)).setClickable(false);
		((LinearLayout) views.get(pos).findViewById(R.id.row_filtro_layout)).setFocusable(false);
		((LinearLayout) views.get(pos).findViewById(R.id.row_filtro_layout)).setEnabled(false);
		
		fields.get(pos).clearValues();
		fields.get(pos).clearSelectedValues();
		((TextView) views.get(pos).findViewById(R.id.row_filtro_option_selected)).setText("...");
	}

	private void goTerms() {
		// Empties the web view before loading, so old content is not shown while TaskTerms runs.
		webview.loadData("", "text/html","utf_8");
		final TaskTerms task_terms = new TaskTerms();
		task_terms.execute();

		task_terms.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				task_terms.cancel(true);
				task_terms.progressDialog.dismiss(); 
			}
		});
	}
		
	private void showFirstScreen() {
		findViewById(R.id.new_ad_step5_layout_first).setVisibility(View.VISIBLE);
		findViewById(R.id.new_ad_step5_layout_second).setVisibility(View.INVISIBLE);
	}
	
	private void showSecondScreen() {
		findViewById(R.id.new_ad_step5_layout_first).setVisibility(View.INVISIBLE);
		findViewById(R.id.new_ad_step5_layout_second).setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the button green only when the terms are accepted, ownership is confirmed and an ad
	 * type is chosen. The button stays clickable either way, and insereAnuncio does the actual
	 * checks.
	 */
	private void switchBotaoInserir() {
		if (concorda && isOwner && !field_advertiser.getText().equals("...")) {
			bt_inserir.setTextColor(Color.WHITE);
			bt_inserir.setBackgroundResource(R.drawable.green_button);
		} else {
			bt_inserir.setTextColor(Color.BLACK);
			bt_inserir.setBackgroundResource(R.drawable.grey_button);
		}
	}
	
	private void insereAnuncio() {
		// From here on the listeners colour labels live as the user fixes them.
		pressionou_inserir = true;
		
		// Each failed check overwrites msg, so the toast names the last failure. For example, if
		// the email is empty and ownership is not confirmed, the ownership message is shown.
		String msg = "";
		if (!concorda) {
			msg = getString(R.string.tem_concordar);
			((EditText) findViewById(R.id.new_ad_step5_field_concorda_aux)).setFocusable(true);
			((EditText) findViewById(R.id.new_ad_step5_field_concorda_aux)).requestFocus();
			((TextView) findViewById(R.id.new_ad_step5_label_concorda)).setTextColor(Color.RED);
		}
		if (field_email.getText().length() == 0) {  
			msg = getString(R.string.o_campo) + " " + getString(R.string.email) + " " + getString(R.string.preenchimento_obrigatorio);
			field_email.requestFocus();
			((TextView) layout_email.findViewById(R.id.row_activar_conta_text)).setTextColor(Color.RED);
		} else if (!Utils.checkEmail(field_email.getText().toString())) {
			msg = getString(R.string.email_invalido);
			field_email.requestFocus();
			((TextView) layout_email.findViewById(R.id.row_activar_conta_text)).setTextColor(Color.RED);
		}
		if (field_advertiser.getText().equals("...")) {
			msg = getString(R.string.o_campo) + " " + getString(R.string.ad_type) + " " + getString(R.string.preenchimento_obrigatorio);
			((TextView) layout_advertiser.findViewById(R.id.row_filtro_text)).setTextColor(Color.RED);
			((EditText) layout_advertiser.findViewById(R.id.row_filtro_field_aux)).setFocusable(true);
			((EditText) layout_advertiser.findViewById(R.id.row_filtro_field_aux)).requestFocus();
		}
		if (!isOwner) {
			msg = getString(R.string.tem_ser_dono);
			((TextView) findViewById(R.id.new_ad_step5_label_owner)).setTextColor(Color.RED);
		}
		String text;
		Boolean hasfocus = false;
		Field field = new Field();
		// The synthetic ad-type field is checked here too, as a required List.
		for (int i = 0; i < fields.size(); i++) {
			field = fields.get(i);
			if (field.getType().equals("List") || field.getType().equals("MultiList") || field.getType().equals("RegionList")) {
				// Rows hidden by HasValuesTask are skipped, since they have no options to choose.
				if (field.isRequired() && views.get(i).getVisibility() == View.VISIBLE && field.getSelectedValues().size() == 0) {
					msg = getString(R.string.vermelhos_obrigatorio);
					((TextView) views.get(i).findViewById(R.id.row_filtro_text)).setTextColor(Color.RED);

					// Focus goes to the first missing item, except that every missing RegionList
					// takes focus, so the last missing region ends up focused.
					if (!hasfocus || field.getType().equals("RegionList")) {
						((EditText) views.get(i).findViewById(R.id.row_filtro_field_aux)).setFocusable(true);
						((EditText) views.get(i).findViewById(R.id.row_filtro_field_aux)).requestFocus();

						hasfocus = true;
					}
				} else {
					((TextView) views.get(i).findViewById(R.id.row_filtro_text)).setTextColor(Color.BLACK);
				}
				
			} else if (field.getType().equals("String") || field.getType().equals("Number")) {
				if (field.getType().equals("Number")) {
					text = getString(R.string.numeric_hint);
				} else {
					text = getString(R.string.text_hint);
				}

				EditText temp_field = (EditText) views.get(i).findViewById(R.id.row_activar_conta_option_selected);
				// A required text field still showing its placeholder counts as empty.
				if (field.isRequired() && temp_field.getText().toString().equals(text)) {
					if (!hasfocus) {
						temp_field.requestFocus();
						hasfocus = true;
					}
					((TextView) views.get(i).findViewById(R.id.row_activar_conta_text)).setTextColor(Color.RED);
					msg = getString(R.string.vermelhos_obrigatorio);
				} else {
					((TextView) views.get(i).findViewById(R.id.row_activar_conta_text)).setTextColor(Color.BLACK);
				}
			}
		}
		
		// An empty msg means every check passed.
		if (msg.length() == 0) {
			goEcraRespectivo();
        } else {
        	Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }
		
	}

	private void goEcraRespectivo() {
		// A logged-in user's ad is posted right away and leads to step 6C; otherwise the email is
		// registered first.
		if (Homepage.userToken.length() > 0) {
			submitAd(new Intent(getString(R.string.str_package)+".NEWADSTEP6C"), false);
		} else {
			checkUserExists();
		}
	}
	
	private void checkUserExists() {
		final RegisterUserTask registerUserTask = new RegisterUserTask();
		registerUserTask.execute();
		registerUserTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				registerUserTask.cancel(true);
				registerUserTask.progressDialog.dismiss(); 
			}
		});
	}
		
	/**
	 * itemintent is the screen opened after success. When activar is true, account activation runs
	 * instead, and itemintent is not used.
	 */
	private void submitAd(Intent itemintent, Boolean activar) {
		NewAdTask newAdTask = new NewAdTask();
		newAdTask.itemintent = itemintent;
		newAdTask.go_activar = activar;
		newAdTask.execute();
	}

	/**
	 * The cancel listener clears show_dialogo so the country row can be clicked again.
	 */
	private void getPaises() {
		final GetLocalizacaoTask getLocalizacaoTask = new GetLocalizacaoTask();
		getLocalizacaoTask.execute();
		getLocalizacaoTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				getLocalizacaoTask.cancel(true);
				getLocalizacaoTask.progressDialog.dismiss();
				show_dialogo = false;
			}
		});
	}

	/**
	 * pos indexes valuesPaises. The category fields are fetched again for that country, and
	 * GetCategoryFieldsTask rebuilds the form.
	 */
	private void redrawEcra(int pos) {
		getCategoryFields = new GetCategoryFields(this);
		getCategoryFields.setIdRegion(valuesPaises.get(pos).getValue());
		final GetCategoryFieldsTask getCategoryFieldsTask = new GetCategoryFieldsTask();
		getCategoryFieldsTask.posPais = pos;
		getCategoryFieldsTask.execute();
		getCategoryFieldsTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				getCategoryFieldsTask.cancel(true);
				getCategoryFieldsTask.progressDialog.dismiss();
			}
		});
	}

	private void goActivarConta() {
		final ActivarContaTask activarContaTask = new ActivarContaTask();
		activarContaTask.execute();
		activarContaTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				activarContaTask.cancel(true);
				activarContaTask.progressDialog.dismiss();
			}
		});
	}
		
	/**
	 * Starting a new ad broadcasts the action that bReceiver listens for, so this screen closes
	 * itself.
	 */
	@Override
	public void goNewAd() {
		NewAd_Step1.newAd = true;
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.wow.AdClip.GOANUNCIAR");
		sendBroadcast(broadcastIntent);
	}
	
	private class GetLocalizacaoTask extends AsyncTask {
		private ProgressDialog progressDialog = new ProgressDialog(NewAd_Step5.this);
		private GetChildRegions getChildRegions;
    	private Boolean noConnection = false;

		/**
		 * The country list is fetched once, from region id "0", and then reused from valuesPaises.
		 */
		protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(NewAd_Step5.this)) {
				if (valuesPaises.size() == 0) {
					getChildRegions = new GetChildRegions(NewAd_Step5.this);
					getChildRegions.setIdLoc("0");
					getChildRegions.execute();
				}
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
			} else {
				// Only a freshly fetched list is taken from getChildRegions; the current country
				// is marked selected so the picker shows it.
				if (valuesPaises.size() == 0) {
					valuesPaises = getChildRegions.getValues();
					for (Value sv: valuesPaises) {
						if (sv.getValue().equals(idPais)) {
							sv.setSelected(true);
							break;
						}
					}
				}
				
				// The country picker reads its list from the static Detalhes_Paises.paises and is
				// started with request code 0.
				Detalhes_Paises.paises = valuesPaises;
				Intent intent = new Intent(getString(R.string.str_package)+".DETALHESPAISES");
				startActivityForResult(intent, 0);
			}
		}
	}
	
	private class GetCategoryFieldsTask extends AsyncTask{
		private ProgressDialog progressDialog = new ProgressDialog(NewAd_Step5.this);
    	private Boolean noConnection = false, showAlerta = false;
    	private int posPais = 0;
    	private String[] idsCamposComValores = {"100", "101", "107", "108", "109", "110", "111", "112", "113", "114", "115"};

		/**
		 * Replaces fields with the category's fields for the newly chosen country. For each id in
		 * idsCamposComValores, the values are fetched ahead of time and the first default value,
		 * when one is given, is preselected.
		 */
		protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(NewAd_Step5.this)) {
				getCategoryFields.setIdCategory(NewAd_Step2.categoria.get("Id"));
				fields = getCategoryFields.execute();
				GetFieldValues getFieldValues = new GetFieldValues(NewAd_Step5.this);
				for (Field field: fields) {
					for (String idCampo: idsCamposComValores) {
						if (field.getIdField().equals(idCampo)) {
							getFieldValues.setFieldID(field.getIdField());
							getFieldValues.setParentID("");
							getFieldValues.setParentValue("");
							getFieldValues.setLocalizacao(valuesPaises.get(posPais).getValue());
							ArrayList<Value> values = getFieldValues.execute();
							field.setValues(values);
							if (getFieldValues.getValuesDefault().size() > 0) {
								for (Value value: values) {
									if (value.getValue().equals(getFieldValues.getValuesDefault().get(0))) {
										value.setSelected(true);
										field.addSelectedValue(value);
										break;
									}
								}
							}
							// Stops checking ids once one matches, so each field is fetched at
							// most once.
							break;
						}
					}
				}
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
			} else {
				// The location chain is reset to just the new country, with father "-1", before
				// addFields rebuilds the rows; idPais is updated last.
				fields = getCategoryFields.getFields();
				locsArray = new ArrayList<Localizacao>();
				locsArray.add(new Localizacao(valuesPaises.get(posPais).getValue(), valuesPaises.get(posPais).getLabel(),"true","-1"));
				addFields();
				idPais = valuesPaises.get(posPais).getValue();
			}
		}
	}
	
	private class ActivarContaTask extends AsyncTask {
		private ProgressDialog progressDialog = new ProgressDialog(NewAd_Step5.this);
    	private Boolean noConnection = false, showAlerta = false;
		private int posDefaultMoeda = -1, posDefaultPais = -1, posDefaultTimeZone = -1;
		private String defaultMoeda = getString(R.string.default_id_moeda), defaultPais = getString(R.string.default_id_loc);
		
		/**
		 * Gathers the country, currency and timezone lists that the activation form needs, caching
		 * them in Login statics. Any service alert stops it early.
		 */
		protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(NewAd_Step5.this)) {
				GetCountryDefaults getCountryDefaults = new GetCountryDefaults(NewAd_Step5.this);
				getCountryDefaults.execute();

				// The country list is fetched only while the cache is empty; posDefaultPais stays
				// -1 if the default id is not found.
				if (Login.paises.size() == 0) {
					GetChildRegions getChildRegions = new GetChildRegions(NewAd_Step5.this);
					getChildRegions.setIdLoc("0");
					getChildRegions.execute();
					Login.paises = getChildRegions.getLocs();
					Login.valuesPaises = getChildRegions.getNomes();

					if (getChildRegions.getShowAlerta()) {
						showAlerta = true;
						return null;
					}
				}
				for (int i = 0; i < Login.paises.size(); i++) {
					if (posDefaultPais == -1 && defaultPais.equals(Login.paises.get(i).getId())) {
						posDefaultPais = i;
						break;
					}
				}
				if (Login.currencies.size() == 0) {
					GetCurrencies getCurrencies = new GetCurrencies(NewAd_Step5.this);
					Login.currencies = getCurrencies.execute();

					if (getCurrencies.getShowAlerta()) {
						showAlerta = true;
						return null;
					}
				}
				// valuesCurrencies was emptied in onPreExecute, so the index of an entry is size-1
				// right after it is added. For example, a default at the third currency gives
				// posDefaultMoeda 2.
				for (HashMap<String, String> lg : Login.currencies) {
					Login.valuesCurrencies.add(lg.get("Name"));
					if (posDefaultMoeda == -1 && defaultMoeda.equals(lg.get("IdCurrency"))) {
						posDefaultMoeda = Login.valuesCurrencies.size()-1;
					}
				}

				if (Login.timezones.size() == 0) {
					GetTimezones getTimezones = new GetTimezones(NewAd_Step5.this);
					Login.timezones = getTimezones.execute();
					
					if (getTimezones.getShowAlerta()) {
						showAlerta = true;
						return null;
					}
				}
				// The default timezone is the one whose id matches the country defaults'
				// IdTimezone.
				for (HashMap<String, String> lg : Login.timezones) {
					Login.valuesTimezones.add(lg.get("DisplayName"));
					if (posDefaultTimeZone == -1 && lg.get("IdTimeZone").equals(getCountryDefaults.getCountryDefaults().get("IdTimezone"))) {
						posDefaultTimeZone = Login.valuesTimezones.size()-1;
					}
				}
			} else {
				noConnection = true;
			}
			return null;
		}
		
		protected void onPreExecute() {
			// These lists are recreated here because doInBackground only appends to them.
			Login.valuesCurrencies = new ArrayList<String>();
			Login.valuesTimezones = new ArrayList<String>();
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
			} else {
				// Hands the lists and default positions to ActivarConta through its statics before
				// starting it.
				ActivarConta.valuesPaises = Login.valuesPaises;
				ActivarConta.posPais = posDefaultPais;
				ActivarConta.valuesCurrencies = Login.valuesCurrencies;
				ActivarConta.posMoeda = posDefaultMoeda;
				ActivarConta.valuesTimezones = Login.valuesTimezones;
				ActivarConta.posTimezone = posDefaultTimeZone;

				Intent itemintent = new Intent(getString(R.string.str_package)+".ACTIVARCONTA");
				Bundle b = new Bundle();
				b.putString("email", field_email.getText().toString());
				b.putString("nome", "");
				b.putInt("goto", 1);
				itemintent.putExtra(Intent.EXTRA_INTENT, b);
				startActivity(itemintent);

				// Broadcasting ad-inserted closes this screen through adInsertedReceiver.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.wow.AdClip.ADINSERTED");
				sendBroadcast(broadcastIntent);

				NewAd_Step1.intent = new Intent(getString(R.string.str_package)+".NEWADSTEP1");
			}
		}
	}
	
	private class NewAdTask extends AsyncTask<Object, Object, Object> {
		private ProgressDialog progressDialog = new ProgressDialog(NewAd_Step5.this);
		private Boolean noConnection = false, showAlerta = false, go_activar = false, success = false;
		private InsertAd insertAd;
		private String adAuthenticationToken, adPublicKey;
		private ManageAdImage manageAdImage;
		private Intent itemintent;
		private Handler actualizaDialogo;
		
		/**
		 * Builds the ad as JSON, sends it, and on success uploads each photo other than the main
		 * one with the returned token and key.
		 */
		protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(NewAd_Step5.this)) {
				insertAd = new InsertAd(NewAd_Step5.this);
				insertAd.setApplicationKey(getString(R.string.ws_applicationKey));
				insertAd.setTypeOfActivation(getString(R.string.ws_type_of_activation));
				insertAd.setEmail(field_email.getText().toString());
				JSONObject ad = new JSONObject(), category, jimage;
				JSONArray categories;
				try {
					ad.put("AdPublicKey", "");
					ad.put("IdRegion", idPais);
					ad.put("IdCategory", NewAd_Step2.categoria.get("Id"));
					ad.put("Latitude", "");
					ad.put("Longitude", "");
					// IsTrade is the first selected value of the last field, the synthetic ad-type
					// field, so it is "true" or "false".
					ad.put("IsTrade", fields.get(fields.size()-1).getSelectedValues().get(0).getValue());
					categories = new JSONArray();
					category = new JSONObject();
					String c_values, text;
					EditText temp_field;

					for (int i = 0; i < fields.size(); i++) {
						category = new JSONObject();
						if (fields.get(i).getType().equals("String") || fields.get(i).getType().equals("Number")) {
							if (fields.get(i).getType().equals("Number")) {
								text = getString(R.string.numeric_hint);
							} else {
								text = getString(R.string.text_hint);
							}

							temp_field = ((EditText) views.get(i).findViewById(R.id.row_activar_conta_option_selected));

							// Text fields that are empty or still show their placeholder are left
							// out.
							if (temp_field.getText().length() > 0 && !temp_field.getText().toString().equals(text)) {
								category.put("IdField", fields.get(i).getIdField());
								category.put("ValueField", temp_field.getText());

								categories.put(category);
							}
						} else {
							// List values are joined with ", ", so values 3 and 7 are sent as "3,
							// 7". The synthetic "-2" field is left out because it is sent as
							// IsTrade.
							if (fields.get(i).getSelectedValues().size() > 0 && !fields.get(i).getIdField().equals("-2")) {
								category.put("IdField", fields.get(i).getIdField());
								c_values = "";
								for (Value v: fields.get(i).getSelectedValues()) {
									c_values += c_values.length() > 0 ? ", "+v.getValue() : v.getValue();
								}

								category.put("ValueField", c_values);
								categories.put(category);
							}
						}
					}
					ad.put("CategoryFields", categories);

            		jimage = new JSONObject();
            		// Only the main photo goes inside the ad, shrunk to fit 1024 by 768 and
            		// base64-encoded; with no such photo an empty Image object is sent.
            		if (paths.size() > mainPhoto) {
            			jimage = new JSONObject();

            			jimage.put("ImageName","");
                		jimage.put("ImageBase64",Utils.encodeImage(Utils.ShrinkBitmap(paths.get(mainPhoto), 1024f, 768f)));
	            		jimage.put("ImageUrl","");
            		}
            		ad.put("Image",jimage);
				} catch (Exception e) {}
				
				insertAd.setAd(ad);

				// The handler was created on the UI thread in onPreExecute, so the dialog text is
				// changed there; 0 means the details are being sent.
				Message msg = new Message();
				msg.arg1 = 0;
				actualizaDialogo.sendMessage(msg);

				insertAd.execute();
				showAlerta = insertAd.getShowAlerta();
				if (insertAd.getSuccess()) {
					success = true;
					adAuthenticationToken = insertAd.getAdAuthenticationToken();
					adPublicKey = insertAd.getAdPublicKey();
					// insertAd is kept when the call fails, because onPostExecute reads its error
					// code then.
					insertAd = null;

					// the main photo goes with the ad, the others are uploaded one by one
					int order = 1;
					if (paths.size() > 1) {
						for (int i =0;i<paths.size();i++) {
							if (mainPhoto != i) {
								order += 1;
								msg = new Message();
								msg.arg1 = i+1;
								actualizaDialogo.sendMessage(msg);
								System.gc();
								
								manageAdImage = new ManageAdImage();
								manageAdImage.setApplicationKey(getString(R.string.ws_applicationKey));
								manageAdImage.setAdAuthenticationToken(adAuthenticationToken);
								manageAdImage.setAdPublicKey(adPublicKey);
								manageAdImage.setOperation("insert");
								manageAdImage.setOrder(String.valueOf(order));
		                   		manageAdImage.setImageBase64(Utils.encodeImage(Utils.ShrinkBitmap(paths.get(i), 1024f, 768f)));
								
								manageAdImage.execute();
								manageAdImage = null;
							}
						}
					}
				}
			} else {
				noConnection = true;
			}
			return null;
		}
		
		protected void onPreExecute() {
			actualizaDialogo = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.arg1 == 0) {
						progressDialog.setMessage(getString(R.string.uploading_details));
					} else {
						progressDialog.setMessage(getString(R.string.uploading_image)+" "+msg.arg1+"/"+paths.size());
					}
				}
			};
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
			} else if (success) {
				// Clears the shared fields so the next ad starts from a fresh list.
				fields.clear();
				
				NewAd_Step6C.adPublicKey = adPublicKey;
				
				// Without activation, the target screen gets the email and this screen closes
				// through the ad-inserted broadcast; with activation, goActivarConta takes over.
				if (!go_activar) {
					Bundle b = new Bundle();
					b.putString("email", field_email.getText().toString());
					itemintent.putExtra(Intent.EXTRA_INTENT, b);
					itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(itemintent);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.wow.AdClip.ADINSERTED");
					sendBroadcast(broadcastIntent);
				} else {
					goActivarConta();
				}
			} else {
				String error_msg = getString(R.string.erro_webservices);
				try {
					// Looks up a string resource named error_code_ followed by the service's code
					// through reflection; if there is no such resource, the generic message stays.
					int id = R.string.class.getField("error_code_" + insertAd.getErrorCode()).getInt(new Integer(0));  
					error_msg = getString(id);
				} catch (Exception e) {}

				alertDialog.setMessage(error_msg);
				alertDialog.show();
			}
		}
	}
	
	private class RegisterUserTask extends AsyncTask<Object, Object, Object> {
		private ProgressDialog progressDialog = new ProgressDialog(NewAd_Step5.this);
		private Boolean noConnection = false, showAlerta = false;
		private RegisterUser registerUser;
		
		/**
		 * Registers the entered email, which is also used as the name.
		 */
		protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(NewAd_Step5.this)) {
				registerUser = new RegisterUser(NewAd_Step5.this);
				registerUser.setApplicationKey(getString(R.string.ws_applicationKey));
				registerUser.setTypeOfActivation(getString(R.string.ws_type_of_activation));
				registerUser.setEmail(field_email.getText().toString());
				registerUser.setName(field_email.getText().toString());
				registerUser.execute();
				showAlerta = registerUser.getShowAlerta();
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
			} else if (registerUser.getSuccess()) {
				submitAd(null, true);
			} else if (registerUser.getErrorCode() == 25) {
				submitAd(new Intent(getString(R.string.str_package)+".NEWADSTEP6"), false);
			} else if (registerUser.getErrorCode() == 91) {
				submitAd(null, true);
			} else {
				String error_msg = getString(R.string.erro_webservices);
				try {
					int id = R.string.class.getField("error_code_" + registerUser.getErrorCode()).getInt(new Integer(0));  
					error_msg = getString(id);
				} catch (Exception e) {}

				alertDialog.setMessage(error_msg);
				alertDialog.show();
			}
		}
	}
	
	private class TaskTerms extends AsyncTask<Object, Object, Object> {
    	private ProgressDialog progressDialog = new ProgressDialog(NewAd_Step5.this);
    	private String response = "";
    	private Boolean noConnection = false;
    	
    	@Override
    	protected Object doInBackground(Object... params) {
    		if (Utils.checkConnection(NewAd_Step5.this)) {
    			// Terms already held in Sobre.terms, when longer than one character, are reused
    			// instead of being fetched again.
    			if (Sobre.terms.length() > 1) {
    				response = Sobre.terms;
    			} else {
    				response = getTerms.execute();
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

			response = "";
    	}
    	
    	@Override
    	protected void onPostExecute(Object result) {
    		progressDialog.dismiss();
    		if (noConnection) {
    			connectionDialog.show();
    		} else if (getTerms.getShowAlerta()) {
    			alertDialog.show();
    		} else {
    			// Caches the fetched terms and shows them on a transparent background on the
    			// second screen, which goBack treats as the terms page.
    			Sobre.terms = response;
    			webview.loadDataWithBaseURL(null, Sobre.terms, "text/html", "utf_8", null);
    			webview.setBackgroundColor(0);
    			showSecondScreen();
    		}
		}
    }

	private class FieldsTask extends AsyncTask<Object, Object, Object>{
		private ProgressDialog progressDialog = new ProgressDialog(NewAd_Step5.this);
		private int position;

		/**
		 * Loads the field's values off the UI thread; onPostExecute then opens the matching
		 * picker.
		 */
		protected Object doInBackground(Object... params) {
			preparaField(position);
			return 1;
		}
		
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
		}
		
		protected void onPostExecute(Object result) {
			progressDialog.dismiss();
			goField(position);
		}
	}

	/**
	 * Started by enableField with a progress dialog that cannot be cancelled. It hides a row, and
	 * the separator at the same index, when the freshly loaded field has no values, and shows them
	 * again otherwise.
	 */
	private class HasValuesTask extends AsyncTask<Object, Object, Object> {
		private int position;
		private ProgressDialog progressDialog = new ProgressDialog(NewAd_Step5.this);

		protected Object doInBackground(Object... params) {
			preparaField(position);
			return 1;
		}
		
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
		}
		
		protected void onPostExecute(Object result) {
			progressDialog.dismiss();
			if (fields.get(position).getValues().size() == 0) {
				views.get(position).setVisibility(View.GONE);
				if (position < linhas.size()) {
					linhas.get(position).setVisibility(View.GONE);
				}
			} else {
				views.get(position).setVisibility(View.VISIBLE);
				if (position < linhas.size()) {
					linhas.get(position).setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
