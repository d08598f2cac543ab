/*
 * Shows one classified ad from the browsing history as a detail screen, with previous and next
 * arrows and actions to contact the advertiser, open maps, toggle a favourite, report abuse and
 * share. onCreate takes the ad either from Historico.anuncios at the static position or from
 * ContactSentDetails.anuncio, depending on the "from" extra, and fills the views. refreshScreen
 * repeats that fill whenever goAnuncio or onResume changes the ad. Photos are downloaded by a
 * LoadPhotosTask into a cache folder and published one slot at a time into the static
 * Adapter_Foto.photos list. History pages are fetched ten at a time on a background thread, and
 * favourite toggles are queued until saveFavoritos writes them to favoritos.json on pause.
 */
package com.syromex.vinews.Anuncios.Historico;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.syromex.vinews.Anuncios.Adapters.Adapter_Foto;
import com.syromex.vinews.Anuncios.Configuracoes.Config;
import com.syromex.vinews.Anuncios.Favoritos.Favoritos;
import com.syromex.vinews.Anuncios.Login.MyAds.ContactSentDetails;
import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Objects.MyGallery;
import com.syromex.vinews.Anuncios.Objects.Photo;
import com.syromex.vinews.Anuncios.Objects.Propriedade;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Pesquisar.ReplyAd;
import com.syromex.vinews.Anuncios.Pesquisar.SendByMail;
import com.syromex.vinews.Anuncios.Pesquisar.Twitter;
import com.syromex.vinews.Anuncios.Pesquisar.ViewPhoto;
import com.syromex.vinews.Anuncios.Webservices.GetAds;
import com.syromex.vinews.Anuncios.Webservices.ReportAbuse;
import com.syromex.vinews.Anuncios.Webservices.ShortenLink;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;

/**
 * Uses inherited members it does not declare: path, analytics, bReceiver, alertDialog,
 * connectionDialog, and the menu and advert helpers called in onCreate, goAnuncio and onResume.
 */
public class ClassifiedAdHistorico  extends MainActivity{
	
	/**
	 * Gallery adapter created once in onCreate; LoadPhotosTask and refreshScreen call
	 * notifyDataSetChanged on it after changing the static Adapter_Foto.photos list.
	 */
	private Adapter_Foto adapter;
	private LinearLayout bt_twitter;
	private LinearLayout bt_enviar;
	private LinearLayout bt_receber;
	/**
	 * Index into Historico.anuncios of the ad on screen. It is static, so it keeps its value
	 * between instances, and onCreate overwrites it only when the starting intent carries a
	 * bundle.
	 */
	public static int position = 0;
	/**
	 * True while only the short description view is visible; the description click handler flips
	 * it along with the two views and the arrow image.
	 */
	private Boolean colapsed = true;
	/**
	 * Static flag that serialises the saveFavoritos threads: each thread waits while it is true,
	 * sets it for the whole rewrite, and clears it at the end.
	 */
	public static Boolean isSavingFavoritos = false;
	private TextView descricao_expanded;
	private TextView descricao_colapsed;
	/**
	 * Built once in onCreate and reused for every report; it stays open until ReportAdTask
	 * succeeds and dismisses it.
	 */
	private ListReportarDialog listReportarDialog;
	
	/**
	 * Ad currently displayed; replaced by goAnuncio and, in the history case, by onResume.
	 */
	private Anuncio anuncio = new Anuncio();
	/**
	 * Denominator of the "n/total" tag and the upper bound updateButtons uses for the next arrow;
	 * in the history case it is the size of the full id list, not of the loaded ads.
	 */
	private int total_anuncios = 0;
	/**
	 * Region names joined from the last region to the first, shown under the ad and passed to the
	 * map as its location text.
	 */
	private String loc_anuncio;
	/**
	 * Name of the region at index 0, sent to the map screen as top_location; it stays empty when
	 * the ad has no regions.
	 */
	private String top_location = "";
	
	/**
	 * Confirmation shown by ReportAdTask after the server reports success.
	 */
	private AlertDialog dialogReport;	
	private TextView current_foto;
	private MyGallery galeria;
	private ImageButton next_add;
	private ImageButton prev_add;
	private GetAds getAds;

	private ImageView bt_expand;
	
	/**
	 * Filled by one of the two goLocalizacao methods and read by openMapView, so it must be set
	 * before openMapView runs.
	 */
	private Bundle bundleMapa; 
	
	/**
	 * An AsyncTask instance can be executed only once, so refreshScreen replaces this field with a
	 * new task before loadPhotos executes it again.
	 */
	private LoadPhotosTask loadPhotosTask = new LoadPhotosTask();
	/**
	 * Placeholder bitmap decoded once in onCreate and handed to Adapter_Foto again on every
	 * refreshScreen.
	 */
	private Bitmap bmp;
	
	/**
	 * Position threshold for paging: once position reaches it, another ten history ads are
	 * requested and the threshold rises by ten. Example: with 30 ads loaded it starts at 20;
	 * opening position 20 starts a fetch and moves it to 30.
	 */
	private int callNextAds = 0;

	/**
	 * Keys marked as favourite here that are not yet in Homepage.idsFavoritos; saveFavoritos adds
	 * them to the stored favourites and then clears the list.
	 */
	private ArrayList<String> newFavoritos = new ArrayList<String>();
	/**
	 * Keys already in Homepage.idsFavoritos that were unmarked here; saveFavoritos removes them
	 * from the stored favourites and then clears the list.
	 */
	private ArrayList<String> deleteFavoritos = new ArrayList<String>();
	
	/**
	 * True from onPause until onResume; the paging handler drops fetched results while it is set.
	 */
	private Boolean hasExit = false;
	
	/**
	 * Code for "from" meaning the screen was opened from the history list; it selects Historico as
	 * the data source and paging as the navigation.
	 */
	private final int FROM_HISTORICO = 82;
	/**
	 * Code for "from" meaning a single ad was opened from the contact-sent details; paging is
	 * disabled and goBack returns to that screen.
	 */
	private final int FROM_CONTACT_SENT_DETAILS = 79;
	/**
	 * Defaults to the history case when the starting intent has no bundle.
	 */
	private int on_close = FROM_HISTORICO;
	
    /**
     * Permissions requested from Facebook by goFacebook when sharing.
     */
    private static final String[] PERMISSIONS = new String[] {"publish_stream","read_stream","offline_access"};
    private Facebook facebook;

    
	/**
	 * Cache folder for downloaded photos, stored as <ImageId>.jpg; LoadPhotosTask checks it before
	 * downloading and saveImage writes into it.
	 */
	private File dir;
    
	/**
	 * Builds the screen for the starting ad and wires every button. Any exception during setup
	 * finishes the activity, but configBotaoLevelMenu still runs afterwards in both cases.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.classified_ad);
    	
		try{

			analytics = getString(R.string.analytics_language)+getString(R.string.analytics_ads)+getString(R.string.analytics_history) + getString(R.string.analytics_ad);
			// Stores in the static Historico.intent an intent naming this screen's action;
			// onResume sets it again each time the screen returns.
			Historico.intent = new Intent(getString(R.string.str_package)+".CLASSIFIEDADHISTORICO");
			
			Intent startingIntent = getIntent();
	        if (startingIntent != null) {
	            // The caller packs its values in a Bundle under Intent.EXTRA_INTENT. Bundle.getInt
	            // returns 0 for a missing key, so a bundle without "from" gives an on_close that
	            // neither branch below matches.
	            Bundle b = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
	            if (b != null) {
	            	position = b.getInt("position");
	            	on_close = b.getInt("from"); 
	        	}
	        }   
	        
			// mkdirs also creates any missing parent folders; the check avoids recreating a folder
			// that already exists.
			dir = new File(path+"/anuncios");
			if (!dir.exists() || !dir.isDirectory()) {
				dir.mkdirs();
	  	    }
			
			next_add = (ImageButton) findViewById(R.id.classified_ad_bt_seguinte);
			prev_add = (ImageButton) findViewById(R.id.classified_ad_bt_anterior);
			
			if(on_close == FROM_HISTORICO){ 
				// The tag counts the whole history, while Historico.anuncios holds only the ads
				// loaded so far, so anuncios may be shorter than idsHistorico.
				total_anuncios = Historico.idsHistorico.size();
				anuncio = Historico.anuncios.get(position);	
				// Requests the next page once the user is within ten ads of the end of the loaded
				// list. Example: 25 ads loaded gives 15.
				callNextAds = Historico.anuncios.size() - 10;
			}
			else if(on_close == FROM_CONTACT_SENT_DETAILS){ 
				anuncio = ContactSentDetails.anuncio;
				// Only one ad is shown here, and 999 keeps the position below the paging threshold
				// so no history fetch starts; the arrows are hidden below.
				total_anuncios = 1; 
				callNextAds = 999;
				prev_add.setVisibility(View.GONE);
				next_add.setVisibility(View.GONE);
			}
	
			
			//Position of the ad in the history
			((TextView)findViewById(R.id.classified_ad_tag)).setText((position+1)+"/"+total_anuncios);
			
			prev_add.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		           prevAdd();
		        }
		    });
		
		    next_add.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	nextAdd();    
		        }
		    });
			
		    // Must run after total_anuncios is set above, because it compares position against it.
		    updateButtons();
		    
			((TextView)findViewById(R.id.classified_ad_title)).setText(anuncio.getShortTitle());
			
			//Add photos
			current_foto = (TextView)findViewById(R.id.classified_ad_text_nfoto);
			
			// Looks the drawable up by name through reflection and yields null when no such
			// drawable exists.
			bmp = getImage("back_image_detalhes");
			Adapter_Foto.bmp = bmp;
			// Adapter_Foto.photos gets one slot per photo. With no photos it gets a single
			// placeholder name instead, and noPhoto tells the adapter to show that placeholder.
			Adapter_Foto.photos.clear();
			if(anuncio.getPhotos().size() == 0){
				Adapter_Foto.photos.add("back_image_detalhes");
				Adapter_Foto.noPhoto = true;
			}
			else
				Adapter_Foto.noPhoto = false;
			// Each null slot is later replaced by its image id in LoadPhotosTask.onProgressUpdate;
			// with no photos the loop adds nothing and only the placeholder entry remains.
			for(int i=0;i<anuncio.getPhotos().size();i++) Adapter_Foto.photos.add(null);
				// Progress updates are delivered on the main thread after onCreate returns, so
				// adapter, which is assigned just below, is already set when onProgressUpdate
				// first uses it.
				loadPhotos();
			
			
			galeria = (MyGallery) findViewById(R.id.classified_ad_gallery);
			adapter = new Adapter_Foto(this);	
			galeria.setAdapter(adapter);
			
	    	galeria.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    // Opens the full-screen viewer only when real photos exist, so tapping the
			    // placeholder does nothing. The position parameter here is the gallery index, not
			    // the static field.
			    public void onItemClick(AdapterView<?> parent, View v, int position, long id){
			    	if(anuncio.getPhotos().size() > 0)
					  	goPhoto(position);
			    }
			});
			galeria.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
			    	// The counter is one-based: the first photo of three shows "1/3".
			    	int n = position + 1;
			    	if(anuncio.getPhotos().size() > 0)
			    		current_foto.setText(n +"/"+anuncio.getPhotos().size());
			    }
	
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			
			//TemplateLine1
			((TextView)findViewById(R.id.classified_ad_top_detalhes)).setText(anuncio.getTemplateLine1());
			((TextView)findViewById(R.id.classified_ad_top_localizacao)).setText(anuncio.getTemplateLine2());
			
			((TextView)findViewById(R.id.classified_ad_preco)).setText(anuncio.getDisplayPrice());
			((TextView)findViewById(R.id.classified_ad_preco)).setTypeface(Homepage.face_bold);
			
			// Fills the information table with the optional original-price row and the ad's
			// non-empty properties.
			addElementResult();
			
			descricao_expanded = (TextView)findViewById(R.id.classified_ad_descricao_expanded);
			descricao_expanded.setText(anuncio.getDescription());
			descricao_colapsed = (TextView)findViewById(R.id.classified_ad_descricao_colapsed);
			descricao_colapsed.setText(anuncio.getDescription());
			
			// Both description views start visible; onWindowFocusChanged later hides the expanded
			// copy and, when the collapsed text fits in two lines, the expand arrow.
			descricao_colapsed.setVisibility(View.VISIBLE);
			descricao_expanded.setVisibility(View.VISIBLE);
			
			//Expandir colapsar texto
			bt_expand =  (ImageView)findViewById(R.id.bt_expand);
	    	findViewById(R.id.classified_ad_recepiente_desc).setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// Switches between the collapsed and expanded copies of the same text and swaps
		    	// the arrow between up and down.
		    	if(colapsed){
		    		colapsed = false;
		    		descricao_colapsed.setVisibility(View.GONE);
		    		descricao_expanded.setVisibility(View.VISIBLE);
		    		bt_expand.setImageResource(R.drawable.arrow_up);
		    	}
		    	else{
		    		colapsed = true;
		    		descricao_colapsed.setVisibility(View.VISIBLE);
		    		descricao_expanded.setVisibility(View.GONE);
		    		bt_expand.setImageResource(R.drawable.arrow_down);
		    	}  
		    }
		   });
	    	
			//Localizacao
        	JSONArray jArray = anuncio.getAdRegions();
       	    loc_anuncio = "";
        	if(jArray != null && jArray.length() > 0){     		

	          // Walks the regions from last to first and puts a comma after each except the one at
	          // index 0. Example: regions [A, B, C] give "C, B, A". A region whose name cannot be
	          // read is skipped together with its separator.
	          for (int i = jArray.length() ; i > 0 ; i--){
	              	try {
	              		loc_anuncio += jArray.getJSONObject(i - 1).getString("Name");
	              		loc_anuncio += i>1 ? ", ":"";
					} catch (Exception e) {}
	          } 		
              try {
              	// Index 0 is the last name in loc_anuncio; a failure here leaves top_location at
              	// its previous value.
              	top_location = jArray.getJSONObject(0).getString("Name");
              }
              catch (Exception e) {}
        	}

        	((TextView)findViewById(R.id.classified_ad_localizacao)).setText(loc_anuncio);
        	((TextView)findViewById(R.id.classified_ad_actualizacao)).setText(getString(R.string.last_update) +": "+anuncio.getModificationDateTime());
        	
		    //Contactos do anunciante
        	if(anuncio.getOwner().getShowContactInfo().contains("true"))
        		findViewById(R.id.classified_ad_layout_contactos_anunciante_all).setVisibility(View.VISIBLE);
        	else
        		findViewById(R.id.classified_ad_layout_contactos_anunciante_all).setVisibility(View.GONE);
        	
        	String tipoAnunciante = ""; 
        	// The owner type is shown in parentheses, for example "(Pro)", and left empty when
        	// there is no type.
        	if(anuncio.getOwner().getType().length() > 0)
        		tipoAnunciante = "("+ anuncio.getOwner().getType()+")"; 		
			((TextView)findViewById(R.id.classified_ad_type_anunciante)).setText(tipoAnunciante);
        	
      		if(anuncio.getOwner().getShowContactInfo().contains("true")){
	      		((TextView)findViewById(R.id.classified_ad_nome_anunciante)).setText(anuncio.getOwner().getAdvName());    		
        	}

			// Throughout this block, a field of length 0 or 1 counts as absent. The phone block is
			// hidden only when phone, fax and mobile are all absent.
			if(anuncio.getOwner().getPhone().length()<=1 && anuncio.getOwner().getFax().length()<=1 && anuncio.getOwner().getMobile().length()<=1)
				findViewById(R.id.classified_ad_layout_contactos_anunciante).setVisibility(View.GONE);

			else{
				findViewById(R.id.classified_ad_layout_contactos_anunciante).setVisibility(View.VISIBLE);
				if(anuncio.getOwner().getMobile().length()>1){
					TextView tlmText = (TextView) findViewById(R.id.classified_ad_desc_tlm);
					tlmText.setText(anuncio.getOwner().getMobile());
					findViewById(R.id.classified_ad_layout_anunciante_telem).setVisibility(View.VISIBLE);
				}
				else
					findViewById(R.id.classified_ad_layout_anunciante_telem).setVisibility(View.GONE);

				if(anuncio.getOwner().getFax().length()>1){
					TextView faxText = (TextView) findViewById(R.id.classified_ad_desc_fax);
					faxText.setText(anuncio.getOwner().getFax());
					findViewById(R.id.classified_ad_layout_anunciante_fax).setVisibility(View.VISIBLE);
				}
				else
					findViewById(R.id.classified_ad_layout_anunciante_fax).setVisibility(View.GONE);

				if(anuncio.getOwner().getPhone().length()>1){
					TextView telfText = (TextView) findViewById(R.id.classified_ad_desc_telf);
					telfText.setText(anuncio.getOwner().getPhone());
					findViewById(R.id.classified_ad_layout_anunciante_telef).setVisibility(View.VISIBLE);
				}
				else
					findViewById(R.id.classified_ad_layout_anunciante_telef).setVisibility(View.GONE);

				// The divider after the phone row appears only when phone is shown together with
				// fax or mobile.
				if(anuncio.getOwner().getPhone().length()>1 && (anuncio.getOwner().getFax().length()>1 || anuncio.getOwner().getMobile().length()>1))
					findViewById(R.id.classified_ad_telf_line).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.classified_ad_telf_line).setVisibility(View.GONE);

				// The divider after the fax row appears only when both fax and mobile are shown.
				if(anuncio.getOwner().getFax().length()>1 && anuncio.getOwner().getMobile().length()>1)
					findViewById(R.id.classified_ad_fax_line).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.classified_ad_fax_line).setVisibility(View.GONE);							
			}
			// Builds the address from the fields that have at least two characters. Example:
			// address "Rua X", zip "1000" and city "Porto" give "Rua X\n1000 Porto"; without the
			// zip it becomes "Rua X, Porto", and with only the city it is just "Porto".
			String endereco_owner = "";
			endereco_owner += anuncio.getOwner().getAddress().length()>1?anuncio.getOwner().getAddress():"";

			endereco_owner += endereco_owner.length()>1 && anuncio.getOwner().getZipCode().length()>1?"\n":"";
			endereco_owner += anuncio.getOwner().getZipCode().length()>1?anuncio.getOwner().getZipCode():"";

			if(endereco_owner.length()>1 && anuncio.getOwner().getCity().length()>1)
				endereco_owner += anuncio.getOwner().getZipCode().length()>1?" ":", ";

			endereco_owner += anuncio.getOwner().getCity().length()>1?anuncio.getOwner().getCity():"";
			
			TextView enderecoText = (TextView) findViewById(R.id.classified_ad_desc_endereco);
			// The address row is shown only when the built text has more than one character.
			if(endereco_owner.length() > 1){
				enderecoText.setText(endereco_owner);
				findViewById(R.id.classified_ad_recipiente_anunciante_endereco).setVisibility(View.VISIBLE);
			}
			else
				findViewById(R.id.classified_ad_recipiente_anunciante_endereco).setVisibility(View.GONE);

			TextView webText = (TextView) findViewById(R.id.classified_ad_desc_web);
			// The web row follows the same rule as the other contact fields: a URL of one
			// character or less counts as absent.
			if(anuncio.getOwner().getUrl().length() > 1){
				webText.setText(anuncio.getOwner().getUrl());
				findViewById(R.id.classified_ad_recipiente_anunciante_web).setVisibility(View.VISIBLE);
			}
			else
				findViewById(R.id.classified_ad_recipiente_anunciante_web).setVisibility(View.GONE);
			
			//Twitter
			bt_twitter = (LinearLayout) findViewById(R.id.row_twitter);
			ImageView icon_twitter = (ImageView) bt_twitter.findViewById(R.id.row_partilhar_icon);
			icon_twitter.setImageResource(R.drawable.icon_twitter);
			TextView tag_twitter = (TextView) bt_twitter.findViewById(R.id.row_partilhar_tag);
			tag_twitter.setText(R.string.twitter);
			
			//Enviar para um amigo
			bt_enviar = (LinearLayout) findViewById(R.id.row_enviar);
			ImageView icon_enviar = (ImageView) bt_enviar.findViewById(R.id.row_partilhar_icon);
			icon_enviar.setImageResource(R.drawable.icone_enviar_amigo);
			TextView tag_enviar = (TextView) bt_enviar.findViewById(R.id.row_partilhar_tag);
			tag_enviar.setText(R.string.enviar_amigo);
			
			//Receber por e-mail
			bt_receber = (LinearLayout) findViewById(R.id.row_receber);
			ImageView icon_receber = (ImageView) bt_receber.findViewById(R.id.row_partilhar_icon);
			icon_receber.setImageResource(R.drawable.icone_receber_email);
			TextView tag_receber = (TextView) bt_receber.findViewById(R.id.row_partilhar_tag);
			tag_receber.setText(R.string.receber_mail);
			
			//Reportar
			listReportarDialog = new ListReportarDialog(ClassifiedAdHistorico.this);
	        findViewById(R.id.classified_ad_bt_reportar).setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					listReportarDialog.show();
				} 
			}); 
	        
	        //Respond to report
			dialogReport = new AlertDialog.Builder(ClassifiedAdHistorico.this).create();
			dialogReport.setTitle(getString(R.string.report));
			dialogReport.setButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialogReport.setMessage(getString(R.string.success_report));
	               
			
			// Contactar com anunciante.
			findViewById(R.id.classified_ad_bt_contactar).setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	goContactar();
			    }
			});
			
			findViewById(R.id.classified_ad_bt_contactar1).setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	goContactar();
			    }
			});
			
	        //Adicionar / remover dos favoritos
			findViewById(R.id.classified_ad_bt_favorito).setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// When the ad is already stored (its key is in Homepage.idsFavoritos), unmarking
		    	// queues a deletion and marking again cancels that deletion. When it is not
		    	// stored, marking queues an addition and unmarking cancels it. Nothing is written
		    	// until saveFavoritos runs.
		    	if(anuncio.isFavorito()){
		    		if(Homepage.idsFavoritos.contains(anuncio.getAdPubKey()))
		    			deleteFavoritos.add(anuncio.getAdPubKey());
		    		else
		    			newFavoritos.remove(anuncio.getAdPubKey());
		    		anuncio.setFavorito(false);
		    		((Button)findViewById(R.id.classified_ad_bt_favorito)).setBackgroundResource(R.drawable.btn_default_small_normal_grey);
		    		((Button)findViewById(R.id.classified_ad_bt_favorito)).setTextColor(Color.BLACK);
		    	}
		    	else{
		    		if(Homepage.idsFavoritos.contains(anuncio.getAdPubKey()))
		    			deleteFavoritos.remove(anuncio.getAdPubKey());
		    		else
		    			newFavoritos.add(anuncio.getAdPubKey());
		    		anuncio.setFavorito(true);
		    		((Button)findViewById(R.id.classified_ad_bt_favorito)).setBackgroundResource(R.drawable.btn_default_small_normal_bordeaux);
		    		((Button)findViewById(R.id.classified_ad_bt_favorito)).setTextColor(Color.WHITE);
		    	}	    	
		    }
		   });
			
			// Sets the button colours from the ad's current flag, the same grey/black and
			// bordeaux/white pair the click handler uses.
			updateBotaoFavoritos();
			
    		//Goto anunciante localizacao
    		findViewById(R.id.classified_ad_layout_anunciante_endereco).setOnClickListener(new View.OnClickListener() {
    		    public void onClick(View v) {
    		    	goLocalizacaoAnunciante();
    		    }
    		});
    					
    		//Goto anuncio localizacao 
    		findViewById(R.id.classified_ad_layout_localizacao).setOnClickListener(new View.OnClickListener() {
    		    public void onClick(View v) {
    		    	goLocalizacaoAnuncio();
    		    }
    		});
    			
    		//Call telefone
    		findViewById(R.id.classified_ad_layout_anunciante_telef).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				try {
    					// ACTION_VIEW with a tel: URI opens the dialer with the number filled in;
    					// if starting the activity fails, for example because no app handles it, a
    					// toast is shown instead.
    					Intent intent = new Intent(Intent.ACTION_VIEW); 
    					intent.setData(Uri.parse("tel:"+anuncio.getOwner().getPhone())); 
    					startActivity(intent); 	
    				} catch (Exception e) {
    					Toast.makeText(getApplicationContext(), "Problem calling number." , Toast.LENGTH_LONG).show();
    				}
    			}
        	});
			
    		//Call mobile
    		findViewById(R.id.classified_ad_layout_anunciante_telem).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				try {
    					Intent intent = new Intent(Intent.ACTION_VIEW); 
    					intent.setData(Uri.parse("tel:"+anuncio.getOwner().getMobile())); 
    					startActivity(intent); 	
    				} catch (Exception e) {
    					Toast.makeText(getApplicationContext(), "Problem calling number." , Toast.LENGTH_LONG).show();
    				}
    			}
        	});
    		
    		//Goto web page
    		findViewById(R.id.classified_ad_layout_anunciante_web).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				String website = anuncio.getOwner().getUrl();
    				if(!website.startsWith("http://") && !website.startsWith("https://"))
    					website = "http://"+website;
    				
    				try {
    					Intent intent = new Intent(Intent.ACTION_VIEW); 
    					intent.setData(Uri.parse(website)); 
    					startActivity(intent); 
    				} catch (Exception e) {
    					Toast.makeText(getApplicationContext(), "Problem opening url." , Toast.LENGTH_LONG).show();
    				}
    			}
        	});	
    		
            //Share On Facebook
	        findViewById(R.id.row_facebook).setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					shareFace();
				} 
			});

	        //Share On Twitter 
	        findViewById(R.id.row_twitter).setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					shareTwitter();
				} 
			});
	        
	        //Send to a friend
	        findViewById(R.id.row_enviar).setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// Option 0 is passed for the send-to-a-friend row and 1 for the
					// receive-by-mail row; "from" is 0 in both cases.
					goSendByMail(0);
				} 
			});
	        
	        //Receivy by mail
	        findViewById(R.id.row_receber).setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					goSendByMail(1);
				} 
			});
	        
			// Created once and reused by every getNextTenAdds call; the location id and
			// application key are set before any fetch runs.
			getAds = new GetAds(this);
			getAds.setLocalizacao(Homepage.localizacao.getId());
			getAds.setApplicationKey(getString(R.string.ws_applicationKey));
	        
	        // If the screen opens already near the end of the loaded list, the next page is
	        // requested at once.
	        if(position >= callNextAds){
	        	getNextTenAdds();
	        	callNextAds += 10;
	        }
	        
	        gerePublicidadeBanner();
        
	        //Broadcast to close this activity
			IntentFilter intentFilter = new IntentFilter();
			// goHistory broadcasts this action, so every registered instance of this screen runs
			// goBack when any of them calls goHistory.
			intentFilter.addAction("com.wow.AdClip.GOHISTORICO");
			bReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context arg0, Intent arg1) {
					goBack(); 
				}
			};
			// Stays registered until goBack unregisters it.
			registerReceiver(bReceiver, intentFilter);
		}
		catch(Exception e){finish();}
		
		// Runs whether the setup succeeded or finished the activity.
		configBotaoLevelMenu();
	}
	
  	/**
  	 * A first press of Back goes through goBack so the receiver is unregistered and the previous
  	 * screen is reordered to the front; repeated events from holding the key and all other keys go
  	 * to the default handling.
  	 */
  	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
  		boolean res = false;
		 if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			 goBack();
			 res = true;
		 }else
		 	res = super.onKeyDown(keyCode, event);
		
		return res;
    }
	
	public void goBack(){
		try{
			// Throws if the receiver is not registered, for example when goBack runs twice; that
			// exception is ignored so navigation still proceeds.
			unregisterReceiver(bReceiver);
		}
		catch (Exception e){}
		
		// Returns to the screen this one was opened from, as chosen by on_close.
		Intent itemintent = new Intent(getString(R.string.str_package)+".HISTORICO");
		if(on_close == FROM_CONTACT_SENT_DETAILS) 
			itemintent = new Intent(getString(R.string.str_package)+".CONTACTSENTDETAILS");
		// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of that screen forward
		// instead of creating a new one.
		itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(itemintent);
		finish(); 
	}
	
	
	@Override
	protected void onPause() {
		// Set before saving, so any page fetch that finishes while the screen is paused is not
		// merged.
		hasExit = true;
		// Queued favourite changes are written on a background thread every time the screen
		// pauses.
		saveFavoritos();
		super.onPause();
	}
	
	
	/**
	 * Runs on every focus change. TextView.getLineCount is 0 until the view has been laid out, so
	 * the line check waits for the window to gain focus; it then always returns to the collapsed
	 * view.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(descricao_colapsed.getLineCount() <= 2) { 	
			bt_expand.setVisibility(View.GONE);
	    	findViewById(R.id.classified_ad_recepiente_desc).setClickable(false);
		}
		
		descricao_colapsed.setVisibility(View.VISIBLE);
		descricao_expanded.setVisibility(View.GONE);	
	}
	
	/**
	 * Moves forward only when the current index is not the last one in the history ids.
	 */
	private void nextAdd(){
		if(position < Historico.idsHistorico.size()-1){
			// Starts the next page fetch when the threshold is reached, even if the next ad is
			// already loaded.
			if(position >= callNextAds){
				getNextTenAdds();
	        	callNextAds += 10;
			}
			// If the next ad is not loaded yet, a progress dialog waits for it. Example: 20
			// loaded, position 19: index 20 is missing, so the screen waits.
			if(position+1 >= Historico.anuncios.size()){
				waitForNextAdd();
			}
			else {
				goAnuncio(position+1);
			}
		}
		
		updateButtons();	
	}

	/**
	 * Fetches the next page of history ads on a background thread and merges them into
	 * Historico.anuncios on the main thread.
	 */
	private void getNextTenAdds(){
		// The Handler is created on the calling main thread, so the merge in handleMessage runs
		// there, after the worker thread has signalled it.
		final Handler handler = new Handler() {
            public void handleMessage(Message msg){
            	// Results are dropped while the screen is paused.
            	if(!hasExit){
	            	Boolean ja_existe = false;
					// Appends each fetched ad whose AdPubKey is not already loaded, keeping the
					// fetched order, so overlapping fetches add no duplicates.
					for(Anuncio ad:getAds.getAnuncios()){
						ja_existe = false;
						for(Anuncio ad_h:Historico.anuncios){
							if(ad_h.getAdPubKey().equals(ad.getAdPubKey())){
								ja_existe = true;
								break;
							}						
						}
						if(!ja_existe)
							Historico.anuncios.add(ad);
					}
            	}
            }
		};
		
		Thread maisAdds = new Thread() {
			public void run() {
				// The end bound is the loaded count plus ten, capped at the size of the history.
				// Example: 50 ids and 20 loaded give 30; 25 ids and 20 loaded give 25.
				int i = Historico.idsHistorico.size() >= Historico.anuncios.size() + 10?Historico.anuncios.size() + 10:Historico.idsHistorico.size(); 
				// Passes the current loaded count as the start and the bound computed above to the
				// web service.
				getAds.executeHistoric(Historico.anuncios.size(), i);
				
				// Signals the handler on the main thread to merge the fetched ads.
				handler.sendEmptyMessage(0);
        	}
		};
		maisAdds.start();
	}
	
	/**
	 * NextAddsTask polls until the next ad arrives and then shows it.
	 */
	private void waitForNextAdd(){
		final NextAddsTask nextAddsTask = new NextAddsTask();
		nextAddsTask.execute();
		
		// execute runs onPreExecute synchronously, so the dialog already exists here. Cancelling
		// the dialog cancels the task, which ends its polling loop; a cancelled AsyncTask does not
		// call onPostExecute, so the screen stays on the current ad.
		nextAddsTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				nextAddsTask.cancel(true);
				nextAddsTask.progressDialog.dismiss();
			}
		});
	}
	
	/**
	 * Moves back one ad when not at the first; updateButtons then updates both arrows.
	 */
	private void prevAdd(){
		if(position > 0)
			goAnuncio(position-1);
		updateButtons();
	}
	
	/**
	 * Shows the ad at pos from Historico.anuncios and stops the previous photo download.
	 */
	private void goAnuncio(int pos){
		try{
			// The read comes first, so an index out of range throws before position changes, and
			// the catch leaves the screen as it was.
			anuncio = Historico.anuncios.get(pos);
			position = pos;
			// The cancel flag makes onProgressUpdate ignore updates already queued for the old ad.
			// Clearing the task's own photo list ends its loop at the next size check.
			loadPhotosTask.cancel = true;
			loadPhotosTask.photos.clear();
			// cancel(true) also ends the task's wait on fromCache, which the ignored updates never
			// clear.
			loadPhotosTask.cancel(true);
			
			// refreshScreen creates and starts a new LoadPhotosTask for the new ad.
			refreshScreen();
			trackPageView();
		}
		catch(Exception e){}
		
		// Runs after every navigation attempt, including one that failed above.
		gerePublicidadeInterstitial();
	}
	
	/**
	 * Refills every view for the current anuncio, following the same steps as onCreate. It also
	 * resets the photo counter, the gallery selection, the description state and the scroll
	 * position.
	 */
	private void refreshScreen(){
		// A fresh task is required because an AsyncTask cannot be executed twice.
		loadPhotosTask = new LoadPhotosTask();
		
		// Re-read from the history ids, so the tag reflects the current size of the history.
		total_anuncios = Historico.idsHistorico.size();
		((TextView)findViewById(R.id.classified_ad_tag)).setText((position+1)+"/"+total_anuncios);
		
		((TextView)findViewById(R.id.classified_ad_title)).setText(anuncio.getShortTitle());
		
		current_foto = (TextView)findViewById(R.id.classified_ad_text_nfoto);
		Adapter_Foto.bmp = bmp;
		Adapter_Foto.photos.clear();
		// One null slot per photo comes first; with no photos the placeholder entry is added below
		// instead.
		for(int i=0;i<anuncio.getPhotos().size();i++) Adapter_Foto.photos.add(null);
		if(anuncio.getPhotos().size() > 0){
			current_foto.setText("1"+"/"+anuncio.getPhotos().size());
			Adapter_Foto.noPhoto = false;
		}
		else{
			current_foto.setText("");
			Adapter_Foto.photos.add("back_image_detalhes");
			Adapter_Foto.noPhoto = true;
		}
		
		// Tells the gallery that the shared list changed, then returns it to the first photo.
		adapter.notifyDataSetChanged();
		galeria.setSelection(0);
		
		loadPhotos();
		
		//TemplateLine1
		((TextView)findViewById(R.id.classified_ad_top_detalhes)).setText(anuncio.getTemplateLine1());
		((TextView)findViewById(R.id.classified_ad_top_localizacao)).setText(anuncio.getTemplateLine2());
		
		((TextView)findViewById(R.id.classified_ad_preco)).setText(anuncio.getDisplayPrice());
		((TextView)findViewById(R.id.classified_ad_preco)).setTypeface(Homepage.face_bold);
		
		addElementResult();
		
    	// Resets the arrow and click state from the previous ad before the line count is checked
    	// for the new text.
    	bt_expand.setVisibility(View.VISIBLE);
		findViewById(R.id.classified_ad_recepiente_desc).setClickable(true);
		bt_expand.setImageResource(R.drawable.arrow_down);

		descricao_colapsed.setVisibility(View.VISIBLE);
		descricao_expanded.setVisibility(View.VISIBLE);
		
		descricao_expanded.setText(anuncio.getDescription());
		descricao_colapsed.setText(anuncio.getDescription());
		descricao_expanded.invalidate();
		
		
		// The line count is read right after the text is set; onWindowFocusChanged repeats the
		// same check later.
		if(descricao_colapsed.getLineCount() <= 2) { 	
			bt_expand.setVisibility(View.GONE);
	    	findViewById(R.id.classified_ad_recepiente_desc).setClickable(false);
		}

		descricao_colapsed.setVisibility(View.VISIBLE);
		descricao_expanded.setVisibility(View.GONE);
				
		//Localizacao    	
		JSONArray jArray = anuncio.getAdRegions();	
       	// Rebuilt in reverse region order, as in onCreate; top_location keeps its previous value
       	// when the new ad has no regions.
       	loc_anuncio = "";
		if(jArray != null && jArray.length() > 0){	
	          for (int i = jArray.length() ; i > 0 ; i--){
	              try {
	            	 loc_anuncio += jArray.getJSONObject(i - 1).getString("Name");
	              	 loc_anuncio += i>1 ? ", ":"";
	              }
	              catch (Exception e) {}
	          }
	          try {
	           	  top_location = jArray.getJSONObject(0).getString("Name");
	          }
	          catch (Exception e) {}
		}
		
		((TextView)findViewById(R.id.classified_ad_localizacao)).setText(loc_anuncio);
		((TextView)findViewById(R.id.classified_ad_actualizacao)).setText(getString(R.string.last_update) +": "+anuncio.getModificationDateTime());
		
		//Contactos do anunciante
    	if(anuncio.getOwner().getShowContactInfo().contains("true"))
    		findViewById(R.id.classified_ad_layout_contactos_anunciante_all).setVisibility(View.VISIBLE);
    	else
    		findViewById(R.id.classified_ad_layout_contactos_anunciante_all).setVisibility(View.GONE);
    	
    	String tipoAnunciante = ""; 
    	if(anuncio.getOwner().getType().length() > 0)
    		tipoAnunciante = "("+ anuncio.getOwner().getType()+")"; 		
		((TextView)findViewById(R.id.classified_ad_type_anunciante)).setText(tipoAnunciante);
    	
  		// When contact info is hidden, the name view keeps the previous ad's text inside the
  		// hidden block.
  		if(anuncio.getOwner().getShowContactInfo().contains("true")){
      		((TextView)findViewById(R.id.classified_ad_nome_anunciante)).setText(anuncio.getOwner().getAdvName());    		
    	}

		// Same rule as in onCreate: a field of length 0 or 1 counts as absent.
		if(anuncio.getOwner().getPhone().length()<=1 && anuncio.getOwner().getFax().length()<=1 && anuncio.getOwner().getMobile().length()<=1)
			findViewById(R.id.classified_ad_layout_contactos_anunciante).setVisibility(View.GONE);

		else{
			findViewById(R.id.classified_ad_layout_contactos_anunciante).setVisibility(View.VISIBLE);
			if(anuncio.getOwner().getMobile().length()>1){
				TextView tlmText = (TextView) findViewById(R.id.classified_ad_desc_tlm);
				tlmText.setText(anuncio.getOwner().getMobile());
				findViewById(R.id.classified_ad_layout_anunciante_telem).setVisibility(View.VISIBLE);
			}
			else
				findViewById(R.id.classified_ad_layout_anunciante_telem).setVisibility(View.GONE);

			if(anuncio.getOwner().getFax().length()>1){
				TextView faxText = (TextView) findViewById(R.id.classified_ad_desc_fax);
				faxText.setText(anuncio.getOwner().getFax());
				findViewById(R.id.classified_ad_layout_anunciante_fax).setVisibility(View.VISIBLE);
			}
			else
				findViewById(R.id.classified_ad_layout_anunciante_fax).setVisibility(View.GONE);

			if(anuncio.getOwner().getPhone().length()>1){
				TextView telfText = (TextView) findViewById(R.id.classified_ad_desc_telf);
				telfText.setText(anuncio.getOwner().getPhone());
				findViewById(R.id.classified_ad_layout_anunciante_telef).setVisibility(View.VISIBLE);
			}
			else
				findViewById(R.id.classified_ad_layout_anunciante_telef).setVisibility(View.GONE);

			if(anuncio.getOwner().getPhone().length()>1 && (anuncio.getOwner().getFax().length()>1 || anuncio.getOwner().getMobile().length()>1))
				findViewById(R.id.classified_ad_telf_line).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.classified_ad_telf_line).setVisibility(View.GONE);

			if(anuncio.getOwner().getFax().length()>1 && anuncio.getOwner().getMobile().length()>1)
				findViewById(R.id.classified_ad_fax_line).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.classified_ad_fax_line).setVisibility(View.GONE);							
		}
		// Same address composition as in onCreate, so "address\nzip city", "address, city" or any
		// single present field.
		String endereco_owner = "";
		endereco_owner += anuncio.getOwner().getAddress().length()>1?anuncio.getOwner().getAddress():"";

		endereco_owner += endereco_owner.length()>1 && anuncio.getOwner().getZipCode().length()>1?"\n":"";
		endereco_owner += anuncio.getOwner().getZipCode().length()>1?anuncio.getOwner().getZipCode():"";

		if(endereco_owner.length()>1 && anuncio.getOwner().getCity().length()>1)
			endereco_owner += anuncio.getOwner().getZipCode().length()>1?" ":", ";

		endereco_owner += anuncio.getOwner().getCity().length()>1?anuncio.getOwner().getCity():"";
		
		TextView enderecoText = (TextView) findViewById(R.id.classified_ad_desc_endereco);
		if(endereco_owner.length() > 1){
			enderecoText.setText(endereco_owner);
			findViewById(R.id.classified_ad_recipiente_anunciante_endereco).setVisibility(View.VISIBLE);
		}
		else
			findViewById(R.id.classified_ad_recipiente_anunciante_endereco).setVisibility(View.GONE);

		TextView webText = (TextView) findViewById(R.id.classified_ad_desc_web);
		if(anuncio.getOwner().getUrl().length() > 1){
			webText.setText(anuncio.getOwner().getUrl());
			findViewById(R.id.classified_ad_recipiente_anunciante_web).setVisibility(View.VISIBLE);
		}
		else
			findViewById(R.id.classified_ad_recipiente_anunciante_web).setVisibility(View.GONE);	
		
		// Favourite colours follow the new ad's own flag.
		updateBotaoFavoritos();

		((ScrollView)findViewById(R.id.classified_ad_scroll)).smoothScrollTo(0, 0);
	}	
	
	/**
	 * Grey with black text for an ad that is not a favourite, bordeaux with white text for one
	 * that is.
	 */
	private void updateBotaoFavoritos(){
    	if(!anuncio.isFavorito()){
    		((Button)findViewById(R.id.classified_ad_bt_favorito)).setBackgroundResource(R.drawable.btn_default_small_normal_grey);
    		((Button)findViewById(R.id.classified_ad_bt_favorito)).setTextColor(Color.BLACK);
    	}
    	else{    		
    		((Button)findViewById(R.id.classified_ad_bt_favorito)).setBackgroundResource(R.drawable.btn_default_small_normal_bordeaux);
    		((Button)findViewById(R.id.classified_ad_bt_favorito)).setTextColor(Color.WHITE);
    	}
	}
	
	/**
	 * Dims and disables an arrow that cannot move. setAlpha takes 0 to 255 here, so 125 is about
	 * half opacity. Example: with total_anuncios 1 both arrows are disabled.
	 */
	private void updateButtons(){
		if(position > 0){
			 prev_add.setAlpha(255);
			 prev_add.setClickable(true);
			 prev_add.setFocusable(true);
			 prev_add.setEnabled(true);
		 }
		 else{
			 prev_add.setAlpha(125);
			 prev_add.setClickable(false);
			 prev_add.setFocusable(false);
			 prev_add.setEnabled(false);
		 }
		 
		 // Next stays enabled while more history exists, even if those ads are not loaded yet;
		 // nextAdd waits for them.
		 if(position < total_anuncios-1){
			 next_add.setAlpha(255);
			 next_add.setClickable(true);
			 next_add.setFocusable(true);
			 next_add.setEnabled(true);
		 }
		 else{
			 next_add.setAlpha(125);
			 next_add.setClickable(false);
			 next_add.setFocusable(false);
			 next_add.setEnabled(false);
		 }
	}
	
	//Load the photos to disk
	private void loadPhotos(){
		// The task gets its own copy of the photo list, so when goAnuncio clears the task's list
		// the ad's list is untouched.
		loadPhotosTask.photos = new ArrayList<Photo>();
		loadPhotosTask.photos.addAll(anuncio.getPhotos());
		// URL template containing {Size} and {ImageID} placeholders, filled per photo in
		// doInBackground.
		loadPhotosTask.img_url = anuncio.getPhotosUrlTemplate();
		loadPhotosTask.execute();
	}

	/**
	 * Fills Adapter_Foto.photos slot by slot for the current ad, downloading missing photos into
	 * the cache folder. Nothing runs without a connection, and those slots stay null.
	 */
	private class LoadPhotosTask extends AsyncTask<Object, Integer, Object> {
		public ArrayList<Photo> photos;
		public String img_url;
		/**
		 * Read on the main thread in onProgressUpdate; goAnuncio sets it so updates queued for an
		 * old ad are ignored.
		 */
		public Boolean cancel = false;
		
		/**
		 * Hand-off flag between the background loop and onProgressUpdate. It is volatile so the
		 * loop sees the main thread's write.
		 */
		private volatile Boolean fromCache = false;
		
		@Override
		protected Object doInBackground(Object... params) {
			if(Utils.checkConnection(ClassifiedAdHistorico.this)){
				for(int i = 0;i<photos.size();i++){
					// After publishing an entry the loop treats as in memory, it waits until
					// onProgressUpdate has applied it, or until the task is cancelled.
					while(fromCache && !isCancelled()){}
					// Indices below the size of anuncio.getImgs() are published without a
					// download.
					if(i < anuncio.getImgs().size()){
						fromCache = true;
						publishProgress(new Integer[]{i}); 
					}
					else{
						fromCache = false;
		        		try {
		        			// A photo is cached as dir/<ImageId>.jpg; an existing file skips the
		        			// download.
		        			File dir_img = new File(dir+"/"+photos.get(i).getImageId()+".jpg");
		        			if(!dir_img.exists() ){
		        				// Fills the template with the medium size "m" and the photo's id.
		        				// Example: "{Size}/{ImageID}" with id "a1" becomes "m/a1".
		        				String str_url = img_url;
		            			String size = "m";
		            			str_url = str_url.replace("{Size}", size);
		            			str_url = str_url.replace("{ImageID}", photos.get(i).getImageId());

			        			URL url = new URL(str_url); 
			        			URLConnection connection = url.openConnection(); 
			        			InputStream is = connection.getInputStream(); 
			        			// Reads the response one byte at a time into a growable buffer
			        			// that starts at 50 bytes; the 8190-byte BufferedInputStream keeps
			        			// single-byte reads cheap.
			        			BufferedInputStream bis = new BufferedInputStream(is,8190);
			        			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			        			
			        			int current;
			        			while ((current = bis.read()) != -1) {
			        				baf.append((byte) current);
			        			}
			        			
			        			byte[] imageData  = baf.toByteArray();
								// The bytes are decoded and re-encoded as JPEG by saveImage, not
								// written as received.
								saveImage(imageData,photos.get(i).getImageId()+".jpg");
		        			}
		        			// Published whether the file was just downloaded or already cached. A
		        			// photo whose download fails is skipped, its slot stays null, and the
		        			// loop moves on.
		        			publishProgress(new Integer[]{i});
		        		} catch (MalformedURLException e) {
						} catch (RuntimeException e) {
						} catch (IOException e) {
						}
					}
				}
    		}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Skipped after cancellation, and bounds-checked because the shared list may already
			// have been rebuilt for another ad with fewer slots.
			if(!cancel && progress[0] < Adapter_Foto.photos.size()){
				// Replaces the null slot with the photo's image id and redraws the gallery.
				Adapter_Foto.photos.set(progress[0], photos.get(progress[0]).getImageId());
				adapter.notifyDataSetChanged();
				// Releases the background loop's wait on the cached-entry hand-off.
				fromCache = false;
				 
				// A visible photo viewer is told through its handler that another photo is ready.
				if(ViewPhoto.visible)
					ViewPhoto.handler_photos.sendEmptyMessage(0);
			}
		}

		@Override
		protected void onPostExecute(Object result) {
		}
	}
	
	/**
	 * Decodes the downloaded bytes and re-encodes them as JPEG into dir/nome. The local path
	 * shadows the inherited field of the same name.
	 */
	private void saveImage(byte[] c,String nome) {
    	String path = dir.toString();
		File sdImageMainDirectory = new File(path, nome);
		
		// JPEG quality on the 0–100 scale accepted by Bitmap.compress.
		int quality = 90; 
		
		// BitmapFactory.decodeByteArray returns null for data it cannot decode; the catch below
		// and the null check before recycle absorb that case.
		Bitmap myImage = BitmapFactory.decodeByteArray(c, 0, c.length);
		
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(sdImageMainDirectory);
			
			BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream, 8190);
			myImage.compress(Bitmap.CompressFormat.JPEG, quality, bos);
			bos.flush();
			bos.close();
		} catch (Exception e) {}
		
		// recycle frees the bitmap's pixel memory right away, and System.gc only asks the runtime
		// to collect.
		if(myImage != null) myImage.recycle();
		System.gc();
	}

	/**
	 * Rebuilds the information table for the current ad. It is called on every refresh, so the old
	 * rows are removed first.
	 */
	public void addElementResult(){	
		TableLayout table_info = (TableLayout) findViewById(R.id.classified_ad_table_info);
		table_info.removeAllViews();
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// An original-price row is added only when the ad's currency differs from
		// Homepage.idCurrency.
		if(!anuncio.getCurrency().equals(Homepage.idCurrency)){
			View itemView = inflater.inflate(R.layout.row_product_desciption, null);
            TextView t1 = ((TextView)itemView.findViewById(R.id.product_desc_label));
            t1.setText(getString(R.string.original_price)+": ");
            
            TextView t2 = ((TextView)itemView.findViewById(R.id.product_desc_value));
            t2.setText(anuncio.getOriginalPrice());
            t2.setTypeface(Homepage.face_normal);
            
            table_info.addView(itemView);
		}
		
		
    	for (Propriedade propriedade : anuncio.getProperties()) {
			// Properties with a null or empty value get no row.
			if(propriedade.getValue() != null && propriedade.getValue().length() > 0){
				View itemView = inflater.inflate(R.layout.row_product_desciption, null);
	            TextView t1 = ((TextView)itemView.findViewById(R.id.product_desc_label));
	            t1.setText(propriedade.getLabel()+": ");
	            
	            TextView t2 = ((TextView)itemView.findViewById(R.id.product_desc_value));
	            t2.setText(propriedade.getValue());
	            table_info.addView(itemView);
			}
		}
	}

	/**
	 * Opens the full-screen photo viewer at the tapped index and passes the title and original
	 * price in the bundle.
	 */
	private void goPhoto(int position){
		Intent itemintent = new Intent(getString(R.string.str_package)+".VIEWPHOTO");
		Bundle b = new Bundle();
		b.putInt("position", position);
		b.putString("title", anuncio.getShortTitle());
		b.putString("price", anuncio.getOriginalPrice());
		b.putBoolean("fromFavoritos", false);
		itemintent.putExtra(Intent.EXTRA_INTENT, b);
		startActivity(itemintent);
	}
	
	//Contactar anunciante 
	private void goContactar(){
		// The ad is handed over through a static field, set before the reply screen starts.
		ReplyAd.anuncio = anuncio;
		Intent itemintent = new Intent(getString(R.string.str_package)+".REPLYAD");		
		startActivity(itemintent);
	}

	//Enviar por mail
	private void goSendByMail(int option){
		// The ad is handed over through a static field; the bundle carries only the option and
		// "from".
		SendByMail.anuncio = anuncio;
		Intent itemintent = new Intent(getString(R.string.str_package)+".SENDBYMAIL");
		Bundle b = new Bundle();
		b.putInt("option", option);
		b.putInt("from", 0);
		itemintent.putExtra(Intent.EXTRA_INTENT, b);
		startActivity(itemintent);
	}
	
	//Goto localizacao anunciante
	private void goLocalizacaoAnunciante(){
		// Coordinates are sent as "0" with is_coordenadas false, so the map gets the location as
		// text instead.
		bundleMapa = new Bundle();
		bundleMapa.putString("latitude", "0");
		bundleMapa.putString("longitude", "0");
		// Built as "address, zip city" without checking for empty fields. Example: "Rua X, 1000
		// Porto".
		String location = anuncio.getOwner().getAddress()+", "+anuncio.getOwner().getZipCode()+" "+anuncio.getOwner().getCity();
		bundleMapa.putString("location", location);
		bundleMapa.putString("top_location", "");
		bundleMapa.putBoolean("is_coordenadas", false);
		bundleMapa.putString("title", anuncio.getOwner().getAdvName());
		bundleMapa.putString("subtitle", location);
		
		openMapView();
	}
	
	//Goto localizao anuncio
	private void goLocalizacaoAnuncio(){
		// Uses the region text and top_location computed while the screen was filled.
		bundleMapa = new Bundle();
		bundleMapa.putString("latitude", "0");
		bundleMapa.putString("longitude", "0");
		bundleMapa.putString("location", loc_anuncio);
		bundleMapa.putString("top_location",  top_location);
		bundleMapa.putBoolean("is_coordenadas", false);
		bundleMapa.putString("title", anuncio.getShortTitle());
		bundleMapa.putString("subtitle", loc_anuncio);
		
		openMapView();
	}
	
	/**
	 * Opens the map with bundleMapa only when there is a connection, and shows the connection
	 * error dialog otherwise.
	 */
	private void openMapView(){
		if(Utils.checkConnection(ClassifiedAdHistorico.this)){
			Intent itemintent = new Intent(getString(R.string.str_package)+".MAPA");
			itemintent.putExtra(Intent.EXTRA_INTENT, bundleMapa);
			startActivity(itemintent);
		}
		else{
			connectionDialog.setMessage(getString(R.string.error_connection));
			connectionDialog.show();
		}
	}

	//Reportar anuncio
	private void reportAd(String abuseReason){
		// A new task is created for each report because an AsyncTask runs only once.
		final ReportAdTask reportAdTask = new ReportAdTask();
		reportAdTask.abuseReason = abuseReason;
		reportAdTask.execute();
		
		// Cancelling the progress dialog cancels the task, so onPostExecute and its dialogs do not
		// run.
		reportAdTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				reportAdTask.cancel(true);
				reportAdTask.progressDialog.dismiss();
			}
		});
	}
	
	/**
	 * Sends an abuse report for the current ad with the chosen reason and shows the outcome.
	 */
	private class ReportAdTask extends AsyncTask<Object, Object, Object> {

		private ProgressDialog progressDialog;
		private ReportAbuse reportAbuse;
		/**
		 * Reset in onPreExecute and set in doInBackground when there is no connection;
		 * onPostExecute reads it.
		 */
		private Boolean noConnection = false;
		private Boolean showAlerta = false;
		public String abuseReason = "";
		
		public ReportAdTask() {
			progressDialog = new ProgressDialog(ClassifiedAdHistorico.this);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// With no connection, reportAbuse stays null and onPostExecute takes the noConnection
			// branch before it would read it.
			if(Utils.checkConnection(ClassifiedAdHistorico.this)){
				reportAbuse = new ReportAbuse(ClassifiedAdHistorico.this);
				reportAbuse.setApplicationKey(getString(R.string.ws_applicationKey));
				reportAbuse.setAdPublickey(anuncio.getAdPubKey());
				reportAbuse.setAbuseReason(abuseReason);
				reportAbuse.execute();
			}
			else
				noConnection = true;
			return null;
		}

		/**
		 * Runs on the main thread before doInBackground; the dialog can be cancelled with Back.
		 */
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
			
			if(noConnection){
				connectionDialog.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
			}
			
			else if(showAlerta){
				alertDialog.setMessage(getString(R.string.erro_webservices));
				showAlerta = true;
			}
			
			else{
				// On success the reason list is closed and the confirmation shown; on failure the
				// list stays open.
				if(reportAbuse.getSuccess()){
					listReportarDialog.dismiss();
					dialogReport.show();
				}
				else{
					int id;
					String error_msg = getString(R.string.erro_webservices);  
					try{
						// Looks up a string resource named after the server's code through
						// reflection. Example: code 12 reads R.string.error_code_12. If no such
						// field exists, the generic web-service message stays.
						Field f = R.string.class.getField("error_code_"+reportAbuse.getErrorCode());
						// For a static field, Field.getInt ignores its object argument.
						id = f.getInt(new Integer(0));
						error_msg = getString(id);
					}
					catch (Exception e) {}

					alertDialog.setMessage(error_msg);
					alertDialog.show();
				}
			}
		}
	}
	
	/**
	 * Reason picker for abuse reports; each reason button calls reportAd with its localized label.
	 */
	public class ListReportarDialog extends Dialog {

			Button btAutomatic;
			Button btManual;
			
			@SuppressWarnings("deprecation")
			public ListReportarDialog(Context context) {
				super(context);
				
				requestWindowFeature(Window.FEATURE_NO_TITLE);

				setContentView(R.layout.dialog_report_abuse);
		        
		        // The dialog takes 80% of the display width. Example: 480 px gives 384 px.
		        int w = (int) (0.8 * getWindowManager().getDefaultDisplay().getWidth());
				getWindow().setLayout(w, LayoutParams.WRAP_CONTENT);
				
				findViewById(R.id.dialog_report_abuse_bt_spam).setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						reportAd(getString(R.string.spam));
					}
				});
				findViewById(R.id.dialog_report_abuse_bt_duplicated).setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						reportAd(getString(R.string.duplicated));
					}
				});
				findViewById(R.id.dialog_report_abuse_bt_miss_categorized).setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						reportAd(getString(R.string.miss_categorized));
					}
				});
				findViewById(R.id.dialog_report_abuse_bt_illegal_fraud).setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						reportAd(getString(R.string.illegal_fraud));
					}
				});
				
				// Cancel only closes the picker; nothing is sent.
				findViewById(R.id.dialog_report_abuse_bt_cancel).setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						dismiss();
					}
				});
			}
	}
	
	/**
	 * Returns the drawable with the given resource name, or null when no field of that name exists
	 * or it cannot be read.
	 */
	private Bitmap getImage(String nome){
		Bitmap bmp;;
		try
		{
			// R.drawable fields are static ints, so getInt ignores its argument.
			int id = R.drawable.class.getField(nome).getInt(new Integer(0));
			bmp = BitmapFactory.decodeResource(getResources(), id); 
		}
		catch (IllegalArgumentException e)
		{
			bmp = null;
		}
		catch (SecurityException e)
		{
			bmp = null;
		}
		catch (IllegalAccessException e)
		{
			bmp = null;
		}
		catch (NoSuchFieldException e)
		{
			bmp = null;
		}
		return bmp;
	}
	
	/* Share on facebook */
	private void shareFace(){
		// Sets the shared alert's title and icon first, so the later Facebook success or error
		// messages appear under them.
		alertDialog.setTitle("Facebook");
       	alertDialog.setIcon(R.drawable.icon_facebook);
		
		// A new Facebook client is created with the app key on every share.
		facebook = new Facebook(getString(R.string.facebook_key));
		
		if(Utils.checkConnection(ClassifiedAdHistorico.this))
			goFacebook();
		else{
			connectionDialog.setMessage(getString(R.string.face_error_net));
			connectionDialog.show();
		}
	}
	
	/**
	 * The login result goes to TestLoginListener, which opens the post dialog once the session is
	 * valid.
	 */
	private void goFacebook(){
		facebook.authorize(this, PERMISSIONS, new TestLoginListener());
	}
	
    /**
     * After authorization it records in Config.sessaoFace whether the session is valid, and either
     * opens the post dialog or shows an error. Facebook errors, dialog errors and cancellation are
     * ignored.
     */
    public class TestLoginListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {
            if (testAuthenticatedApi()) {
                //save session
            	Config.sessaoFace = true;
                showDialogPost();
            }
            else {
            	Config.sessaoFace = false;
                showError();
            }
        }

        public void onFacebookError(FacebookError error) {}

        public void onError(DialogError e) {}

        public void onCancel() {}
   }

   private void showError(){
       alertDialog.setMessage(getString(R.string.face_error));
       alertDialog.show();
   }
   
   private void showSucess(){
       alertDialog.setMessage(getString(R.string.face_success));
       alertDialog.show();
   }

    
    /**
     * Prepares the wall-post fields for the current ad and opens the stream.publish dialog.
     */
    private void showDialogPost() {
 
        final Bundle parameters = new Bundle();
        String imgUrl;
        
    	// Uses the first photo at medium size when there is one, and the default image string
    	// otherwise.
    	if(anuncio.getPhotos().size() > 0){
    		imgUrl = anuncio.getPhotosUrlTemplate();
    		String size = "m";
    		imgUrl = imgUrl.replace("{Size}", size);
    		imgUrl = imgUrl.replace("{ImageID}", anuncio.getPhotos().get(0).getImageId());
    	}
    	else
    		imgUrl = getString(R.string.default_img);
    		
    	if(!imgUrl.startsWith("http://") && !imgUrl.startsWith("https://"))
    		imgUrl = "http://"+imgUrl;
    	
        String link = anuncio.getAdUrl();
        String name = anuncio.getShortTitle();
        String description = anuncio.getDescription();
        String caption = getString(R.string.publisher);
        
        parameters.putString("picture", imgUrl);
        parameters.putString("link", link);
        parameters.putString("name", name);
        parameters.putString("description", description);
        parameters.putString("caption", caption);
   
    	// The outcome goes to WallPostDialogListener.
    	facebook.dialog(this, "stream.publish", parameters, new WallPostDialogListener());
    }
    
   
   /**
    * Shows success only when the dialog returns a post_id. Facebook errors and dialog errors show
    * the error message; cancelling shows nothing.
    */
   public class WallPostDialogListener implements Facebook.DialogListener {

       public void onComplete(Bundle values) {
           final String postId = values.getString("post_id");
           
           if (postId != null){
               showSucess();
           }
       }

       public void onFacebookError(FacebookError e) {
           showError();
       }

       public void onError(DialogError e) {
           showError();
           
       }

       public void onCancel() {
       }
       
   }
       
   
   /**
    * True when the Facebook client holds a valid session after authorization.
    */
   public boolean testAuthenticatedApi() {
       return facebook.isSessionValid();
   }
    
   /* Share on twitter */
   private void shareTwitter(){
	   // Sets the shared alert's title and icon so the message shown in onResume after tweeting
	   // appears under them.
	   alertDialog.setTitle("Twitter");
	   alertDialog.setIcon(R.drawable.icon_twitter);
	   
		if(Utils.checkConnection(ClassifiedAdHistorico.this)){
			 sartTwitter();
		}
		else{
			connectionDialog.setMessage(getString(R.string.twitter_error_net));
			connectionDialog.show();
		}
   }
   
	/**
	 * Starts the tweet screen with "short title - short link" as the message. The shortened link
	 * is obtained inline, on the calling thread, before the screen starts.
	 */
	private void sartTwitter(){
		Intent itemintent = new Intent(getString(R.string.str_package)+".TWITTER");
		Bundle b = new Bundle();
		
		ShortenLink shortenLink = new ShortenLink();
		
		b.putString("message", anuncio.getShortTitle()+" - "+shortenLink.execute(anuncio.getAdUrl()));
		itemintent.putExtra(Intent.EXTRA_INTENT, b);
		startActivity(itemintent);
	}
	
	/**
	 * Reloads and redraws the ad each time the screen returns, then shows any pending tweet
	 * outcome.
	 */
	@Override
	public void onResume() {
		// Cleared first so page fetches finishing from now on are merged again.
		hasExit = false;
		super.onResume();
		
		try{
			// In the history case the ad is re-read at the static position; in the contact-sent
			// case the current ad is kept.
			if(on_close == FROM_HISTORICO)
				anuncio = Historico.anuncios.get(position);
			// refreshScreen also starts a new photo task for the ad.
			refreshScreen();
			updateBotaoFavoritos();	
			updateButtons();		
				
			//Update after twitter status
			Historico.intent = new Intent(getString(R.string.str_package)+".CLASSIFIEDADHISTORICO");
			// Twitter.stateTwitter carries the tweet screen's outcome: 0 and 2 show an error, 1
			// shows success. Each case resets it to -1 so the message appears once; any other
			// value shows nothing.
			switch(Twitter.stateTwitter){
			   case 0: 
				   alertDialog.setMessage(getString(R.string.twitter_error));
				   alertDialog.show();
				   Twitter.stateTwitter = -1;
				   break;
			   case 1: 
				   alertDialog.setMessage(getString(R.string.twitter_success));
				   alertDialog.show();
				   Twitter.stateTwitter = -1;
				   break;
			   case 2: 
				   alertDialog.setMessage(getString(R.string.twitter_error));
				   alertDialog.show();
				   Twitter.stateTwitter = -1;
				   break;
			}
		}
		catch(Exception e){}
		
		// Runs even if the block above throws.
		setLevelMenuSelected(A_HISTORICO);
	}
	
	/**
	 * Applies the queued deletions and additions to the static favourite groups and rewrites
	 * favoritos.json, all on a new background thread.
	 */
	@Override 
	public void saveFavoritos() {
		Thread saveFavoritos = new Thread() {
			public void run() {
				// Waits for another save thread to finish before taking the flag.
				while(isSavingFavoritos){}
				
				isSavingFavoritos = true;
				
				// Each queued key was in Homepage.idsFavoritos when the click handler queued it.
				// The key's entry is removed from its group, and then its id from idsFavoritos.
				for(String id:deleteFavoritos){									
					for(int j=0;j<Favoritos.favoritos.size();j++){
						for(int k=0;k<Favoritos.favoritos.get(j).size();k++){
							if(Favoritos.favoritos.get(j).get(k).getAdPubKey().equals(id)){
								Favoritos.favoritos.get(j).remove(k);
								// Favoritos.groups and Favoritos.favoritos are parallel lists, so
								// an emptied group is removed from both at the same index.
								if(Favoritos.favoritos.get(j).size() == 0){
									Favoritos.favoritos.remove(j);
									Favoritos.groups.remove(j);
								}
								else
									Favoritos.favoritos.get(j).size();
								break;
							}
						}
					}
					int pos = Homepage.idsFavoritos.indexOf(id);
					Homepage.idsFavoritos.remove(pos);
				}
				
				deleteFavoritos.clear();
				// In the history case the ad is found among the loaded history ads; in the
				// contact-sent case only the current ad can match.
				for(String id:newFavoritos){
					if(on_close == FROM_HISTORICO){
						for(Anuncio ad:Historico.anuncios){
							if(ad.getAdPubKey().equals(id)){
								addFavorito(ad);
								break;
							}
						}
					}
					else{
						if(anuncio.getAdPubKey().equals(id)){
							addFavorito(anuncio);
						}
					}
				}
				newFavoritos.clear();
					
				// Every stored favourite, in group order, is written as its JSON object.
				JSONArray favoritosArray = new JSONArray();
				
				for (int i=0;i<Favoritos.favoritos.size();i++){
					for (int k=0;k<Favoritos.favoritos.get(i).size();k++ ){
						favoritosArray.put(Favoritos.favoritos.get(i).get(k).getjAd());
					}
				}
				
				try {
					// MODE_PRIVATE replaces any existing favoritos.json with the new array.
					FileOutputStream fOut = openFileOutput("favoritos.json",MODE_PRIVATE);
					OutputStreamWriter osw = new OutputStreamWriter(fOut); 
					osw.write(favoritosArray.toString());
					osw.flush();
					osw.close();
				} catch (IOException ioe) {}
				
				// Cleared only after the write, so a waiting save thread sees the finished state.
				isSavingFavoritos = false;
			}
		};
		saveFavoritos.start();
	}
	
	/**
	 * Stores the ad under a group named after its subcategory and records its key in
	 * Homepage.idsFavoritos.
	 */
	private void addFavorito(Anuncio ad){
		//Criar o grupo se nao existir
		if(Favoritos.groups.contains(ad.getSubCategoryName())){
			// Example: with groups ["Cars"], a "Cars" ad is added to favoritos[0]; a "Boats" ad
			// instead creates groups[1] and favoritos[1].
			int pos = Favoritos.groups.indexOf(ad.getSubCategoryName());
			Favoritos.favoritos.get(pos).add(ad);
		}
		else{
			Favoritos.groups.add(ad.getSubCategoryName());
			Favoritos.favoritos.add(new ArrayList<Anuncio>());
			Favoritos.favoritos.get(Favoritos.favoritos.size()-1).add(ad);
		}
		Homepage.idsFavoritos.add(ad.getAdPubKey());
	}
	
		
	/**
	 * Broadcasts the close action that each instance's receiver turns into goBack.
	 */
	@Override
	public void goHistory() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.wow.AdClip.GOHISTORICO");
		sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * Waits on a background thread until the next history ad has been merged, then shows it.
	 */
	private class NextAddsTask extends AsyncTask<Object, Integer, Object> {

		private ProgressDialog progressDialog;

		public NextAddsTask() {
			progressDialog = new ProgressDialog(ClassifiedAdHistorico.this);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
		}
		@Override
		protected Object doInBackground(Object... params) {
			// Polls until Historico.anuncios has an entry at position+1; it ends otherwise only
			// when the task is cancelled through the dialog.
			while(position+1 >= Historico.anuncios.size() && !isCancelled()){}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread; goAnuncio then shows the newly loaded ad and updateButtons
			// refreshes the arrows.
			progressDialog.dismiss();
				goAnuncio(position+1);	
			updateButtons();
		}
	}
}
