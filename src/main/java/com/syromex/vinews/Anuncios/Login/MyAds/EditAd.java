/*
 * Lets the user edit one of their existing ads, held in the static anuncio, and submit the
 * changes. onCreate resets the shared photo state and sizes the paths and imgs slots in
 * preparaPhotos. It then starts LoadPhotosTask to fill those slots, and addFields builds one row
 * per entry in the static fields list, so views.get(i) always belongs to fields.get(i). List rows
 * load their options in background tasks and open a picker activity whose answer comes back
 * through onActivityResult. Tapping save runs saveAnuncio, which validates the rows and then has
 * EditAdTask send the ad and photo changes and fetch the refreshed ad, which is written back to
 * the screen named by edit_from.
 */
package com.syromex.vinews.Anuncios.Login.MyAds;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syromex.vinews.Anuncios.Anunciar.EditFotos;
import com.syromex.vinews.Anuncios.Anunciar.NewAd_Step6C;
import com.syromex.vinews.Anuncios.Login.Login;
import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Objects.DecimalDigitsInputFilter;
import com.syromex.vinews.Anuncios.Objects.Field;
import com.syromex.vinews.Anuncios.Objects.IconLoader;
import com.syromex.vinews.Anuncios.Objects.Photo;
import com.syromex.vinews.Anuncios.Objects.Propriedade;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Objects.Value;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Pesquisar.ViewPhoto;
import com.syromex.vinews.Anuncios.Webservices.EditAd_ws;
import com.syromex.vinews.Anuncios.Webservices.GetFieldValues;
import com.syromex.vinews.Anuncios.Webservices.GetMyAd;
import com.syromex.vinews.Anuncios.Webservices.ManageAdImage;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

public class EditAd extends MainActivity
{
	/**
	 * Compared with edit_from after a successful save to decide which other screen's copy of the
	 * ad gets replaced by the refreshed one.
	 */
	private final static int FROM56 = 56;
	private final static int FROM72 = 72;
	private final static int FROM77 = 77;
	
	/**
	 * Decoded photos, index-aligned with anuncio.getPhotos(); a null slot means that photo is not
	 * loaded yet. Static so the photo-editing screen can read the same list.
	 */
	public static ArrayList<Bitmap> imgs = new ArrayList<Bitmap>();
	/**
	 * Local file path per photo, same indexes as imgs; an empty string marks a photo not yet
	 * downloaded, which the photos row click uses to decide whether to load the rest.
	 */
	public static ArrayList<String> paths = new ArrayList<String>();
	/**
	 * Index into paths of the photo chosen as main; compared with main_photo_original after saving
	 * to decide whether a main-photo update call is needed.
	 */
	public static int mainPhoto = 0;
	/**
	 * Both flags are set true in onCreate and both are required by switchBotaoInserir for the
	 * green button.
	 */
	private Boolean concorda = false;
	private Boolean isOwner = false;
	
	public static ArrayList<Field> fields = new ArrayList<Field>();
	/**
	 * Local image paths to upload on save; each is shrunk to max_width by max_height and
	 * base64-encoded in EditAdTask.
	 */
	public static ArrayList<String> imgs_adicionar = new ArrayList<String>();
	/**
	 * Image ids to delete on save; the deletes run before the uploads so the upload order numbers
	 * can start after the remaining photos.
	 */
	public static ArrayList<String> imgs_eliminar = new ArrayList<String>();
	public static Anuncio anuncio = new Anuncio();
	
	/**
	 * Upper bounds handed to Utils.ShrinkBitmap for every uploaded photo.
	 */
	private final float max_width = 1024;
	private final float max_height = 768;
	/**
	 * Image id of the photo flagged main when the screen opened; stays empty if no photo carries
	 * the flag.
	 */
	private String main_photo_original = "";
	
	/**
	 * Row view for each entry of fields at the same index, with the advertiser row appended last
	 * to match the synthetic ad-type field.
	 */
	private ArrayList<View> views = new ArrayList<View>();
	/**
	 * Separator image views; HasValuesTask hides or shows the entry at a row's index together with
	 * the row.
	 */
	private ArrayList<View> linhas = new ArrayList<View>();
	
	private GetFieldValues getFieldValues;
	
	/**
	 * Region id sent with every field-values query and as IdRegion on save; starts from the
	 * Homepage location and is replaced by the ad's first region when one exists.
	 */
	private String idPais = "";
	
	/**
	 * Options for the ad-type row, built in onCreate from a string array with values alternating
	 * "false", "true".
	 */
	private ArrayList<Value> valuesAnuncio = new ArrayList<Value>();
	/**
	 * Once save has been pressed, later edits recolour labels of required rows that are still
	 * empty in red.
	 */
	private Boolean pressionou_inserir = false;
	private LinearLayout layout_email;
	private Button bt_inserir;
	/**
	 * Only its width and height are used, as the target size for field icons.
	 */
	private Bitmap bmp;
	private IconLoader iconLoader;
	private LoadPhotosTask loadPhotosTask;
	private LinearLayout layout_advertiser;
	private TextView field_advertiser;
	private EditText field_email;
	/**
	 * Indexes into MyClassifiedAds.grupos where the refreshed ad is stored when edit_from is
	 * FROM72.
	 */
	public int currentAd = -1;
	public int currentGroup = -1;
	/**
	 * Value 72 sends goBack and a successful save to the ads list screen; any other value sends
	 * them to the ad details screen.
	 */
	private int on_close = 72;
	/**
	 * Defaults to FROM72 when the launching intent carries no extras bundle.
	 */
	private int edit_from = FROM72;
	/**
	 * While true, each photo finished by LoadPhotosTask also pings the EditFotos handler so that
	 * screen can refresh.
	 */
	private Boolean editing_fotos = false;
	private File dir;
	/**
	 * Blocks a second picker from opening on quick repeated taps; cleared in onResume and when a
	 * loading dialog is cancelled.
	 */
	private Boolean show_dialogo = false;
	
    /**
     * Reads launch options, resets photo state, builds the rows and starts loading photos.
     * preparaPhotos must run before loadPhotos because onProgressUpdate writes into the slots it
     * creates with set(index). The receiver registered here is removed in goBack.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.new_ad_step5);
    	
    	iconLoader = new IconLoader(getApplicationContext());
	    
	    bmp = Utils.getImage(this, "icone_website");
    	
	    Intent intent = getIntent();
	    if (intent != null)
		{
	    	// Bundle.getInt returns 0 for a missing key, so a bundle without "goto" gives on_close
	    	// 0 and the details screen becomes the destination, not the list.
	    	Bundle b = intent.getBundleExtra(Intent.EXTRA_INTENT);
	    	if(b != null)
	    	{
	    		on_close = b.getInt("goto");
	    		edit_from = b.getInt("edit_from");
	    		currentAd = b.getInt("currentAd");
	    		currentGroup = b.getInt("currentGroup");
	    	}
		}
	    
    	// IMAGES
    	imgs = new ArrayList<Bitmap>();
		// The static photo lists are replaced on every creation so photos from a previously edited
		// ad never leak into this one.
		paths = new ArrayList<String>();
		mainPhoto=0;
		imgs_adicionar = new ArrayList<String>();
		imgs_eliminar = new ArrayList<String>();
	    // Cache directory for downloaded photos; LoadPhotosTask and saveImage both write there as
	    // imageId plus ".jpg".
	    dir = new File(path+"/anuncios");
	    if(!dir.exists() || !dir.isDirectory()) 
	    {
	        dir.mkdirs();
	    }
    	
	    // The ad's first region overrides the location default; if reading it throws, the Homepage
	    // value is kept.
	    idPais = Homepage.localizacao.getIdPais();
    	
    	JSONArray jArray = anuncio.getAdRegions();
    	
    	if (jArray !=null && jArray.length() >0) 
        {
        	try 
        	{
        		idPais = jArray.getJSONObject(0).getString("IdRegion");
        	} 
        	catch (Exception e) 
        	{
        	}
        }
    	
    	// Login.intent is pointed at this screen's action each time it is created or resumed.
    	Login.intent = new Intent(getString(R.string.str_package) + ".EDITAD");
		getFieldValues = new GetFieldValues(this);
	    
		// TITLE
		((TextView) findViewById(R.id.new_ad_step5_text_tag)).setText(R.string.edit_ad);
		
		// NAME
		findViewById(R.id.new_ad_step5_layout_nome).setVisibility(View.GONE);
		
		// EMAIL
		layout_email = (LinearLayout) findViewById(R.id.new_ad_step5_row_email);
		((TextView) layout_email.findViewById(R.id.row_activar_conta_text)).setText(R.string.email);

		field_email = (EditText) layout_email.findViewById(R.id.row_activar_conta_option_selected);
		field_email.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		
		findViewById(R.id.new_ad_step5_layout_photos).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Marks the photo editor as open so LoadPhotosTask keeps notifying it;
				// onActivityResult with state 0 clears it again.
				editing_fotos = true;
				// loadPhotos fetches at most four photos, so an empty last path means the rest
				// still need downloading and loadOutrasPhotos starts them from index 4.
				if(paths.size() > 0 && paths.get(paths.size()-1).length() == 0) loadOutrasPhotos();
				
				Intent itemintent = new Intent(getString(R.string.str_package) + ".EDITFOTOS");
		    	Bundle b = new Bundle();
	    		b.putInt("from", 521);
		    	itemintent.putExtra(Intent.EXTRA_INTENT, b);
		    	itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    	startActivityForResult(itemintent, 0);
				
			}
		});
		
	    // CATEGORIA
		String categ = anuncio.getCategoryName();
		// Example: category "A" with subcategory "B" shows "A > B" when not in vertical mode, and
		// just "A" otherwise.
		categ = categ + (!Homepage.isVertical ? " > " + anuncio.getSubCategoryName() : "");
		
	    ((TextView) findViewById(R.id.new_ad_step5_text_category)).setText(categ);
	    ((TextView) findViewById(R.id.new_ad_step5_text_category)).setTextColor(Color.argb(125, 0, 0, 0));
	    
	    // The category is shown greyed and cannot be changed while editing.
	    findViewById(R.id.new_ad_step5_layout_category).setClickable(false);
	    findViewById(R.id.new_ad_step5_layout_category).setFocusable(false);
	    findViewById(R.id.new_ad_step5_layout_category).setEnabled(false);
	    
	    // ADVERTISER
	    String[] tipos_anuncio = getResources().getStringArray(R.array.tipo_anuncio_array);
	   
	    // With three labels the values become "false", "true", "false"; addFields picks index 1
	    // for a trade ad and index 0 otherwise, and that value is sent as IsTrade.
	    Boolean isProfissional = false;
	    for(String tipo:tipos_anuncio)
	    {
	    	valuesAnuncio.add(new Value(String.valueOf(isProfissional), "-1", tipo));
	    	isProfissional = !isProfissional;
	    }
	    isOwner = true;
	    
		layout_advertiser = (LinearLayout) findViewById(R.id.new_ad_step5_row_type_advertiser);
		((TextView) layout_advertiser.findViewById(R.id.row_filtro_text)).setText(R.string.ad_type);
		field_advertiser = (TextView) layout_advertiser.findViewById(R.id.row_filtro_option_selected);
		field_advertiser.setText("...");
		
		// views.size()-1 is read at click time; after addFields it is the index of the synthetic
		// ad-type field, so the picker's answer updates that field.
		layout_advertiser.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!show_dialogo)
				{
					Intent intent = new Intent(getString(R.string.str_package) + ".DETALHESLISTA");
					Bundle b = new Bundle();
	        		b.putInt("from", 521);
	        		b.putInt("pos", views.size()-1);
					intent.putExtra(Intent.EXTRA_INTENT, b);
					startActivityForResult(intent, views.size()-1);
					
					show_dialogo = true;
				}
			}
		});
	
		// INSERIR
		bt_inserir = (Button) findViewById(R.id.new_ad_step5_bt_insert);
		bt_inserir.setText(R.string.save);
		bt_inserir.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveAnuncio();
			}
		});
	
		findViewById(R.id.new_ad_step5_layout_notlogin).setVisibility(View.GONE);
		findViewById(R.id.new_ad_step5_layout_dono).setVisibility(View.GONE);
		findViewById(R.id.new_ad_step5_layout_email).setVisibility(View.GONE);
		
		// The email is not editable here, but it is handed to the destination screen in the intent
		// extras after a successful save.
		field_email.setText(PersonalDetails.personal_details.get("Email"));
		concorda = true;
		
		alertDialog.setTitle(R.string.edit_ad);
		
		// Order matters: photo slots first, then the loader that fills them, then the field rows.
		preparaPhotos();
		loadPhotos();
		addFields();
		
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.wow.AdClip.GOMYADS"); 

		 // goLogin broadcasts this action, so the receiver turns that call into a normal goBack.
		 bReceiver = new BroadcastReceiver() 
		{
		 	@Override
		 	public void onReceive(Context context, Intent intent) 
		 	{
		 		goBack();
		    }
		};
		registerReceiver(bReceiver, intentFilter);
		
		configBotaoLevelMenu();
    }

    
    /**
     * Re-points Login.intent, allows pickers to open again and re-enables focus on the text rows
     * that editField turned off.
     */
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	Login.intent = new Intent(getString(R.string.str_package) + ".EDITAD");
    	show_dialogo = false;
    	restoreFocus();
    	setLevelMenuSelected(A_LOGIN);
    }
    
    /**
     * Used before a picker opens; makes every text or number row and the email field unfocusable.
     * It relies on views and fields sharing indexes.
     */
    private void removeFocus()
    {
    	for(int i=0; i < fields.size(); i++)
    	{
    		if(fields.get(i).getType().equals("String") || fields.get(i).getType().equals("Number"))
    		{
    			views.get(i).findViewById(R.id.row_activar_conta_option_selected).setFocusable(false);
    		}
    	}
    	field_email.setFocusable(false);
    }
    
    /**
     * Undoes removeFocus; both focus flags are needed so touching the field can focus it again.
     */
    private void restoreFocus()
    {
    	for(int i=0; i < fields.size(); i++)
    	{
    		if(fields.get(i).getType().equals("String") || fields.get(i).getType().equals("Number"))
    		{
    			views.get(i).findViewById(R.id.row_activar_conta_option_selected).setFocusable(true);
    			views.get(i).findViewById(R.id.row_activar_conta_option_selected).setFocusableInTouchMode(true);
    		}
    	}
    	field_email.setFocusable(true);
    	field_email.setFocusableInTouchMode(true);
    	
    }
	
	/**
	 * Only the first back event is handled, so a held key does not call goBack repeatedly.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) 
        {
        	goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Leaves the screen for the list or details screen and ends this activity.
	 */
	public void goBack()
	{
		// unregisterReceiver throws when the receiver is not registered; swallowing that lets
		// goBack run more than once without crashing.
		try
		{
			unregisterReceiver(bReceiver);
		}
		catch(Exception e)
		{
			
		}
		
		String destino = getString(R.string.str_package) + ".MYCLASSIFIEDADS"; 
		// Same destination choice as goEcraRespectivo; FLAG_ACTIVITY_REORDER_TO_FRONT brings an
		// existing instance forward instead of stacking a new one.
		switch(on_close)
		{
			case 72:
				destino = getString(R.string.str_package) + ".MYCLASSIFIEDADS";
				break;
			default:
				destino = getString(R.string.str_package) + ".MYCLASSIFIEDADDETAILS";
				break;
		}
		
		Intent itemintent = new Intent(destino);
		itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(itemintent);
		
		finish();
	}
	
    /**
     * Rebuilds every row from fields. The country row is read-only and is not added to views, so
     * views.get(i) still matches fields.get(i). Each field adds exactly one view. The method ends
     * by appending the ad-type field and its row, and it is called only from onCreate.
     */
    private void addFields()
    {
    	LinearLayout layout = (LinearLayout) findViewById(R.id.new_ad_step5_layout_outros);
    	LinearLayout layout_location = (LinearLayout) findViewById(R.id.new_ad_step5_layout_location);
    	
    	// Both containers and views are emptied first so the rows and their indexes are built from
    	// scratch.
    	layout.removeAllViews();
    	layout_location.removeAllViews();
    	views = new ArrayList<View>();
    	
    	
		// REGIONS
		View inflatedView = View.inflate(this, R.layout.row_filtro, null);
		((TextView) inflatedView.findViewById(R.id.row_filtro_text)).setText(R.string.pais);
		layout_location.addView(inflatedView);
		TextView values = (TextView) inflatedView.findViewById(R.id.row_filtro_option_selected);
		// Depth into anuncio.getArrayAdRegions(); 0 is the country shown above, and each
		// RegionList field takes the next depth.
		int profundidade = 0;
		
		String loc = "";
		if(anuncio.getArrayAdRegions().size() > profundidade)
		{
			loc = anuncio.getArrayAdRegions().get(profundidade).get("Name");
		}
		
		values.setText(loc);
		values.setTextColor(Color.argb(125, 0, 0, 0));
		((TextView) inflatedView.findViewById(R.id.row_filtro_text)).setTextColor(Color.argb(125, 0, 0, 0));
		inflatedView.findViewById(R.id.row_filtro_layout).setClickable(false);
		inflatedView.findViewById(R.id.row_filtro_layout).setFocusable(false);
		inflatedView.findViewById(R.id.row_filtro_layout).setEnabled(false);
		
		profundidade++;
		
    	for(int i=0; i < fields.size(); i++)
		{
			// Copied into a final local so the listeners created in this iteration keep this
			// field's index.
			final int position = i;
			
			if(fields.get(i).getType().equals("String") || fields.get(i).getType().equals("Number"))
			{
				inflatedView = View.inflate(this, R.layout.row_activar_conta, null);
				((TextView) inflatedView.findViewById(R.id.row_activar_conta_text)).setText(fields.get(i).getName());
				
				inflatedView.findViewById(R.id.row_activar_conta_layout_icon).setVisibility(View.VISIBLE);
				ImageView icon = (ImageView) inflatedView.findViewById(R.id.row_activar_conta_icon);
					
				// The icon URL is a template; both placeholders are filled from string resources,
				// and an empty result leaves the icon blank.
				String 	icon_url = fields.get(i).getImageUrl().replace("{ImageNumber}", getString(R.string.filibrary));
				icon_url = icon_url.replace("{ApplicationKey}", getString(R.string.ws_applicationKey));
				
				icon.setImageBitmap(null);
				if(icon_url.length() > 0)
				{
					icon.setTag(icon_url);
					iconLoader.DisplayImage(icon_url, this, icon, bmp.getWidth(), bmp.getHeight());
				}
				else
				{
					icon.setTag("");
					icon.setImageBitmap(null);
				}
					
				layout.addView(inflatedView);
				
				views.add(inflatedView);
				
				EditText valueView = (EditText) inflatedView.findViewById(R.id.row_activar_conta_option_selected);
				
				// These rows show a placeholder as real text in the hint colour instead of using
				// setHint. Gaining focus clears the placeholder and applies the input filters.
				// Losing focus with empty text removes the filters and puts the placeholder back,
				// so the filters never act on the placeholder.
				valueView.setOnFocusChangeListener(new OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View v, boolean hasFocus) 
					{
						String control = "";
						if(fields.get(position).getType().equals("Number"))
						{
							control = getString(R.string.numeric_hint);
						}
						else
						{
							control = getString(R.string.text_hint);
						}
						
						// Counts the filters needed. Example: length 10 and 2 decimal places gives
						// size 2, [LengthFilter(10), DecimalDigitsInputFilter(2)]; length 0 with 2
						// decimals gives size 1, with the decimal filter at index 0.
						int size = 0;
						size += fields.get(position).getLength() > 0 ?1:0;
						size += fields.get(position).getDecimalPlaces() > 0 ?1:0;
						
						if(hasFocus)
						{
							if(((EditText) views.get(position).findViewById(R.id.row_activar_conta_option_selected)).getText().toString().equals(control))
							{
								((EditText) views.get(position).findViewById(R.id.row_activar_conta_option_selected)).setText("");
								((EditText) views.get(position).findViewById(R.id.row_activar_conta_option_selected)).setTextColor(Color.BLACK);
							}
							
							if(size>0)
							{
								int pos = 0;
								InputFilter[] filterArray = new InputFilter[size];
								
								if(fields.get(position).getLength() > 0)
								{
									filterArray[pos] = new InputFilter.LengthFilter(fields.get(position).getLength());
									pos++;
								}
								
								if(fields.get(position).getDecimalPlaces() > 0)
								{
									filterArray[pos] = new DecimalDigitsInputFilter(fields.get(position).getDecimalPlaces());
								}
								
								((EditText) views.get(position).findViewById(R.id.row_activar_conta_option_selected)).setFilters(filterArray);
							}
							
						}
						else if(((EditText) views.get(position).findViewById(R.id.row_activar_conta_option_selected)).getText().toString().length() == 0)
						{
							((EditText) views.get(position).findViewById(R.id.row_activar_conta_option_selected)).setTextColor(((EditText) views.get(position).findViewById(R.id.row_activar_conta_option_selected)).getHintTextColors());
							
							if(size>0)
							{
								InputFilter[] frArray = new InputFilter[0];
								((EditText) views.get(position).findViewById(R.id.row_activar_conta_option_selected)).setFilters(frArray);
							}
							
							((EditText) views.get(position).findViewById(R.id.row_activar_conta_option_selected)).setText(control);
						}
					}
				});
				
				// Only onTextChanged does work: after save was pressed, a required row still
				// holding its placeholder gets a red label and any other row a black one.
				valueView.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void afterTextChanged(Editable s)
					{
						
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
						
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						String control = "";
						if(fields.get(position).getType().equals("Number"))
						{
							control = getString(R.string.numeric_hint);
						}
						else
						{
							control = getString(R.string.text_hint);
						}
						
						if(pressionou_inserir && fields.get(position).isRequired() && ((EditText) views.get(position).findViewById(R.id.row_activar_conta_option_selected)).getText().toString().equals(control))
						{
							((TextView) views.get(position).findViewById(R.id.row_activar_conta_text)).setTextColor(Color.RED);
						}
						else
						{
							((TextView) views.get(position).findViewById(R.id.row_activar_conta_text)).setTextColor(Color.BLACK);
						}
					}	
				});
				
				String control = "";
				// Besides returning the saved values as a comma-joined string, this adds them to
				// the field's selected values.
				control = getSelectedValues(i, true);
				
				if(control.length() > 0)
				{
				}
				else
				{
					// Nothing saved, so the placeholder set below is drawn in the hint colour.
					valueView.setTextColor(valueView.getHintTextColors());
				}
						
				if(fields.get(i).getType().equals("Number"))
				{
					if(fields.get(position).getDecimalPlaces() > 0)
					{
						valueView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					}
					else
					{
						valueView.setInputType(InputType.TYPE_CLASS_NUMBER);
					}
					
					if(control.length() > 0)
					{}
					else
					{
						control = getString(R.string.numeric_hint);
					}
				}
				else
				{
					if(control.length() > 0)
					{}
					else
					{
						control = getString(R.string.text_hint);
					}
				}
				valueView.setText(control);
				// The hint is cleared because the placeholder text does that job here.
				valueView.setHint("");
				valueView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				
				// When a user token exists, the last text or number row gets IME_ACTION_DONE; the
				// scan looks only at later String or Number fields.
				if(Homepage.userToken.length() > 0)
				{
					Boolean hasMoreFields = false;
					for(int k=i+1; k < fields.size(); k++)
					{
						if(fields.get(k).getType().equals("String") || fields.get(k).getType().equals("Number"))
						{
							hasMoreFields = true;
							break;
						}
					}
					
					if(!hasMoreFields)
					{
						valueView.setImeOptions(EditorInfo.IME_ACTION_DONE);
					}
				}
			}
			else
			{
				inflatedView = View.inflate(this, R.layout.row_filtro, null);
				((TextView) inflatedView.findViewById(R.id.row_filtro_text)).setText(fields.get(i).getName());
				
				inflatedView.findViewById(R.id.row_filtro_layout_icon).setVisibility(View.VISIBLE);
				ImageView icon = (ImageView) inflatedView.findViewById(R.id.row_filtro_icon);
					
				String 	icon_url = fields.get(i).getImageUrl().replace("{ImageNumber}", getString(R.string.filibrary));
				icon_url = icon_url.replace("{ApplicationKey}", getString(R.string.ws_applicationKey));
				
				icon.setImageBitmap(null);
				if(icon_url.length() > 0)
				{
					icon.setTag(icon_url);
					iconLoader.DisplayImage(icon_url, this, icon, bmp.getWidth(), bmp.getHeight());
				}
				else
				{
					icon.setTag("");
					icon.setImageBitmap(null);
				}
					
				values = (TextView) inflatedView.findViewById(R.id.row_filtro_option_selected);
				
				if(fields.get(i).getIdField().equals("100"))
					values.setTypeface(Homepage.face_normal);
				
		    	// Region levels go in the location block, read-only, after a separator. The ad's
		    	// region at this depth is pre-selected with the region one level up as its parent.
		    	// Example: regions [country, district, city] give the first RegionList field the
		    	// district with the country as parent, and the second the city with the district
		    	// as parent.
		    	if( fields.get(i).getType().equals("RegionList") )
		    	{
		    		ImageView linha = new ImageView(this);
		    		linha.setImageResource(R.drawable.grey_line);
		    		linha.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		    		layout_location.addView(linha);
		    		linhas.add(linha);
					
		    		layout_location.addView(inflatedView);
		    		views.add(inflatedView);
		    		
		    		String inner_loc = "";
		    		if(anuncio.getArrayAdRegions().size() > profundidade)
		    		{
		    			inner_loc = anuncio.getArrayAdRegions().get(profundidade).get("Name");
		    		}
		    		
		    		fields.get(i).addSelectedValue(new Value(anuncio.getArrayAdRegions().get(profundidade).get("IdRegion"), anuncio.getArrayAdRegions().get(profundidade-1).get("IdRegion"), anuncio.getArrayAdRegions().get(profundidade).get("Name")));
					values.setText(inner_loc);
					values.setTextColor(Color.argb(125, 0, 0, 0));
					((TextView) inflatedView.findViewById(R.id.row_filtro_text)).setTextColor(Color.argb(125, 0, 0, 0));
					inflatedView.findViewById(R.id.row_filtro_layout).setClickable(false);
					inflatedView.findViewById(R.id.row_filtro_layout).setFocusable(false);
					inflatedView.findViewById(R.id.row_filtro_layout).setEnabled(false);
					
					profundidade++;
		    	}
		    	else
		    	{
				
					layout.addView(inflatedView);
					views.add(inflatedView);
					
					// For list fields the saved labels are shown, such as "Red, Blue"; "..." means
					// nothing is selected.
					String control = getSelectedValues(i, false);
					if(control.length() > 0)
					{}
					else
					{
						control = "...";
					}
					values.setText(control);
					
					// ESTÃO VISIBLES SE NÃO TIVEREM DEPENDÊNCIAS - CASO TENHAM ESTÃO INVISIBLES ATÉ REQUERIR OS VALORES
					if( fields.get(i).getFathers().size() > 0 )
					{
						// A dependent field with no saved value starts disabled, and HasValuesTask
						// fetches its options to decide whether the row is shown at all.
						if(control.equals("..."))
						{
							disableField(i);
							
							HasValuesTask hasValuesTask = new HasValuesTask();
							hasValuesTask.position = i;
							
							hasValuesTask.execute();
						}
					}
		    	}
				
				inflatedView.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// editField only starts loading; show_dialogo is reset in onResume after
						// the picker returns, or when the loading dialog is cancelled.
						if(!show_dialogo)
						{
							editField(position);
							show_dialogo = true;
						}
					}
				});
			}
				
			// A separator follows a non-region row only if some later field is not a RegionList,
			// so the last row of the main block has none; otherwise the new ImageView is
			// discarded.
			ImageView linha = new ImageView(this);
			linha.setImageResource(R.drawable.grey_line);
			linha.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			if(!fields.get(i).getType().equals("RegionList"))
			{
				for(int k=i+1; k < fields.size(); k++)
		    	{	
		    		if(!fields.get(k).getType().equals("RegionList"))
		    		{
		    			layout.addView(linha);
						linhas.add(linha);
						break;
		    		}
		    	}
			}
			
		}
    	
    	// Synthetic ad-type field, id "-2", appended last. EditAdTask reads IsTrade from the last
    	// entry of fields and skips id "-2" when listing category fields.
    	Field field = new Field();
    	field.setIdField("-2");
    	field.setName(getString(R.string.ad_type));
    	field.setType("List");
    	field.setRequired(true);
    	field.setValues(valuesAnuncio);
    	
    	if(anuncio.getIsTrade())
    	{
    		field.getValues().get(1).setSelected(true);
    		field.addSelectedValue(field.getValues().get(1));
    		field_advertiser.setText(field.getValues().get(1).getLabel());
    	}
    	else
    	{
    		field.getValues().get(0).setSelected(true);
    		field.addSelectedValue(field.getValues().get(0));
    		field_advertiser.setText(field.getValues().get(0).getLabel());
    	}
    	
    	// Added together with the advertiser row so the two lists stay index-aligned.
    	fields.add(field);
    	views.add(findViewById(R.id.new_ad_step5_row_type_advertiser));
    	
    	switchBotaoInserir();
    	 
    }
    
    
    /**
     * Looks up the ad property whose id matches the field, marks the field as edited and used, and
     * returns its values joined by ", ", adding each to the field's selected values. Text and
     * number fields use the Key, formatted to the field's decimal places when those are zero or
     * more. List fields use Value as the label and Key as the value. It returns "" when no
     * property matches.
     */
    private String getSelectedValues(int pos, Boolean isStr_Num)
    {
    	String result = "";
    	for(Propriedade prop:anuncio.getProperties())
    	{
    		if(prop.getPropertyID().equals(fields.get(pos).getIdField()))
    		{
    			fields.get(pos).setEdit(true);
    			fields.get(pos).setUtilizado();
    			for(HashMap<String, String> value:prop.getValues())
    			{
    				if(isStr_Num)
    				{
    					String key = value.get("Key");
    					
    					if(fields.get(pos).getDecimalPlaces() >= 0)
    					{
    						key = Utils.customDecimalFormat(key, fields.get(pos).getDecimalPlaces());
    					}
    					
    					result += (result.length() > 0 ? ", " + key : key);
    					fields.get(pos).addSelectedValue(new Value(key, "", key));
    				}
    				else
    				{
    					result += (result.length() > 0 ? ", " + value.get("Value") : value.get("Value"));
    					fields.get(pos).addSelectedValue(new Value(value.get("Key"), "", value.get("Value")));
    				}
    			}
    			// Only the first property with a matching id is used.
    			break;
    		}
    	}
    	return result;
    }
    
    /**
     * Runs FieldsTask, which loads the field's options off the UI thread and then opens the
     * picker. The progress dialog exists from construction, so its cancel listener can be attached
     * after execute.
     */
    private void editField(int position)
    {
    	removeFocus();
    	
    	FieldsTask fieldsTask = new FieldsTask();
		fieldsTask.position = position;
		
		fieldsTask.execute();
		
		final FieldsTask fieldsTask_Final = fieldsTask;
		
		// Cancelling also clears show_dialogo, otherwise no row could open a picker until
		// onResume.
		fieldsTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				fieldsTask_Final.cancel(true);
				fieldsTask_Final.progressDialog.dismiss();
				show_dialogo = false;
			}
		});
    }
    
    
    /**
     * Runs on a background thread from FieldsTask and HasValuesTask and calls the web service
     * synchronously. Options are fetched only while the field's value list is empty, so repeated
     * taps reuse the loaded list; enableField and disableField clear it to force a reload.
     */
    private void preparaField(int position)
    {
    	Field field = fields.get(position);
    	
    	if( field.getFathers().size() > 0 )
    	{
    		if(field.getValues().size() == 0)
    		{
    			getDependentes(field);
    		}
    	}
    	else
    	{
    		// Procura valores para o campo sem pai
			if(field.getValues().size() == 0)
			{
				getFieldValues.setFieldID(field.getIdField());
				getFieldValues.setParentID("");
				getFieldValues.setParentValue("");
				getFieldValues.setLocalizacao(idPais);
		
				ArrayList<Value> values = getFieldValues.execute();
				field.setValues(values);
				
				// For region lists, each option whose value matches a pre-selected region is
				// flagged selected so the picker shows it checked.
				if(field.getType().equals("RegionList"))
				{
					for(Value sv:field.getSelectedValues())
					{
						for(Value v:field.getValues())
						{
							if(v.getValue().equals(sv.getValue()))
							{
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
     * Loads the options of a dependent field, filtered by the current selection of its parent.
     */
    private void getDependentes(Field field)
    {
    	getFieldValues.setFieldID(field.getIdField());
    	// Only the first father is used, and from it only the first selected value is sent as the
    	// parent value.
    	getFieldValues.setParentID(field.getFathers().get(0));
    		
    	String valueFather = "";
    		
    	for(Field father:fields)
    	{
    		if(father.getIdField().equals(field.getFathers().get(0)))
    		{
    			valueFather = father.getSelectedValues().get(0).getValue();
    			break;
    		}
    	}
    	
    	getFieldValues.setParentValue(valueFather);
    	getFieldValues.setLocalizacao(idPais);
    		
    	ArrayList<Value> values = getFieldValues.execute();
    	field.setValues(values);
    	
    	if(field.getType().equals("RegionList"))
		{
			for(Value sv:field.getSelectedValues())
			{
				for(Value v:field.getValues())
				{
					if(v.getValue().equals(sv.getValue()))
					{
						v.setSelected(true);
						break;
					}
				}
			}
		}
    }
    
    /**
     * List and RegionList open the single-choice screen, MultiList the multi-choice one; the
     * request code is the field index, and other types open nothing.
     */
    private void goField(int position)
    {
    	if(fields.get(position).getType().equals("List") || fields.get(position).getType().equals("RegionList"))
    	{
    		Intent intent = new Intent(getString(R.string.str_package) + ".DETALHESLISTA");
    		Bundle b = new Bundle();
    		b.putInt("from", 521);
    		b.putInt("pos", position);
    		intent.putExtra(Intent.EXTRA_INTENT, b);
    		startActivityForResult(intent, position);
    		
    	
    	}
    	else if(fields.get(position).getType().equals("MultiList"))
    	{
    		Intent intent = new Intent(getString(R.string.str_package) + ".DETALHESMULTILISTA");	
    		Bundle b = new Bundle();
    		b.putInt("from", 521);
    		b.putInt("pos", position);
    		
    		intent.putExtra(Intent.EXTRA_INTENT, b);
    		startActivityForResult(intent, position);
    	}
    }
    
    /**
     * Handles both pickers and the photo editor. Without extras state stays 2, but a bundle
     * lacking "state" yields 0 from getInt and is treated as a photo-editor result.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		String control = "";
		if(resultCode == RESULT_OK)
		{
			int pos = -1;
			int state = 2;
			
			if(data != null)
			{
				Bundle b = data.getExtras();
				if(b!=null)
				{
					state = b.getInt("state");
					pos = b.getInt("position");
				}
			}
			

			// State 0: the photo editor closed. All four thumbnails are redrawn and mainPhoto
			// takes the returned position.
			if(state == 0)
			{
				for(int i=1; i<=4; i++)
				{
					showImage(i);
				}
				mainPhoto = pos;
				editing_fotos = false;
				// from is above 1 only for the task started by loadOutrasPhotos; cancelling it and
				// setting to 0 ends its loop.
				if(loadPhotosTask.from > 1)
				{
					loadPhotosTask.cancel(true);
					loadPhotosTask.to = 0;
				}
			}
			else if(state == 2)
			{
				control = "";
				// Joins the labels of the selection, such as "A" and "B" into "A, B". When pos is
				// the ad-type field, views.get(pos) is the advertiser row, so this also updates
				// field_advertiser.
				for(int i=0; i < fields.get(pos).getSelectedValues().size(); i++)
				{
					control += fields.get(pos).getSelectedValues().get(i).getLabel();
					control += (i+1 < fields.get(pos).getSelectedValues().size() ? ", " : "");
				}
				
				if(control.length() > 0)
				{}
				else
				{
					control = "...";
				}
				
				((TextView) views.get(pos).findViewById(R.id.row_filtro_option_selected)).setText(control);
		    	
				// Must run after the selection is stored, since child fields are enabled or
				// disabled based on it.
				verificaDependentes(pos);
				
				if(pressionou_inserir)
				{
		    		if(control.equals("..."))
		    		{
		    			((TextView) views.get(pos).findViewById(R.id.row_filtro_text)).setTextColor(Color.RED);
		    		}
		    		else
		    		{
		    			((TextView) views.get(pos).findViewById(R.id.row_filtro_text)).setTextColor(Color.BLACK);
		    			
		    		}
				}
				if(pressionou_inserir && field_advertiser.getText().equals("..."))
				{
					((TextView) layout_advertiser.findViewById(R.id.row_filtro_text)).setTextColor(Color.RED);
				}
				else
				{
					((TextView) layout_advertiser.findViewById(R.id.row_filtro_text)).setTextColor(Color.BLACK);
				}
			}
		}
	}
	
	/**
	 * Walks the dependency tree from the changed field. Each child is enabled when the parent has
	 * a selection and disabled otherwise, and both clear the child's own selection.
	 */
	private void verificaDependentes(int pos)
	{
		for(int i=0; i < fields.size(); i++)
		{
			if(fields.get(i).getFathers().contains(fields.get(pos).getIdField()))
			{
				if(fields.get(pos).getSelectedValues().size() > 0)
				{
					enableField(i);
				}
				else
				{
					disableField(i);
				}
				// The recursion then disables the grandchildren because the child was just
				// cleared. Example chain A→B→C: picking A enables B and disables C until B is
				// chosen.
				verificaDependentes(i);
			}
		}
	}
	
	/**
	 * Makes a dependent row usable again in full colour and clears its old options and selection.
	 */
	private void enableField(int pos)
	{
		((TextView) views.get(pos).findViewById(R.id.row_filtro_option_selected)).setTextColor(Color.argb(255, 0, 0, 0));
		
		if(pressionou_inserir && fields.get(pos).isRequired())
			((TextView) views.get(pos).findViewById(R.id.row_filtro_text)).setTextColor(Color.RED);
		else
			((TextView) views.get(pos).findViewById(R.id.row_filtro_text)).setTextColor(Color.argb(255, 0, 0, 0));
		
		((LinearLayout) views.get(pos).findViewById(R.id.row_filtro_layout)).setClickable(true);
		((LinearLayout) views.get(pos).findViewById(R.id.row_filtro_layout)).setFocusable(true);
		((LinearLayout) views.get(pos).findViewById(R.id.row_filtro_layout)).setEnabled(true);
		fields.get(pos).clearValues();
		fields.get(pos).clearSelectedValues();
		((TextView) views.get(pos).findViewById(R.id.row_filtro_option_selected)).setText("...");
		
		// HasValuesTask loads the options for the new parent value and hides the row if there are
		// none.
		HasValuesTask hasValuesTask = new HasValuesTask();
		
		hasValuesTask.position = pos;
		
		hasValuesTask.execute();
	}
	
	/**
	 * Greys a dependent row at alpha 125, makes it untappable and clears its options and selection
	 * so nothing stale is submitted.
	 */
	private void disableField(int pos)
	{
		((TextView) views.get(pos).findViewById(R.id.row_filtro_option_selected)).setTextColor(Color.argb(125, 0, 0, 0));
		((TextView) views.get(pos).findViewById(R.id.row_filtro_text)).setTextColor(Color.argb(125, 0, 0, 0));
		((LinearLayout) views.get(pos).findViewById(R.id.row_filtro_layout)).setClickable(false);
		((LinearLayout) views.get(pos).findViewById(R.id.row_filtro_layout)).setFocusable(false);
		((LinearLayout) views.get(pos).findViewById(R.id.row_filtro_layout)).setEnabled(false);
		fields.get(pos).clearValues();
		fields.get(pos).clearSelectedValues();
		((TextView) views.get(pos).findViewById(R.id.row_filtro_option_selected)).setText("...");
	}
    
    /**
     * Only changes the button's look; saveAnuncio still runs its checks whatever the colour.
     */
    private void switchBotaoInserir()
    {
    	if(concorda && isOwner && !field_advertiser.getText().equals("..."))
    	{	
    		bt_inserir.setTextColor(Color.WHITE);
    		bt_inserir.setBackgroundResource(R.drawable.green_button);
    	}
    	else
    	{
    		bt_inserir.setTextColor(Color.BLACK);
    		bt_inserir.setBackgroundResource(R.drawable.grey_button);
		}
    }
    
    // *********************** INSERIR **********************
    private void saveAnuncio()
	{
    	// Validates before submitting. Every invalid row gets a red label and the toast shows the
    	// last message set. List rows hidden by HasValuesTask are skipped because only VISIBLE
    	// rows count.
    	pressionou_inserir = true;
    	String control = "";
    	
    	if(field_advertiser.getText().equals("..."))
    	{
    		control = getString(R.string.o_campo) + " " + getString(R.string.ad_type) + " " + getString(R.string.preenchimento_obrigatorio); 
    		((TextView) layout_advertiser.findViewById(R.id.row_filtro_text)).setTextColor(Color.RED);
    		((EditText) layout_advertiser.findViewById(R.id.row_filtro_field_aux)).setFocusable(true);
    		((EditText) layout_advertiser.findViewById(R.id.row_filtro_field_aux)).requestFocus();
    	}
		
    	Boolean hasfocus = false;

		Field field = new Field();
		
		for(int i=0; i < fields.size(); i++)
		{
			field = fields.get(i);
			
			if(field.getType().equals("List") || field.getType().equals("MultiList") || field.getType().equals("RegionList"))
			{
				// Required list rows need at least one selected value; the hidden auxiliary
				// EditText is focused so the screen scrolls to the row.
				if(field.isRequired() && views.get(i).getVisibility() == View.VISIBLE && field.getSelectedValues().size() == 0)
				{
					control = getString(R.string.vermelhos_obrigatorio);
					((TextView) views.get(i).findViewById(R.id.row_filtro_text)).setTextColor(Color.RED);
					
					// The first invalid row takes focus, but a RegionList row takes it even after
					// another row has.
					if(!hasfocus || field.getType().equals("RegionList"))
					{
						((EditText) views.get(i).findViewById(R.id.row_filtro_field_aux)).setFocusable(true);
			    		((EditText) views.get(i).findViewById(R.id.row_filtro_field_aux)).requestFocus();
			    		hasfocus = true;
					}
				}
		    	else
		    	{
		    		((TextView) views.get(i).findViewById(R.id.row_filtro_text)).setTextColor(Color.BLACK);
		    	}
			}
			else if(field.getType().equals("String") || field.getType().equals("Number"))
			{
				String ctrl = "";
				
				if(field.getType().equals("Number"))
					ctrl = getString(R.string.numeric_hint);
				else
					ctrl = getString(R.string.text_hint);
				
				EditText text = (EditText) views.get(i).findViewById(R.id.row_activar_conta_option_selected);
				
				// A text row still showing its placeholder counts as empty.
				if(field.isRequired() && text.getText().toString().equals(ctrl))
				{
					if(!hasfocus)
					{
						text.requestFocus();
						hasfocus = true;
					}
					
					((TextView) views.get(i).findViewById(R.id.row_activar_conta_text)).setTextColor(Color.RED);
					control = getString(R.string.vermelhos_obrigatorio);
				}
				else
				{
					((TextView) views.get(i).findViewById(R.id.row_activar_conta_text)).setTextColor(Color.BLACK);
				}
			}
		}
		
		if(control.length() > 0)
		{
			// ERROS
			Toast.makeText(getApplicationContext(),
	    		control, Toast.LENGTH_SHORT).show();
		}
		else
		{
			goEcraRespectivo();
		}
	}
    
    /**
     * Picks the same destination as goBack, but only builds the intent; EditAdTask starts it after
     * a successful save.
     */
    private void goEcraRespectivo() 
	{
    	String destino = getString(R.string.str_package) + ".MYCLASSIFIEDADS"; 
		switch(on_close)
		{
			case 72:
				destino = getString(R.string.str_package) + ".MYCLASSIFIEDADS";
				break;
			default:
				destino = getString(R.string.str_package) + ".MYCLASSIFIEDADDETAILS";
				break;
		}
		
		Intent itemintent = new Intent(destino);
		
		submitAd(itemintent, false);
	}
	
	// **********************************************************************************************************************************************************************************
    //	WEBSERVICES
	private void submitAd(Intent itemintent, Boolean activar)
	{
		// The cancel listener stops the task and closes its dialog; onPostExecute then does not
		// run, so the screen stays open.
		EditAdTask editAdTask = new EditAdTask();
		editAdTask.itemintent = itemintent;
        editAdTask.execute();
        
        final EditAdTask editAdTask_Final = editAdTask;
        
        editAdTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				editAdTask_Final.cancel(true);
				editAdTask_Final.progressDialog.dismiss();
			}
		});
	}
	
	/**
	 * Sends the edited ad, deletes and uploads photos, updates the main photo and re-fetches the
	 * ad, all in doInBackground. Progress text reaches the dialog through actualizaDialogo, and
	 * onPostExecute reports the outcome or navigates.
	 */
	private class EditAdTask extends AsyncTask < Object, Object, Object >
    {
    	private ProgressDialog progressDialog = new ProgressDialog(EditAd.this);
    	private Boolean noConnection = false;
    	private Boolean showAlerta = false;
    	
    	/**
    	 * Created in onPreExecute on the UI thread, so messages sent from doInBackground update
    	 * the dialog on the UI thread.
    	 */
    	private Handler actualizaDialogo;
    	
    	private EditAd_ws editAd;
    	private ManageAdImage manageAdImage;
    	private GetMyAd getMyAd;
    	
    	private String adAuthenticationToken;
    	private String adPublicKey;
    	
    	private Intent itemintent;
    	
    	/**
    	 * Does nothing but set noConnection when there is no connection. Any exception while
    	 * building the JSON is swallowed, and whatever was built is still sent.
    	 */
    	@Override
        protected Object doInBackground( final Object... args )
        {
    		if (Utils.checkConnection(EditAd.this)) 
            {
    			editAd = new EditAd_ws(EditAd.this);
    			editAd.setApplicationKey(getString(R.string.ws_applicationKey));
    			
    			getMyAd = new GetMyAd(EditAd.this);
    		
    			JSONObject ad = new JSONObject();
    			
    			try 
    			{	
    				ad.put("AdPublicKey", anuncio.getAdPubKey());
    				ad.put("IdRegion", idPais);
    				ad.put("IdCategory", anuncio.getSubCategory());
    				ad.put("Latitude", "");
    				ad.put("Longitude", "");
    				
    				// The last entry of fields is the synthetic ad-type field, whose selected
    				// value is "true" or "false".
    				ad.put("IsTrade", fields.get(fields.size()-1).getSelectedValues().get(0).getValue());
    
    				JSONArray categories = new JSONArray();
    				JSONObject category = new JSONObject();
    				// List-type fields send their selected values joined by ", ", for example
    				// values "3" and "7" become "3, 7". Text rows send their text unless it is
    				// empty or the placeholder.
    				for(int i=0; i < fields.size(); i++) 
    				{
    					category = new JSONObject();
    					
    					if(!fields.get(i).getType().equals("String") && !fields.get(i).getType().equals("Number"))
    					{
    						if(fields.get(i).getSelectedValues().size() > 0 && !fields.get(i).getIdField().equals("-2"))
	    	                {
		    	                category.put("IdField", fields.get(i).getIdField());
		    	                String valores = "";
		    	                for(Value v : fields.get(i).getSelectedValues())
		    	                	valores += (valores.length() > 0 ? ", " : "") + v.getValue();
		    	                category.put("ValueField", valores);
		    	                categories.put(category);
	    	                }
    					}
    					else
    					{
    						String control = "";
    						if(fields.get(i).getType().equals("Number"))
    							control = getString(R.string.numeric_hint);
    						else
    							control = getString(R.string.text_hint);
    						

    						EditText text = (EditText) views.get(i).findViewById(R.id.row_activar_conta_option_selected);
    						
    						if(text.getText().length() > 0 && !text.getText().toString().equals(control))
	    					{
		    	                category.put("IdField", fields.get(i).getIdField());
		    	                category.put("ValueField", text.getText());
		    	                categories.put(category);
	    					}
    					}
    				}
    				
    				ad.put("CategoryFields", categories);
    				
    			}
    			catch (Exception e) 
    	    	{
    			}
    			
    			editAd.setAd(ad);

    			
    			Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("msg",  getString(R.string.uploading_details));
				msg.setData(b);
				
				actualizaDialogo.sendMessage(msg);
				editAd.execute();
				
				// Read before the success check so onPostExecute can show the generic service
				// alert in place of a field error.
				showAlerta = editAd.getShowAlerta();
    			if(editAd.getSuccess())
    			{
    				adAuthenticationToken = Homepage.userToken;
    				adPublicKey = editAd.getAdPublicKey();
    				
    				if(imgs_eliminar.size() > 0 || imgs_adicionar.size() > 0)
    				{	
    					// APAGAR FOTOS
						for(int i=0; i<imgs_eliminar.size(); i++)
						{
		    				msg = new Message();
							b = new Bundle();
							
		    				b.putString("msg", getString(R.string.eliminando_image) +" "+ (i+1) +"/"+imgs_eliminar.size());
		    				msg.setData(b);
		    				
		    				actualizaDialogo.sendMessage(msg);
		    				
		    				System.gc();
		    				
			    			manageAdImage = new ManageAdImage();
			    			manageAdImage.setApplicationKey(getString(R.string.ws_applicationKey));
			    			manageAdImage.setAdAuthenticationToken(adAuthenticationToken);
			    			manageAdImage.setAdPublicKey(adPublicKey);
			    			manageAdImage.setOperation("delete");
			    			manageAdImage.setImageId(imgs_eliminar.get(i));
			    			manageAdImage.execute();
								    			
			    			manageAdImage = null;					
						}
						
						// ADICIONAR FOTOS
						int order = anuncio.getPhotos().size() - imgs_eliminar.size();
						// Numbering continues after the photos that remain. Example: 5 photos with
						// 2 deleted and 3 added uploads them with orders 3, 4 and 5.
						for(int i=0; i<imgs_adicionar.size(); i++)
						{
							msg = new Message();
							b = new Bundle();
							
		    				b.putString("msg", getString(R.string.uploading_image) +" "+ (i+1) +"/"+imgs_adicionar.size());
		    				msg.setData(b);
		    				
		    				actualizaDialogo.sendMessage(msg);
		    				
		    				System.gc();
		    				
		    				manageAdImage = new ManageAdImage();
			    			manageAdImage.setApplicationKey(getString(R.string.ws_applicationKey));
			    			manageAdImage.setAdAuthenticationToken(adAuthenticationToken);
			    			manageAdImage.setAdPublicKey(adPublicKey);
			    			manageAdImage.setOperation("insert");
			    			manageAdImage.setOrder(String.valueOf(order));
			    			
			  
		    				// Each entry is a local path, shrunk to fit 1024 by 768, then
		    				// base64-encoded.
		    				manageAdImage.setImageBase64(Utils.encodeImage(Utils.ShrinkBitmap(EditAd.imgs_adicionar.get(i), max_width, max_height)));
		    				
							manageAdImage.execute();
							
							manageAdImage = null;
		    				
							order++;
						}
    				}
					
					try
					{
						// The image id is the file name without extension, so
						// ".../anuncios/abc.jpg" gives "abc". An empty path makes substring throw,
						// and the catch skips the main-photo update.
						String new_main_photo = EditAd.paths.get(mainPhoto).substring(EditAd.paths.get(mainPhoto).lastIndexOf("/")+1, EditAd.paths.get(mainPhoto).lastIndexOf("."));
						if(!new_main_photo.equals(main_photo_original))
						{
							msg = new Message();
							b = new Bundle();
							
		    				b.putString("msg", getString(R.string.actualizando_image));
		    				msg.setData(b);
		    				
		    				actualizaDialogo.sendMessage(msg);
		    				
		    				System.gc();
		    				manageAdImage = new ManageAdImage();
			    			manageAdImage.setApplicationKey(getString(R.string.ws_applicationKey));
			    			manageAdImage.setAdAuthenticationToken(adAuthenticationToken);
			    			manageAdImage.setAdPublicKey(adPublicKey);
			    			manageAdImage.setOperation("update");
			    			// The chosen photo is moved to order 1 and flagged main.
			    			manageAdImage.setOrder("1");
			    			manageAdImage.setIsMain("true");
			    			manageAdImage.setImageId(new_main_photo);
							manageAdImage.execute();
							
							manageAdImage = null;
						}
					}
					catch(Exception e)
					{
						
					}
					
					msg = new Message();
					b = new Bundle();
					
    				b.putString("msg", getString(R.string.actualizando_anuncio));
    				msg.setData(b);
    				
    				actualizaDialogo.sendMessage(msg);
					
    				// Re-fetches the ad so the other screens receive the server's version.
    				getMyAd.setApplicationKey(getString(R.string.ws_applicationKey));
					getMyAd.setAdPublickey(anuncio.getAdPubKey());
		    			
					getMyAd.execute();
    			}
			
            }
            else
            {
                noConnection = true;
            }
            return null;
        }

		/**
		 * Runs on the UI thread before doInBackground, so the handler and dialog exist before any
		 * progress message is sent.
		 */
		@Override
		protected void onPreExecute() 
		{
			actualizaDialogo = new Handler() 
			{
				@Override
				public void handleMessage(Message msg) 
				{
					String mensagem = "";
					Bundle b = msg.getData();
					if(b!=null)
					{
						mensagem = b.getString("msg");
					}
					
					progressDialog.setMessage(mensagem);
				}
			};
			
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
			
			noConnection = false;
		}

		/**
		 * Checks run in order: no connection, then service alert, then success, and only then the
		 * error code.
		 */
		@Override
		protected void onPostExecute(Object result) 
		{
			progressDialog.dismiss();
			if(noConnection)
			{
				connectionDialog.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
			}
			else if(showAlerta)
			{
				alertDialog.setMessage(getString(R.string.erro_webservices));
				alertDialog.show();
			}
			else if(editAd.getSuccess())
			{
				// fields is cleared on success so its rows and the synthetic ad-type field are not
				// kept for the next screen.
				fields.clear();
				
				if(getMyAd.getSuccess())
    			{
					anuncio = getMyAd.getAnuncio();
		    		
					// The refreshed ad replaces the copy held by the screen this edit came from.
					// If the re-fetch failed, the screen still navigates but nothing is replaced.
					if(edit_from == FROM56)
					{
						NewAd_Step6C.anuncio = getMyAd.getAnuncio();
					}
					else if(edit_from == FROM72)
					{
		    			// Only the group index is checked against the list size.
		    			if(MyClassifiedAds.grupos.size() > currentGroup)
				    	{
	    					MyClassifiedAds.grupos.get(currentGroup).getAnuncios().set(currentAd, getMyAd.getAnuncio());
				    	}
					}
					else if(edit_from == FROM77)
					{
						ContactReceivedDetails.anuncio = getMyAd.getAnuncio();
					}
    			}
				
				Bundle b = new Bundle();
				b.putString("email", field_email.getText().toString());
	        	itemintent.putExtra(Intent.EXTRA_INTENT, b);
				
				itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(itemintent);	
				
				finish();
			}
			else
			{
				String error_msg = getString(R.string.erro_webservices);
				try
	        	{		
					// The message is looked up by reflection as the string resource "error_code_"
					// plus the service code, for example error_code_N; if there is no such
					// resource the generic message stays.
					int id = R.string.class.getField("error_code_" +editAd.getErrorCode()).getInt(new Integer(0));
					error_msg = getString(id);
	        	}
				catch (Exception e){}
				
				alertDialog.setMessage(error_msg);
				alertDialog.show();
			}
		}
    }
	
	/**
	 * Loads a field's options behind a cancellable dialog, then opens its picker. A cancelled
	 * AsyncTask does not call onPostExecute, so no picker opens after a cancel.
	 */
	private class FieldsTask extends AsyncTask < Object, Object, Object >
    {
    	private ProgressDialog progressDialog = new ProgressDialog(EditAd.this);
    	private int position;
    	
    	@Override
        protected Object doInBackground( final Object... args )
        {
    		preparaField(position);
    		
            return 1;
        }

		@Override
		protected void onPreExecute() 
		{
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
		}

		@Override
		protected void onPostExecute(Object result) 
		{
			progressDialog.dismiss();
			goField(position);
			
		}
    }
	
	/**
	 * Loads a dependent field's options only to decide whether its row should be shown.
	 */
	private class HasValuesTask extends AsyncTask < Object, Object, Object >
    {
    	private ProgressDialog progressDialog = new ProgressDialog(EditAd.this);
    	private int position;
    	
    	@Override
        protected Object doInBackground( final Object... args )
        {
    		preparaField(position);
    		
            return 1;
        }

		@Override
		protected void onPreExecute() 
		{
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Object result) 
		{
			progressDialog.dismiss();
			// A field with no options is hidden along with the separator at the same index, when
			// that index exists in linhas.
			if(fields.get(position).getValues().size() == 0)
			{
	    		views.get(position).setVisibility(View.GONE);
	    		
	    		if(position < linhas.size())
	    			linhas.get(position).setVisibility(View.GONE);
			}
			else
			{
				views.get(position).setVisibility(View.VISIBLE);
				
				if(position < linhas.size())
	    			linhas.get(position).setVisibility(View.VISIBLE);
			}
		}
		
    }
    // **********************************************************************************************************************************************************************************
	// PHOTOS
	private void loadPhotos() 
	{
		// First pass: at most the first four photos, which fill the thumbnails. Example: 6 photos
		// give to = 4, and 2 photos give to = 2.
		loadPhotosTask = new LoadPhotosTask();
		
		loadPhotosTask.photos = new ArrayList<Photo>();
		loadPhotosTask.photos.addAll(anuncio.getPhotos());
		loadPhotosTask.to = loadPhotosTask.photos.size() <= 4 ? loadPhotosTask.photos.size() : 4;
		loadPhotosTask.img_url = anuncio.getPhotosUrlTemplate();
		loadPhotosTask.execute();
	}
	
	/**
	 * Second pass from index 4 to the end, started when the photo editor opens. It replaces
	 * loadPhotosTask, so onActivityResult can cancel this task.
	 */
	private void loadOutrasPhotos() 
	{
		loadPhotosTask = new LoadPhotosTask();
		
		loadPhotosTask.photos = new ArrayList<Photo>();
		loadPhotosTask.photos.addAll(anuncio.getPhotos());
		loadPhotosTask.from = 4;
		loadPhotosTask.to = loadPhotosTask.photos.size();
		loadPhotosTask.img_url = anuncio.getPhotosUrlTemplate();

		loadPhotosTask.execute();
	}
    
	/**
	 * Downloads photos in [from, to) into dir, skipping files already present, and publishes each
	 * index. onProgressUpdate then decodes the file into the shared lists on the UI thread.
	 */
	private class LoadPhotosTask extends AsyncTask < Object, Integer, Object >
	{
		public ArrayList<Photo> photos;
		public String img_url;
		/**
		 * When true, onProgressUpdate ignores every published index.
		 */
		public Boolean cancel = false;
		/**
		 * Handshake with the UI thread: set true for a photo already held by the ad, and reset in
		 * onProgressUpdate. The loop waits on it before the next index, and volatile makes the UI
		 * thread's write visible here.
		 */
		private volatile Boolean fromCache = false;
		private int from = 0;
		private int to = 0;
		
		@Override
	    protected Object doInBackground( final Object... args )
	    {
			if (Utils.checkConnection(EditAd.this))
            {
				for(int i=from; i < to; i++)
				{	
					while(fromCache && !isCancelled());
					// Indexes already in the ad's image list are published without a download.
					if(i < anuncio.getImgs().size())
					{
						fromCache = true;
						publishProgress(i);
						continue;
					}
					
					fromCache = false;
					try
					{	
						// A file already in the cache is reused and only published again.
						String pathName = dir + "/"+ photos.get(i).getImageId() +".jpg"; 
						File dir_img = new File(pathName);
						if(!dir_img.exists())
						{
							// Photos are fetched at size "s" through the URL template.
							String str_url = img_url.replace("{Size}","s");
							str_url = str_url.replace("{ImageID}",photos.get(i).getImageId());
		
							URL url = new URL(str_url);
								
							URLConnection connection = url.openConnection();
				            InputStream is = connection.getInputStream();
				            BufferedInputStream bis = new BufferedInputStream(is, 8190);
				            // 50 is only the starting capacity; the buffer grows as each byte is
				            // appended.
				            ByteArrayBuffer baf = new ByteArrayBuffer(50);
				            int current = 0;
				            while ((current = bis.read()) != -1) 
				            {
				                baf.append((byte) current);
				            }
				        
				            byte[] imageData = baf.toByteArray();
				            
				            // The bytes are decoded and re-encoded as JPEG before being written,
				            // rather than stored as downloaded.
				            saveImage(imageData, photos.get(i).getImageId() +".jpg");
						}
			            publishProgress(i);
					}
					catch (Exception e) 
					{}
				}
            }
			
            return null;
	    }
		
		/**
		 * Runs on the UI thread for each published index. Any exception here is swallowed, so a
		 * bad photo keeps its empty slot.
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) 
		{
			if(!cancel)
			{
				try
				{
					// Releases the background loop waiting on fromCache.
					fromCache = false;
					
					// set works only because preparaPhotos already added one slot per photo.
					paths.set(progress[0], dir + "/"+ photos.get(progress[0]).getImageId() +".jpg"); 
					imgs.set(progress[0], BitmapFactory.decodeFile(paths.get(progress[0])));
					
					if(editing_fotos)
					{
						EditFotos.handlerEditAd.sendEmptyMessage(0);
					}
					
					// Only indexes 0 to 3 have thumbnails; showImage counts slots from 1.
					if(progress[0] < 4)
					{
						showImage(progress[0]+1);
					}
					
					if(ViewPhoto.visible)
					{
						ViewPhoto.handler_photos.sendEmptyMessage(0);
					}
				}
				catch(Exception e)
				{	
				}
			}
		}
		
		@Override
		protected void onPostExecute(Object result) 
		{
		}
	}
    
	/**
	 * Decodes imageData and writes it into dir as a JPEG at quality 90, then recycles the bitmap.
	 * Write errors are swallowed and leave no usable file.
	 */
	private void saveImage(byte[] imageData, String fileName)
	{
		File sdImageMainDirectory = new File(dir, fileName);
        int quality = 90;
        
		Bitmap myImage;
		myImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

    	try 
        {
        	FileOutputStream fileOutputStream = new FileOutputStream(sdImageMainDirectory);
        	BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream, 8190);
        	myImage.compress(CompressFormat.JPEG, quality, bos);
        	bos.flush();
        	bos.close();
        	
        } 
        catch (Exception e) 
        {
        }
        
        myImage.recycle();
        System.gc();
	}
	
	/**
	 * Shows photo slot pos, counted from 1 to 4, for imgs index pos-1. The image and spinner views
	 * are found by reflection from their resource names; for example, pos 3 uses
	 * new_ad_step5_img3, new_ad_step5_progress3 and imgs.get(2).
	 */
	private void showImage(int pos) 
	{
		int viewId = 0;
		try
		{
			viewId = R.id.class.getField("new_ad_step5_img" + String.valueOf(pos)).getInt(new Integer(0));
		}  
		catch (Exception e){}
		
		ImageView img_view = (ImageView) findViewById(viewId);
		
		img_view.setImageResource(R.drawable.no_foto_big);
		
		// The placeholder stays when the slot does not exist or its photo is not decoded yet.
		if(imgs.size() >= pos)
		{
			if(imgs.get(pos-1) != null)
			{
				img_view.setImageBitmap(imgs.get(pos-1));
			}
		}
		
		img_view.setVisibility(View.VISIBLE);
		
		try
		{
			viewId = R.id.class.getField("new_ad_step5_progress" + String.valueOf(pos)).getInt(new Integer(0));
			findViewById(viewId).setVisibility(View.GONE);
		}  
		catch (Exception e){}
	}
	
	/**
	 * Sets every thumbnail to the placeholder and, for each of the first n photos up to four,
	 * hides its image and shows its spinner until showImage runs. It then creates one empty path
	 * and null bitmap per photo and records which one is main.
	 */
	private void preparaPhotos()
	{
		((ImageView) findViewById(R.id.new_ad_step5_img4)).setImageResource(R.drawable.no_foto_big);
		((ImageView) findViewById(R.id.new_ad_step5_img3)).setImageResource(R.drawable.no_foto_big);
		((ImageView) findViewById(R.id.new_ad_step5_img2)).setImageResource(R.drawable.no_foto_big);
		((ImageView) findViewById(R.id.new_ad_step5_img1)).setImageResource(R.drawable.no_foto_big);
		

		// The nesting means n photos show exactly min(n, 4) spinners.
		if(anuncio.getPhotos().size() > 0)
		{
			findViewById(R.id.new_ad_step5_img1).setVisibility(View.INVISIBLE);
			findViewById(R.id.new_ad_step5_progress1).setVisibility(View.VISIBLE);
	
			if(anuncio.getPhotos().size() > 1)
			{
				findViewById(R.id.new_ad_step5_img2).setVisibility(View.INVISIBLE);
				findViewById(R.id.new_ad_step5_progress2).setVisibility(View.VISIBLE);

				if(anuncio.getPhotos().size() > 2)
				{
					findViewById(R.id.new_ad_step5_img3).setVisibility(View.INVISIBLE);
					findViewById(R.id.new_ad_step5_progress3).setVisibility(View.VISIBLE);

					if(anuncio.getPhotos().size() > 3)
					{
						findViewById(R.id.new_ad_step5_img4).setVisibility(View.INVISIBLE);
						findViewById(R.id.new_ad_step5_progress4).setVisibility(View.VISIBLE);
					}
				}
			}
		}
		
		// These slots must exist before LoadPhotosTask calls set on them.
		paths = new ArrayList<String>();
		imgs = new ArrayList<Bitmap>();
		for(int i=0; i < anuncio.getPhotos().size(); i++)
		{
			paths.add("");
			imgs.add(null);
			// If no photo is flagged main, mainPhoto stays at the 0 set in onCreate.
			if(anuncio.getPhotos().get(i).getIsMain())
			{
				main_photo_original = anuncio.getPhotos().get(i).getImageId();
				mainPhoto = i;
			}
		}
	}
	
	/**
	 * Sends the broadcast action registered in onCreate, so the receiver calls goBack and this
	 * screen returns to the ads list or details screen rather than opening a login screen.
	 */
	@Override
	public void goLogin() 
	{
		// LOGIN
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.wow.AdClip.GOMYADS");
 		sendBroadcast(broadcastIntent);
	}
}
