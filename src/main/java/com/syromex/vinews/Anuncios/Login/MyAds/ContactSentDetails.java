/*
 * Shows one contact from the shared list Adapter_ContactsReceived.contacts, chosen by position,
 * next to a summary row for the ad held in the static anuncio field. The previous and next buttons
 * step through the list in a circle. When the newly shown contact belongs to a different ad,
 * GetAdTask fetches that ad in the background and redraws the row. An open contact shows a result
 * spinner, and closing it runs SetContactResultTask, which on success writes the new state back
 * into the shared list and redraws. Leaving through the back key or the GOMYADS broadcast
 * unregisters the receiver and returns to the contacts-sent screen.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Adapters.Adapter_ContactsReceived;
import com.syromex.vinews.Anuncios.Login.Login;
import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Objects.ImageLoader;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Webservices.GetAd;
import com.syromex.vinews.Anuncios.Webservices.SetContactSentResult;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.util.Map;

public class ContactSentDetails extends MainActivity {
	/**
	 * Index into Adapter_ContactsReceived.contacts of the contact on screen. It comes from the
	 * starting bundle and the buttons keep it within 0..size-1.
	 */
	private int position = 0;
	/**
	 * Map at position, refreshed by updateScreen. Every key this screen reads is assumed present,
	 * since values are dereferenced without null checks.
	 */
	private Map<String, String>  contact;
	/**
	 * Static, so the caller fills it before starting this screen. onCreate draws it without
	 * fetching, and GetAdTask replaces it.
	 */
	public static Anuncio anuncio		= new Anuncio();
	/**
	 * Public key of the ad now in anuncio. getDetalhesAnuncio compares against it to skip fetching
	 * an ad that is already shown.
	 */
	private String _prevAdPublicKey		= "";
	private ImageLoader imageLoader;
	private SetContactSentResult setContactSentResult ;
	private GetAd getAd ;
	private Spinner spinner_resultado;
	
	private TextView contador;
	private ImageButton bt_prev;
	private ImageButton bt_next;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_ads_contact_received_details);
		
		
		// Records this screen's action in the static Login.intent. onResume sets it again so it
		// points here whenever the screen returns to the front.
		Login.intent = new Intent(getString(R.string.str_package)+".CONTACTSENTDETAILS");
		
		this.getAd = new GetAd(this);
		this.getAd.setApplicationKey(getString(R.string.ws_applicationKey));
		
		
		this.setContactSentResult = new SetContactSentResult();
		this.setContactSentResult.setApplicationKey(getString(R.string.ws_applicationKey));
		
		
		
		Intent startingIntent = getIntent();
		// Verifica se a posição vem de alguma activity
		if (startingIntent != null) {
			Bundle b = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
			// Without an intent or bundle, position stays 0 and the first contact is shown.
			if (b != null) {
				position = b.getInt("position");

			}
		}
		
		
		_prevAdPublicKey = anuncio.getAdPubKey();
		
		// The shared list must hold more than position entries, or get throws
		// IndexOutOfBoundsException.
		contact = Adapter_ContactsReceived.contacts.get(position);
		
		imageLoader=new ImageLoader(getApplicationContext());
	
		// Only the ad row is drawn here. The contact details are filled in by onResume through
		// updateScreen.
		updateRowAnuncio();
		
		contador = (TextView)findViewById(R.id.contact_received_details_text_tag);
		
		bt_prev = (ImageButton)findViewById(R.id.contact_received_details_bt_anterior);
		bt_prev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Wraps around: with 5 contacts, previous from 0 goes to 4, and next from 4 goes
				// back to 0.
				if (position>0){
					position--;
				}else{
					position = Adapter_ContactsReceived.contacts.size()-1;
				}
				// The fetch runs asynchronously while updateScreen runs at once, so the contact
				// details change before the ad row does.
				getDetalhesAnuncio(position);
				updateScreen();
			}
		});
		
		bt_next = (ImageButton)findViewById(R.id.contact_received_details_bt_seguinte);
		bt_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (position<Adapter_ContactsReceived.contacts.size()-1){
					position++;
				}else{
					position = 0;
				}
				getDetalhesAnuncio(position);
				updateScreen();
			}
		});
		
		findViewById(R.id.contact_received_details_bt_close_contact).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// The selected index itself is the result code sent to the service, and the
					// item's label becomes the stored ClosingState.
					if (spinner_resultado.getSelectedItemPosition()>0){//selecionou algo, ignora o 0
						closeContact(String.valueOf(spinner_resultado.getSelectedItemPosition()),spinner_resultado.getSelectedItem().toString());
					}else{
						alertDialog.setMessage(getString(R.string.no_option_selected));
						alertDialog.show();
					}
				}
			}
		);
		
		
		

		// permite aceder ao anúncio específico através do click (abre o
		// anúncio)
		LinearLayout layout = (LinearLayout) findViewById(R.id.contact_received_details_row_ad);
		layout.findViewById(R.id.row_ad_layout_corpo).setClickable(true);
		layout.findViewById(R.id.row_ad_layout_corpo).setFocusable(true);
		layout.findViewById(R.id.row_ad_layout_corpo).setEnabled(true);
		layout.findViewById(R.id.row_ad_layout_corpo).setOnClickListener(
		new View.OnClickListener() {
			public void onClick(View v) {											
				
				Intent itemintent = new Intent(getString(R.string.str_package)+".CLASSIFIEDADHISTORICO");
				Bundle b = new Bundle();
				// Always passes position 0 with the fixed origin code, whatever contact is shown.
				b.putInt("position", 0);
				b.putInt("from", 0x4f);//0x4f=My Ads -> Contacts Sent
				itemintent.putExtra(Intent.EXTRA_INTENT, b);
				startActivity(itemintent);
				
			}
		});
		
		
		
		/* Cria o BroadCaster do Login */
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.wow.AdClip.GOMYADS");
		// Listens for the same action that goLogin broadcasts, so a login redirect from this
		// screen ends in goBack.
		bReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				goBack();
			}
		};
		registerReceiver(bReceiver, intentFilter);
		
		alertDialog.setTitle(R.string.contacts_sent);

		configBotaoLevelMenu();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	        // Requiring repeat count 0 stops a held back key from calling goBack more than once.
	        if ((keyCode == KeyEvent.KEYCODE_BACK)  && (event.getRepeatCount() == 0)) 
	        {
	        	goBack();
	        	return true;
	        }
	        return super.onKeyDown(keyCode, event);
	}
	
	private void goBack(){
		// unregisterReceiver throws IllegalArgumentException when the receiver is already gone,
		// for example on a second goBack. Any exception is swallowed here.
		try{
			unregisterReceiver(bReceiver);
		}catch(Exception e){}

		Intent itemintent = new Intent(getString(R.string.str_package)+".CONTACTSSENT");
		// REORDER_TO_FRONT brings an existing contacts-sent activity forward instead of stacking a
		// new one, and finish then removes this screen.
		itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(itemintent);
		finish();
	}
	
	@Override
	protected void onResume(){
		super.onResume();

		bt_prev.setAlpha(255);
		bt_prev.setClickable(true);
		bt_prev.setFocusable(true);
		bt_prev.setEnabled(true);
		
		bt_next.setAlpha(255);
		bt_next.setClickable(true);
		bt_next.setFocusable(true);
		bt_next.setEnabled(true);
		
		Login.intent = new Intent(getString(R.string.str_package)+".CONTACTSENTDETAILS");
		
		updateScreen();
		
		
		setLevelMenuSelected(A_LOGIN);
	}

	
	private void updateScreen() {

		// Rebuilds every detail row from scratch. removeAllViews keeps rows from piling up on each
		// navigation.
		contact = Adapter_ContactsReceived.contacts.get(position);// actualiza o
																//		 contacto

		TableLayout table_mensagem = (TableLayout) findViewById(R.id.contact_received_details_table_detalhes_mensagem);
		table_mensagem.removeAllViews();

		addElementResult(this.getString(R.string.request), contact.get("NrContact"), table_mensagem);
		String closingState="";
		// A ClosingState that is the text "null" or empty is shown with the open label.
		if (contact.get("ClosingState").equals("null")|| contact.get("ClosingState").length()==0){
			closingState = getString(R.string.open);
		}else{
			closingState	= contact.get("ClosingState"); 
		}
		addElementResult(this.getString(R.string.status), closingState, table_mensagem);
		
		// The trailing newline leaves a blank line after the date row.
		addElementResult(this.getString(R.string.date), contact.get("Date")+"\n", table_mensagem);
		
		addElementResult(this.getString(R.string.name), contact.get("Name"), table_mensagem);

		// The phone row is left out when the phone is empty or contains the text "null".
		if (contact.get("Phone").length()>0 && !contact.get("Phone").contains("null") ){
			addElementResult(this.getString(R.string.telefone), contact.get("Phone"), table_mensagem);
		}
		
		if (contact.get("Message").length()>0){
			findViewById(R.id.contact_received_details_layout_mensagem).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.contact_received_details_field_msg)).setText(contact.get("Message").toString());
		}else{
			findViewById(R.id.contact_received_details_layout_mensagem).setVisibility(View.GONE);
		}
		
		
		

		// Counter is 1-based: position 2 of 5 contacts shows "3/5".
		contador.setText(String.valueOf(position+1)+"/"+String.valueOf(Adapter_ContactsReceived.contacts.size()));
		
		// IdClosingState "0" means open. The spinner adapter is recreated on every redraw, so the
		// selection resets to index 0.
		if (contact.get("IdClosingState").equals("0")){
			//só activa o combo no caso do item estar aberto
			findViewById(R.id.contact_received_details_layout_combo).setVisibility(View.VISIBLE);
			
			spinner_resultado = (Spinner)findViewById(R.id.contact_received_details_spinner_result);
			
			ArrayAdapter<CharSequence> adapter_resultado = ArrayAdapter.createFromResource(this, R.array.close_contact_array, android.R.layout.simple_spinner_item);
			adapter_resultado.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner_resultado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3){
					
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			spinner_resultado.setAdapter(adapter_resultado);
		}else{
			findViewById(R.id.contact_received_details_layout_combo).setVisibility(View.GONE);
		}
	}

	
	private void updateRowAnuncio() {
		// change the row
		LinearLayout tempView = (LinearLayout) findViewById(R.id.contact_received_details_row_ad);

		((TextView) tempView.findViewById(R.id.row_ad_title)).setText(anuncio
				.getTemplateTitle());
		((TextView) tempView.findViewById(R.id.row_ad_description))
				.setText(anuncio.getTemplateLine1());
		((TextView) tempView.findViewById(R.id.row_ad_category))
				.setText(anuncio.getTemplateLine2());
		((TextView) tempView.findViewById(R.id.row_ad_price)).setText(anuncio
				.getDisplayPrice());
		((TextView) tempView.findViewById(R.id.row_ad_price))
				.setTypeface(Homepage.face_bold);

		ImageView image_row = (ImageView) tempView
				.findViewById(R.id.row_ad_image);
		LinearLayout layout_loading_row = (LinearLayout) tempView
				.findViewById(R.id.row_ad_layout_loading);

		if (anuncio.getImageThumbId() != null) {
			if (anuncio.getImageThumbId().length() > 0) {
				// Fills the URL template: "{Size}" becomes "s" and "{ImageID}" becomes the
				// thumbnail id. For example, a template ending "{ImageID}_{Size}.jpg" with id 12
				// ends "12_s.jpg".
				String str_url = anuncio.getPhotosUrlTemplate().replace(
				"{Size}", "s");
				str_url = str_url.replace("{ImageID}", anuncio.getImageThumbId());
				image_row.setTag(str_url);

				imageLoader.DisplayImage(str_url, this, image_row,
						layout_loading_row);
			} else {
				// An empty thumbnail id, like a null one below, shows the no_foto placeholder and
				// hides the loading layout.
				image_row.setImageResource(R.drawable.no_foto);
				layout_loading_row.setVisibility(View.INVISIBLE);
				image_row.setVisibility(View.VISIBLE);
			}
		} else {
			image_row.setImageResource(R.drawable.no_foto);
			layout_loading_row.setVisibility(View.INVISIBLE);
			image_row.setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * Inflates one label/value row and appends it to the table. desc must be non-null because
	 * equals is called on it, and the text "null" is shown as empty.
	 */
	public void addElementResult(String tag, String desc, TableLayout table_info){
    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//get a reference to the included layout's views, and change some stuff
		View layout = inflater.inflate(R.layout.row_product_desciption, null);
		TextView t1 =(TextView)layout.findViewById(R.id.product_desc_label);
		t1.setText(tag+": ");
		TextView t2 =(TextView)layout.findViewById(R.id.product_desc_value);
		t2.setText(desc.equals("null")?"":desc);
		
		table_info.addView(layout);
    }
	
	/**
	 * Fetches the ad for getAd's current public key off the UI thread, then updates anuncio and
	 * the row on the main thread.
	 */
	private class GetAdTask extends AsyncTask<Object, Object, Object> {
		private ProgressDialog progressDialog = new ProgressDialog(
				ContactSentDetails.this);
		private Boolean noConnection = false;

		@Override
		protected Object doInBackground(Object... params) {
			// The connection check runs on the background thread and reports through noConnection,
			// which onPostExecute reads.
			if (Utils.checkConnection(ContactSentDetails.this)) {
				getAd.execute();
			}else{
				noConnection = true;
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
			
			// Reset on every run so a stale failure flag cannot carry over.
			noConnection = false;
		}

		@Override
		protected void onPostExecute(Object result) {
			progressDialog.dismiss();
			
			if (noConnection){
				connectionDialog.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
			} else if (getAd.getShowAlerta()) {
				alertDialog.setMessage(getString(R.string.erro_webservices));
				alertDialog.show();
			} else {
				anuncio = getAd.getAnuncio();
				// Storing the new key lets later navigation among contacts of the same ad skip the
				// fetch. It changes only on success, so a failed ad is fetched again next time.
				_prevAdPublicKey = anuncio.getAdPubKey();
				updateRowAnuncio();
			}
			

		}
	}
	
	private void getDetalhesAnuncio(int pos){
		// Compares with the ad shown. Equal keys mean nothing is fetched and the row stays as it
		// is.
		if (!_prevAdPublicKey.equals(Adapter_ContactsReceived.contacts.get(pos).get("AdPublicKey"))){
			getAd.setAdPublickey(Adapter_ContactsReceived.contacts.get(pos).get("AdPublicKey"));
			
			final GetAdTask getAdTask = new GetAdTask();
			getAdTask.execute();
			
			// execute has already run onPreExecute and shown the dialog, so the listener is
			// attached to a visible dialog. After cancel(true), onPostExecute is not called and
			// anuncio stays unchanged.
			getAdTask.progressDialog
			.setOnCancelListener(new DialogInterface.OnCancelListener() { 
						public void onCancel(DialogInterface dialog) {
							getAdTask.cancel(true);
							getAdTask.progressDialog.dismiss();
						} 
					});
		}
			
	}
	
	private void closeContact(String contactResult, String estado){
		final SetContactResultTask setContactResultTask = new SetContactResultTask();
		// Both fields are set before execute so doInBackground and onPostExecute see them.
		setContactResultTask.contactResult = contactResult;
		setContactResultTask.estado = estado;
		setContactResultTask.execute();
		
		setContactResultTask.progressDialog
		.setOnCancelListener(new DialogInterface.OnCancelListener() { 
					public void onCancel(DialogInterface dialog) {
						setContactResultTask.cancel(true);
						setContactResultTask.progressDialog.dismiss();
					} 
				});
	}
	
	/**
	 * Sends the chosen result for the shown contact's ContactPublicKey, then applies or reports
	 * the outcome on the main thread.
	 */
	private class SetContactResultTask extends AsyncTask<Object, Object, Object> {
		private ProgressDialog progressDialog = new ProgressDialog(
				ContactSentDetails.this);
		private Boolean noConnection 	= false;
		private String contactResult	= "";
		private String estado		= "";

		@Override
		protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(ContactSentDetails.this)) {
				setContactSentResult.setContactResult(this.contactResult);
				setContactSentResult.setContactPublicKey(contact.get("ContactPublicKey"));
				setContactSentResult.execute();
			}else{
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

			if (noConnection){
				connectionDialog.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
			} else if (setContactSentResult.getShowAlerta()) {
				alertDialog.setMessage(getString(R.string.erro_webservices));
				alertDialog.show();
				
			} else {
				if (setContactSentResult.getSuccess()==true) {
					// Writes the label and result code into the shared map, so the list also sees
					// the closed state. IdClosingState is no longer "0", so updateScreen keeps the
					// spinner hidden.
					Adapter_ContactsReceived.contacts.get(position).put("ClosingState",estado);
					Adapter_ContactsReceived.contacts.get(position).put("IdClosingState", this.contactResult);
					
					findViewById(R.id.contact_received_details_layout_combo).setVisibility(View.GONE);
					
					updateScreen();

				} else {
					int id		= R.string.erro_webservices;
					String error_msg	= getString(id);
					try {
						// Looks up a string resource named "error_code_" plus the service's code
						// by reflection; code 12, for example, maps to R.string.error_code_12. If
						// no such field exists, the exception is swallowed and the generic
						// web-service message stays.
						id	= R.string.class.getField("error_code_" + setContactSentResult.getErrorCode()).getInt(new Integer(0));
						error_msg= getString(id);
					} catch (Exception e) {
					}
					
					alertDialog.setMessage(error_msg);
					alertDialog.show();
				}
			}

		}
	}
	
	
	@Override
	public void goLogin(){
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.wow.AdClip.GOMYADS");
        sendBroadcast(broadcastIntent);
	}
	
	
}
