/*
 * Shows one of the signed-in user's own ads and lets the user page through ads, change the ad's
 * status, edit it, share it, view its contacts, and open photos or maps. onCreate reads an entry
 * bundle whose "from" code chooses where the ad comes from: MyClassifiedAds.grupos,
 * ContactReceivedDetails.anuncio or NewAd_Step6C.anuncio. It then fills the layout, starts the
 * photo downloader and builds the action buttons with configOpcoes. Paging and status changes
 * redraw the screen through refreshScreen. Background threads add ads to the shared group list ten
 * at a time. The UI thread and the worker threads share flags (isLoading, ready_edit, fromCache,
 * hasExit), and the workers poll these flags in loops.
 */
package com.syromex.vinews.Anuncios.Login.MyAds;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.syromex.vinews.Anuncios.Adapters.Adapter_Foto;
import com.syromex.vinews.Anuncios.Anunciar.NewAd_Step6C;
import com.syromex.vinews.Anuncios.Configuracoes.Config;
import com.syromex.vinews.Anuncios.Login.Login;
import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Objects.Estado;
import com.syromex.vinews.Anuncios.Objects.Field;
import com.syromex.vinews.Anuncios.Objects.MyGallery;
import com.syromex.vinews.Anuncios.Objects.Photo;
import com.syromex.vinews.Anuncios.Objects.Propriedade;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Pesquisar.SendByMail;
import com.syromex.vinews.Anuncios.Pesquisar.Twitter;
import com.syromex.vinews.Anuncios.Pesquisar.ViewPhoto;
import com.syromex.vinews.Anuncios.Webservices.ChangeAdStatus;
import com.syromex.vinews.Anuncios.Webservices.GetCategoryFields;
import com.syromex.vinews.Anuncios.Webservices.GetContactsReceived;
import com.syromex.vinews.Anuncios.Webservices.GetMyAd;
import com.syromex.vinews.Anuncios.Webservices.GetMyAds;
import com.syromex.vinews.Anuncios.Webservices.GetMyAdsStatusCount;
import com.syromex.vinews.Anuncios.Webservices.GetMyContentProviders;
import com.syromex.vinews.Anuncios.Webservices.SetContentProviderAuthorization;
import com.syromex.vinews.Anuncios.Webservices.ShortenLink;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity built on MainActivity. It uses the inherited alertDialog, connectionDialog, path,
 * bReceiver and menu helpers. Much of its data passes through static fields of other screens
 * rather than through intent extras.
 */
public class MyClassifiedAdDetails extends MainActivity {
	/**
	 * Permissions requested from Facebook in goFacebook, before the wall-post dialog is shown.
	 */
	private static final String[] PERMISSIONS =
        new String[] {"publish_stream", "read_stream", "offline_access"};

	
	/**
	 * Built again on every shareFace call. The login and post listeners read it.
	 */
	private Facebook facebook;
	private Adapter_Foto adapter;
	/**
	 * Gallery backed by the static Adapter_Foto lists. The photo loader fills those lists slot by
	 * slot.
	 */
	private MyGallery galeria;
	private ImageView bt_expand;
	private TextView descricao_colapsed,descricao_expanded;
	/**
	 * True while the short description view is the one shown. The click listener on the
	 * description container toggles it.
	 */
	private Boolean colapsed=true;
	private ImageButton prev_add,next_add;
	/**
	 * The ad on screen. goAnuncio, onResume and ChangeAdStatusTask replace it, and every render
	 * and web-service call reads it.
	 */
	private Anuncio anuncio=new Anuncio();
	/**
	 * currentAd indexes the ad list of group currentGroup in MyClassifiedAds.grupos. Both start
	 * from the entry bundle. Int extras are added to zero, so missing keys leave them at 0.
	 */
	private int currentAd=0,currentGroup=0;
	/**
	 * Status code that configOpcoes turns into buttons and that setValidade uses to format the
	 * expiry. In group mode it comes from the bundle; otherwise it comes from the ad itself.
	 */
	private String estado="0"; //estado actual do anuncio
	/**
	 * A single request object configured once in onCreate. getNextTenAdds sets only the page
	 * before each call.
	 */
	private GetMyAds getMyAds;
	/**
	 * Result count used for the "n/total" label and for the limit of the next button. It is 1
	 * outside group mode and drops by one when a status change moves the ad out of its group.
	 */
	private int total_anuncios=0;
	/**
	 * Disk cache for downloaded photos, kept under the inherited path. Files are named by image id
	 * plus ".jpg".
	 */
	private File dir;
	/**
	 * Label showing "position/count" for the photo currently selected in the gallery.
	 */
	private TextView current_foto;
	private AlertDialog dialogReport;
	private Bitmap bmp;
	/**
	 * Extras for the map screen. The two location helpers fill it just before openMapView sends
	 * it.
	 */
	private Bundle bundleMapa;
	
	/**
	 * Listing filters copied from the entry bundle. They are reused in the page request and in the
	 * per-status counts after a provider authorization.
	 */
	private String idCategoria="";
	private String idOrderBy="";
	private String jsonFilters="";
	private String searchExpression="";
	private String id_region="";
	
	/**
	 * Empty until a status change succeeds, then set to the new status. The prev/next clicks and
	 * refreshScreen clear it again, and ChangeAdStatusTask only removes the ad from the group list
	 * while it is empty.
	 */
	private String destination_group="";
	
	/**
	 * Name of the first entry in the ad's region array. goLocalizacaoAnuncio passes it to the map.
	 */
	private String top_location="";
	private String loc_anuncio;
	
	/**
	 * Photo downloader for the current ad. An AsyncTask instance can run only once, so
	 * refreshScreen creates a new one before loadPhotos runs it.
	 */
	private LoadPhotosTask loadPhotosTask=new LoadPhotosTask();
	/**
	 * Index at which the next page is requested. Reaching it calls getNextTenAdds and raises it by
	 * ten. For example, with 20 ads loaded it starts at 10, so moving to ad 10 fetches page data
	 * and moves it to 20.
	 */
	private int callNextAds=0;
	/**
	 * Set by onPause and cleared by onResume. A page that arrives while this is true is not merged
	 * into the group list.
	 */
	private Boolean hasExit=false;
	/**
	 * isLoading is true while a page fetch runs, and ChangeAdStatusTask waits for it to clear.
	 * ready_edit is set when GetMyAdTask ends, and GetCategoryFieldsTask waits for it before
	 * opening the editor.
	 */
	private Boolean isLoading=false,ready_edit=false;
	/**
	 * Entry codes compared with on_close. Each one chooses where the ad is read from, whether
	 * paging is shown, and which screen goBack returns to.
	 */
	private static final int FROM72=72;
	private static final int FROM77=77;
	private static final int FROM56=56;
	/**
	 * Entry code from the bundle's "from" key. It stays 0 when there is no bundle, which matches
	 * none of the three codes.
	 */
	private int on_close=0;
	/**
	 * Set after the edit screen is launched. The next onResume reloads the ad from its source and
	 * redraws.
	 */
	private Boolean editado=false;

	//Valor de estado que indica que o anuncio mantem o grupo actual
	private final String MANTEM="m4n3k4s@wow";
	
	/** Called when the activity is first created. */

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any of the findViewById calls below.
        super.onCreate(savedInstanceState);               
        setContentView(R.layout.my_classified_ad);
        
        // Any exception while setting up, such as a group or ad index outside the shared lists,
        // ends in finish() instead of a half-built screen.
        try{
        	Intent startingIntent=getIntent();        
        	if (startingIntent != null){
        		
        		// The caller puts all parameters in a Bundle under EXTRA_INTENT, not as top-level
        		// extras.
        		Bundle b=startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
        		if (b!=null){
        			on_close=b.getInt("from");
        			currentAd+=b.getInt("currentAd");
        			currentGroup+=b.getInt("currentGroup");
        			estado=b.getString("estado");
        			idCategoria+=b.getString("idCategoria");
        			idOrderBy+=b.getString("idOrderBy");
        			jsonFilters+=b.getString("jsonFilters");
        			searchExpression+=b.getString("searchExpression");
        			id_region+=b.getString("region");
        		}
        	}
        	
	        prev_add=(ImageButton) findViewById(R.id.my_classified_ad_bt_anterior);
	        next_add=(ImageButton) findViewById(R.id.my_classified_ad_bt_seguinte);
	        
	        // Group mode: the ad is looked up by index in the shared group list, the total is the
	        // server's result count, and prefetching starts ten below the loaded size. Loaded size
	        // 20 gives a threshold of 10.
	        if (on_close==FROM72){
	        	// Stores an intent naming this screen in Login.intent.
	        	Login.intent=new Intent(getString(R.string.str_package)+".MYCLASSIFIEDADDETAILS");
		        anuncio=MyClassifiedAds.grupos.get(currentGroup).getAnuncios().get(currentAd);
		        total_anuncios=MyClassifiedAds.grupos.get(currentGroup).getResultsFoud();
		        callNextAds=MyClassifiedAds.grupos.get(currentGroup).getAnuncios().size()-10;
	        }else{
	        	// Single-ad modes hide paging and show a total of 1. With a threshold of 69,
	        	// currentAd 0 never meets the prefetch check below.
	        	prev_add.setVisibility(View.GONE);
	        	next_add.setVisibility(View.GONE);
	        	total_anuncios=1;
		        callNextAds=69;
		        
		        if (on_close==FROM77){
		        	Login.intent=new Intent(getString(R.string.str_package)+".MYCLASSIFIEDADDETAILS");
		        	anuncio=ContactReceivedDetails.anuncio;
		        }else if (on_close==FROM56){
		        	anuncio=NewAd_Step6C.anuncio;
		        }
		        // The status comes from the ad object in these modes, because the bundle's estado
		        // is only used for the group listing.
		        estado=anuncio.getIdStatus();
	        }
	        
	        // Makes sure the cache directory exists before the loader writes photos into it.
	        dir= new File(path+"/anuncios");
			if (!dir.exists() || !dir.isDirectory()){			
				dir.mkdirs();
			}
	        
	      //set layout options
		    int dec=currentAd+1;
	        ((TextView) findViewById(R.id.my_classified_ad_tag)).setText(dec+"/"+Utils.customFormat(this,(Math.max(1, total_anuncios)*1.0)));
	        
	        // Clearing destination_group before moving means a status change made on the previous
	        // ad does not affect the next one.
	        prev_add.setOnClickListener(new OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		destination_group="";
	        		prevAdd();
	        	}
	        });
	        
	        next_add.setOnClickListener(new OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		destination_group="";
	        		nextAdd();
	        	}
	        });
	        
	        // Sets the prev/next enabled state for the starting index. It only has an effect in
	        // group mode.
	        updateButtons();
	        
	        //Título
	        ((TextView) findViewById(R.id.my_classified_ad_title)).setText(anuncio.getShortTitle());
	        
	        //Numero Foto
	        current_foto=(TextView) findViewById(R.id.my_classified_ad_text_nfoto);
	        
	        //Galeria de fotos
	        bmp=getImage("back_image_detalhes");
	        // Adapter_Foto keeps its state in static fields, so it must be reset for each ad. bmp
	        // is the placeholder image drawn for slots that are not loaded yet.
	        Adapter_Foto.bmp=bmp;
	        
	        Adapter_Foto.photos.clear();
	        // With no photos, a single placeholder name fills the gallery and noPhoto marks it as
	        // such.
	        if (anuncio.getPhotos().size()==0){
	        	Adapter_Foto.photos.add("back_image_detalhes");
	        	Adapter_Foto.noPhoto=true;
	        }
	        else{
	        	Adapter_Foto.noPhoto=false;
	        }
	        
	        // One null slot per photo. The loader swaps each slot for an image id once that file
	        // is on disk.
	        for (int i=0;i<anuncio.getPhotos().size();i++)Adapter_Foto.photos.add(null);
	        
			// The loader starts before the adapter is created. Its progress callbacks run on the
			// UI thread only after onCreate returns, by which point adapter is set.
			loadPhotos();
			
			galeria=(MyGallery) findViewById(R.id.my_classified_ad_gallery);
			adapter=new Adapter_Foto(this);
	        galeria.setAdapter(adapter);

	        //Adiciona onclik na galeria
	        galeria.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View v, int position,long arg3) {
					// Taps on the placeholder gallery do nothing. Otherwise the tapped position
					// goes to the full-screen viewer.
					if (anuncio.getPhotos().size()>0){
						goPhoto(position);
					}
				}
			});
	        
	        //Adiciona onItemSelectedListener para colocar a label com o numero de foto que esta sendo mostrada
	        galeria.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1,int position, long arg3) {
					int dec=position+1;
					if (anuncio.getPhotos().size()>0){
						// One-based label. For example, the third of five photos shows "3/5".
						current_foto.setText(dec+"/"+anuncio.getPhotos().size());
					}		
				}
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
	        });
			
			//Informacao do anuncio
	        ((TextView) findViewById(R.id.my_classified_ad_top_detalhes)).setText(anuncio.getTemplateLine1());
	        ((TextView) findViewById(R.id.my_classified_ad_top_localizacao)).setText(anuncio.getTemplateLine2());
	        ((TextView) findViewById(R.id.my_classified_ad_preco)).setText(anuncio.getDisplayPrice());
	        ((TextView) findViewById(R.id.my_classified_ad_preco)).setTypeface(Homepage.face_bold);       
	        // Rebuilds the key/value table from the ad's properties.
	        addElementResult();       
	        
	        descricao_expanded=(TextView) findViewById(R.id.my_classified_ad_descricao_expanded);
	        descricao_expanded.setText(anuncio.getDescription());
	        descricao_colapsed=(TextView) findViewById(R.id.my_classified_ad_descricao_colapsed);
	        descricao_colapsed.setText(anuncio.getDescription());

			// Both description views start visible. onWindowFocusChanged later checks the laid-out
			// line count, then hides the expanded view.
			descricao_colapsed.setVisibility(View.VISIBLE);
			descricao_expanded.setVisibility(View.VISIBLE);
		    
		    
		    bt_expand=(ImageView) findViewById(R.id.bt_expand);
		    // Tapping the description container switches between the collapsed and expanded views
		    // and flips the arrow icon.
		    findViewById(R.id.my_classified_ad_recepiente_desc).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (colapsed){
						colapsed=false;
						descricao_colapsed.setVisibility(View.GONE);
						descricao_expanded.setVisibility(View.VISIBLE);
						bt_expand.setImageResource(R.drawable.arrow_up);
					}else{
						colapsed=true;
						descricao_colapsed.setVisibility(View.VISIBLE);
						descricao_expanded.setVisibility(View.GONE);
						bt_expand.setImageResource(R.drawable.arrow_down);
					}
					
				}
			});
	        
	    
		    // Region names are joined from last element to first. For example, [A, B, C] becomes
		    // "C, B, A". An element without a Name is skipped silently.
		    JSONArray jArray=anuncio.getAdRegions();
		    loc_anuncio="";
		    int i;
		    if (jArray!=null && jArray.length()>0){
		    	int len=jArray.length();
				for (i=len;i>0;i--){
					try {
						loc_anuncio+=jArray.getJSONObject(i-1).getString("Name");
						loc_anuncio+=(i>1?", ":"");
					} catch (Exception e) {}
				}
				
				// The first element's name becomes top_location for the map request.
				try {
					top_location=jArray.getJSONObject(0).getString("Name");
				} catch (Exception e) {}
		    }
		    ((TextView) findViewById(R.id.my_classified_ad_localizacao)).setText(loc_anuncio);
		    
	        // Formats the expiry line from the screen's status code.
	        setValidade(estado);

			//Data
	        ((TextView) findViewById(R.id.my_classified_ad_actualizacao)).setText(getString(R.string.last_update)+": "+anuncio.getModificationDateTime());
	
	        //Informacao sobre contactos do anunciante
	        
	        //Tipo do anuncio
	        
	        if (anuncio.getOwner().getShowContactInfo().contains("true"))findViewById(R.id.my_classified_ad_layout_contactos_anunciante_all).setVisibility(View.VISIBLE); 
	        else findViewById(R.id.my_classified_ad_layout_contactos_anunciante_all).setVisibility(View.GONE);
	        
	        
	        // Label taken from tipo_anuncio_array: index 1 for professional owners, index 0
	        // otherwise, shown in parentheses.
	        String tmp=getResources().getStringArray(R.array.tipo_anuncio_array)[1];
			if (!anuncio.getOwner().getIsProfessional())tmp=getResources().getStringArray(R.array.tipo_anuncio_array)[0];
				
			tmp="("+tmp+")";
	        ((TextView) findViewById(R.id.my_classified_ad_type_anunciante)).setText(tmp);
	        
	        //Nome do anunciante
	        if (anuncio.getOwner().getShowContactInfo().contains("true"))((TextView) findViewById(R.id.my_classified_ad_nome_anunciante)).setText(anuncio.getOwner().getAdvName());
	        
	        //Contactos
	        if (anuncio.getOwner().getPhone().length()>1 || anuncio.getOwner().getFax().length()>1 || anuncio.getOwner().getMobile().length()>1){
	        	// A contact value counts only if it is longer than one character, so a
	        	// one-character phone, fax or mobile is treated as absent.
	        	findViewById(R.id.my_classified_ad_layout_contactos_anunciante).setVisibility(View.VISIBLE);
	        	if (anuncio.getOwner().getMobile().length()>1){	
	        		TextView temp=((TextView) findViewById(R.id.my_classified_ad_desc_tlm));
			        temp.setText(anuncio.getOwner().getMobile());
			        findViewById(R.id.my_classified_ad_layout_anunciante_telem).setVisibility(View.VISIBLE);
	        	}else{
	        		findViewById(R.id.my_classified_ad_layout_anunciante_telem).setVisibility(View.GONE);
	        	}
	        	if (anuncio.getOwner().getFax().length()>1){	
		        	TextView temp=((TextView) findViewById(R.id.my_classified_ad_desc_fax));
			        temp.setText(anuncio.getOwner().getFax());
			        findViewById(R.id.my_classified_ad_layout_anunciante_fax).setVisibility(View.VISIBLE);
	        	}else{
	        		findViewById(R.id.my_classified_ad_layout_anunciante_fax).setVisibility(View.GONE);
	        	}
	        	if (anuncio.getOwner().getPhone().length()>1){
		        	TextView temp=((TextView) findViewById(R.id.my_classified_ad_desc_telf));
			        temp.setText(anuncio.getOwner().getPhone());
			        findViewById(R.id.my_classified_ad_layout_anunciante_telef).setVisibility(View.VISIBLE);
	        	}else{
	        		findViewById(R.id.my_classified_ad_layout_anunciante_telef).setVisibility(View.GONE);
	        	}
	        	
	        	// The separator under the phone row shows only when phone and at least one of fax
	        	// or mobile are shown.
	        	if (anuncio.getOwner().getPhone().length()>1 && (anuncio.getOwner().getFax().length()>1 || anuncio.getOwner().getMobile().length()>1))
	        		findViewById(R.id.my_classified_ad_telf_line).setVisibility(View.VISIBLE);
	        	else
	        		findViewById(R.id.my_classified_ad_telf_line).setVisibility(View.GONE);
	        	
	        	// The separator under the fax row needs both fax and mobile.
	        	if (anuncio.getOwner().getFax().length()>1 && anuncio.getOwner().getMobile().length()>1)
	        		findViewById(R.id.my_classified_ad_fax_line).setVisibility(View.VISIBLE);
	        	else
	        		findViewById(R.id.my_classified_ad_fax_line).setVisibility(View.GONE);
	        }else{
	        	findViewById(R.id.my_classified_ad_layout_contactos_anunciante).setVisibility(View.GONE);
	        }
	        
	        //Endereço e web
	        String endereco_owner="";
	        // Builds the address from its parts, each kept only if longer than one character. A
	        // newline goes between address and zip; the city follows the zip after a space, or
	        // follows the address after ", " when there is no zip. For example, "Addr", "ZIP",
	        // "City" gives "Addr\nZIP City".
	        endereco_owner+=(anuncio.getOwner().getAddress().length()>1)?anuncio.getOwner().getAddress():"";
			endereco_owner+=((endereco_owner.length()>1 && anuncio.getOwner().getZipCode().length()>1)?"\n":"");
			endereco_owner+=(anuncio.getOwner().getZipCode().length()>1)?anuncio.getOwner().getZipCode():"";
			if (endereco_owner.length()>1 && anuncio.getOwner().getCity().length()>1)endereco_owner+=(anuncio.getOwner().getZipCode().length()>1?" ":", ");
			endereco_owner+=(anuncio.getOwner().getCity().length()>1)?anuncio.getOwner().getCity():"";
			
			TextView temp=((TextView) findViewById(R.id.my_classified_ad_desc_endereco));
			// The address block is hidden when nothing usable was assembled.
			if (endereco_owner.length()>1){
				temp.setText(endereco_owner);
				findViewById(R.id.my_classified_ad_recipiente_anunciante_endereco).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.my_classified_ad_recipiente_anunciante_endereco).setVisibility(View.GONE);
			}
			
			temp=((TextView) findViewById(R.id.my_classified_ad_desc_web));
			// The web row shows only when the owner URL is longer than one character.
			if (anuncio.getOwner().getUrl().length()>1){
				temp.setText(anuncio.getOwner().getUrl());
				findViewById(R.id.my_classified_ad_recipiente_anunciante_web).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.my_classified_ad_recipiente_anunciante_web).setVisibility(View.GONE);
			}
	        
			
			// The three share rows reuse one row layout, so each gets its own icon and label here.
			LinearLayout bt_twitter=((LinearLayout) findViewById(R.id.row_twitter));
	    	ImageView tmpImage=(ImageView) bt_twitter.findViewById(R.id.row_partilhar_icon);
	    	tmpImage.setImageResource(R.drawable.icon_twitter);
	    	TextView tmpTexto=((TextView) bt_twitter.findViewById(R.id.row_partilhar_tag));
	    	tmpTexto.setText(R.string.twitter);
	    	
	    	LinearLayout bt_enviar=((LinearLayout) findViewById(R.id.row_enviar));
	    	tmpImage=(ImageView) bt_enviar.findViewById(R.id.row_partilhar_icon);
	    	tmpImage.setImageResource(R.drawable.icone_enviar_amigo);
	    	tmpTexto=((TextView) bt_enviar.findViewById(R.id.row_partilhar_tag));
	    	tmpTexto.setText(R.string.enviar_amigo);
	    	
	    	LinearLayout bt_receber=((LinearLayout) findViewById(R.id.row_receber));
	    	tmpImage=(ImageView) bt_receber.findViewById(R.id.row_partilhar_icon);
	    	tmpImage.setImageResource(R.drawable.icone_receber_email);
	    	tmpTexto=((TextView) bt_receber.findViewById(R.id.row_partilhar_tag));
	    	tmpTexto.setText(R.string.receber_mail);
	    	
	    	
	    	// Confirmation dialog titled with the report string. Its OK button only closes it.
	    	dialogReport=new AlertDialog.Builder(this).create();
			dialogReport.setTitle(getString(R.string.report));
			dialogReport.setButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					;
				} });
			dialogReport.setMessage(getString(R.string.success_report));
	        
			findViewById(R.id.my_classified_ad_layout_anunciante_endereco).setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				goLocalizacaoAnunciante();
    			}
            });
			
			findViewById(R.id.my_classified_ad_layout_localizacao).setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				goLocalizacaoAnuncio();
    			}
            });
			
			findViewById(R.id.my_classified_ad_layout_anunciante_telef).setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Opens a tel: URI with ACTION_VIEW. If no activity can handle it, a toast is
    				// shown instead of crashing.
    				try { 
		        		Intent intent = new Intent(Intent.ACTION_VIEW);
		        		intent.setData(Uri.parse("tel:"+anuncio.getOwner().getPhone()));
		        		startActivity(intent);
		 
		        	} catch (Exception e) { 
		        		Toast.makeText(getApplicationContext(),"Problem calling number.", Toast.LENGTH_LONG).show();
		        	}
    			}
            });
			
			findViewById(R.id.my_classified_ad_layout_anunciante_telem).setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				try { 
		        		Intent intent = new Intent(Intent.ACTION_VIEW);
		        		intent.setData(Uri.parse("tel:"+anuncio.getOwner().getMobile()));
		        		startActivity(intent);
		        	} catch (Exception e) { 
		        		Toast.makeText(getApplicationContext(),"Problem calling number.", Toast.LENGTH_LONG).show();
		        	}
    			}
            });
			
			findViewById(R.id.my_classified_ad_layout_anunciante_web).setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				String url=anuncio.getOwner().getUrl();
    				if (!url.startsWith("http://") && !url.startsWith("https://"))
    				   url = "http://" + url;
    				try { 
		        		Intent intent = new Intent(Intent.ACTION_VIEW);
		        		intent.setData(Uri.parse(url));
		        		startActivity(intent);
		        	} catch (Exception e) { 
		        		Toast.makeText(getApplicationContext(),"Problem opening url.", Toast.LENGTH_LONG).show();
		        	}
    			}
            });
			
			// Facebook and Twitter sharing both check connectivity first.
			findViewById(R.id.row_facebook).setOnClickListener(new OnClickListener() {
			    	@Override
			    	public void onClick(View v) {
			    		shareFace();
			    	}
		    });
			
			findViewById(R.id.row_twitter).setOnClickListener(new OnClickListener() {
			    	@Override
			    	public void onClick(View v) {
			    		shareTwitter();
			    	}
		    });
			
			// Option 0 is the send-to-friend row and option 1 is the receive-by-mail row.
			findViewById(R.id.row_enviar).setOnClickListener(new OnClickListener() {
		    	@Override
		    	public void onClick(View v) {
		    		goSendByMail(0);
		    	}
			});
			
			findViewById(R.id.row_receber).setOnClickListener(new OnClickListener() {
		    	@Override
		    	public void onClick(View v) {
		    		goSendByMail(1);
		    	}
			});
			
			// Listens for the broadcast that goLogin sends in group and contact modes, so this
			// screen closes itself through goBack.
			IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction("com.wow.AdClip.GOMYADS");
	        bReceiver=new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                	goBack();
                }
           };
            
            // Registered here and unregistered in goBack.
            registerReceiver(bReceiver, intentFilter);
            
            // The page request uses the same filters as the listing, ten results per page and the
            // current status, with details included. No page is set here.
            getMyAds=new GetMyAds(MyClassifiedAdDetails.this);
            getMyAds.setApplicationKey(getString(R.string.ws_applicationKey));
            getMyAds.setUserToken(Homepage.userToken);
            getMyAds.setCategoryList(idCategoria);
            getMyAds.setIdOrderBy(idOrderBy);
            getMyAds.setSearchExpression(searchExpression);
            getMyAds.setResultsPerPage("10");
            getMyAds.setCreationDate("");
            getMyAds.setExpirationDate("");
            getMyAds.setAdReference("");
            getMyAds.setJsonFilters(jsonFilters);
            getMyAds.setStatus(String.valueOf(estado));
            getMyAds.setGetDetails(true);
            
            // Opening near the end of the loaded list starts a fetch straight away. For example,
            // 20 loaded and currentAd 12 gives 12 >= 10, so a fetch starts and the threshold
            // becomes 20.
            if (currentAd>=callNextAds){
    			getNextTenAdds();
    			callNextAds+=10;
    		}
	        
	        // A failed button lookup is ignored here, so the buttons keep whatever state the
	        // layout gave them.
	        try{
				configOpcoes(estado);
			}catch(Exception e){}
			
			//Publicidade
			gerePublicidadeBanner();
        }catch(Exception e){
        	finish();
        }
        
		//Menu
		configBotaoLevelMenu();
    }

    /**
     * The first Back press (repeat count 0) goes through goBack, which brings the previous screen
     * forward. Other keys use the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			goBack();
			b=true;
		}
		else
		{
			b=super.onKeyDown(keyCode, event);
		}
		return b;
	}

    /**
     * Marks the screen as not visible, so page data that arrives later is discarded.
     */
    protected void onPause() {
    	hasExit=true;
	   super.onPause();
    }
    
	/**
	 * Brings the screen matching the entry code to the front, unregisters the receiver, stops the
	 * photo loader and finishes. A second unregister throws, and that exception is ignored.
	 */
	public void goBack(){
		Intent itemintent=null;
	    if (on_close==FROM72) {
		   itemintent=new Intent(getString(R.string.str_package)+".MYCLASSIFIEDADS");
	    } else if (on_close==FROM77){
	    	itemintent=new Intent(getString(R.string.str_package)+".CONTACTRECEIVEDDETAILS");
	    } else if (on_close==FROM56){
	    	itemintent=new Intent(getString(R.string.str_package)+".NEWADSTEP6C");
	    }
	    
	    // With no matching entry code, no screen is started and this activity just finishes.
	    if (itemintent!=null){
	    	itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    	startActivity(itemintent);
	    }

        try{
        	unregisterReceiver(bReceiver);
	    }catch(Exception e){}

		// The loader's own cancel flag blocks its progress callbacks from writing into the static
		// adapter list. cancel(true) stops the background loop, which checks isCancelled.
		loadPhotosTask.cancel=true;
		loadPhotosTask.photos.clear();
		loadPhotosTask.cancel(true);
		finish();
	}

	/**
	 * Runs on every focus change, after the text has been laid out. A collapsed description of two
	 * lines or fewer needs no expand arrow, so the arrow is hidden and the container stops taking
	 * clicks.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

    	if (descricao_colapsed.getLineCount()<=2){
			bt_expand.setVisibility(View.GONE);
			findViewById(R.id.my_classified_ad_recepiente_desc).setClickable(false);
		}
		// Each focus change resets the description to the collapsed view.
		descricao_colapsed.setVisibility(View.VISIBLE);
		descricao_expanded.setVisibility(View.GONE);
	}

    /**
     * Writes the expiry line. For statuses "4" and "5" it shows only the first ten characters of
     * the expiration date. For other statuses it adds the days left or the days since expiry in
     * parentheses and colours that part. If anything throws, the field is cleared.
     */
    private void setValidade(String estado){
    	try{
			// In these statuses a failure to cut the date leaves the field as it was.
			if (estado.equals("5") || estado.equals("4")){
				TextView field_validade=((TextView) findViewById(R.id.my_classified_ad_field_expira));
				try{
					field_validade.setText(anuncio.getExpirationDate().substring(0, 10), BufferType.SPANNABLE);
				}catch(Exception e){}
			}else{
				String tmp="";
	    		
	    		// Positive days use the "expires in" plural. Zero or negative days use the
	    		// "expired ... ago" plural with the sign removed, so 0 reads as expired 0 days
	    		// ago.
	    		if (anuncio.getDaysToExpire()>0){
	    			tmp=getResources().getQuantityString(R.plurals.dias, anuncio.getDaysToExpire(), anuncio.getDaysToExpire());
	    			tmp="("+ getString(R.string.expira_em)+" "+tmp+")";
	    			
	    		}else{
	    			tmp=getResources().getQuantityString(R.plurals.dias_atras, -anuncio.getDaysToExpire(), -anuncio.getDaysToExpire());
	    			tmp="("+getString(R.string.ad_expired)+" "+tmp+")";
	    		}
	    		
	    		int color;
	    		// More than 8 days is grey, 0 to 8 days is amber, and negative is red.
	    		if (anuncio.getDaysToExpire()>8) color=Color.rgb(102, 102, 102);
				else if (anuncio.getDaysToExpire()>=0 && anuncio.getDaysToExpire()<=8)color=Color.rgb(186, 126, 9);
				else color=Color.rgb(152, 5, 5);
		
				TextView field_validade=((TextView) findViewById(R.id.my_classified_ad_field_expira));
				try{
					field_validade.setText(anuncio.getExpirationDate().substring(0, 10)+" "+tmp, BufferType.SPANNABLE);
				}catch(Exception e){}
				// The black span runs from 0 to the full expiration string length plus one. The
				// coloured span starts one character after that and stops one before the end. For
				// example, with a 19-character date string, black covers 0–20 and colour starts at
				// 21.
				int inicio=anuncio.getExpirationDate().length()+1;
				Spannable spannable = (Spannable) field_validade.getText();
				spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, inicio, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(new ForegroundColorSpan(color), inicio+1, spannable.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}catch(Exception e){
			((TextView) findViewById(R.id.my_classified_ad_field_expira)).setText("");
		}
    }
    
	/**
	 * Assigns actions to buttons my_classified_ad_bt_0 to bt_7 in a fixed order; each rule that
	 * matches the status takes the next free slot, and unused slots are hidden. Status "0" gives
	 * activate, stop, edit. "1" gives pause, stop, renew, edit, contacts. "2" gives play, pause,
	 * stop, renew, edit, contacts. "3" gives play, stop, renew, edit, contacts. "4" and "5" give
	 * contacts only. "6" gives stop, edit, authorize, unauthorize. A missing id field throws to
	 * the caller.
	 */
	private void configOpcoes(String config) throws Exception{
		// Button ids are read by name through reflection on R.id. The fields are static, so the
		// object passed to getInt is ignored.
		int id=R.id.class.getField("my_classified_ad_bt_"+0).getInt(new Integer(0));
		int botao=0;
		// Without a user token, all eight buttons are hidden and no actions are offered.
		if (Homepage.userToken.length()==0){
			for (int i=0;i<8;i++){
				id=R.id.class.getField("my_classified_ad_bt_"+i).getInt(new Integer(0));
				findViewById(id).setVisibility(View.GONE);
			}
			return;
		}
		// Activate and Play both ask for the "Play" action with target status "1".
		if (config.equals("0")){
			id=R.id.class.getField("my_classified_ad_bt_"+botao).getInt(new Integer(0));
			Button bt=((Button) findViewById(id));
			bt.setText(R.string.activate);
			bt.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					changeStatus("Play","1");
				}
			});
			botao++;
		}
		
		if (config.equals("2") || config.equals("3")){
			id=R.id.class.getField("my_classified_ad_bt_"+botao).getInt(new Integer(0));
			Button bt=((Button) findViewById(id));
			bt.setText(R.string.play);
			bt.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					changeStatus("Play","1");
				}
			});
			botao++;
		}
		
		// Pause asks for target status "3".
		if (config.equals("1") || config.equals("2")){
			id=R.id.class.getField("my_classified_ad_bt_"+botao).getInt(new Integer(0));
			Button bt=((Button) findViewById(id));
			bt.setText(R.string.pause);
			bt.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					changeStatus("Pause","3");
				}
			});
			botao++;
		}
		
		if (config.equals("0") || config.equals("1") || config.equals("2") || config.equals("3") || config.equals("6")){
			id=R.id.class.getField("my_classified_ad_bt_"+botao).getInt(new Integer(0));
			Button bt=((Button) findViewById(id));
			bt.setText(R.string.stop);
			bt.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					setAdStop();
				}
			});
			botao++;
		}
		
		if (config.equals("1") || config.equals("2") || config.equals("3")){
			id=R.id.class.getField("my_classified_ad_bt_"+botao).getInt(new Integer(0));
			Button bt=((Button) findViewById(id));
			bt.setText(R.string.renew);
			bt.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					String destination=MANTEM;
					
					// Renew keeps the ad in its group by sending the MANTEM marker. If the
					// screen's status is "2", it sends "1" instead, so the change is handled as a
					// group move. This reads the estado field, not the config argument.
					if ("2".equals(estado)){
						destination="1";
					}
					
					changeStatus("Renew",destination);
				}
			});
			botao++;
		}
		
		if (config.equals("0") || config.equals("1") || config.equals("2") || config.equals("3") || config.equals("6")){
			id=R.id.class.getField("my_classified_ad_bt_"+botao).getInt(new Integer(0));
			Button bt=((Button) findViewById(id));
			bt.setText(R.string.edit);
			bt.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					editAnuncio(anuncio);
				}
			});
			botao++;
		}
		
		// The two provider buttons appear only in status "6". They send operation 1 or 2 to
		// authorizeProvider.
		if (config.equals("6")){
			id=R.id.class.getField("my_classified_ad_bt_"+botao).getInt(new Integer(0));
			Button bt=((Button) findViewById(id));
			bt.setText(R.string.authorize_content_provider);
			bt.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					authorizeProvider(1);
				}
			});
			botao++;
		}
		
		if (config.equals("6")){
			id=R.id.class.getField("my_classified_ad_bt_"+botao).getInt(new Integer(0));
			Button bt=((Button) findViewById(id));
			bt.setText(R.string.unauthorize_content_provider);
			bt.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					authorizeProvider(2);
				}
			});
			botao++;
		}
		
		// The received-contacts button appears in statuses 1 to 5.
		if (config.equals("1") || config.equals("2") || config.equals("3") || config.equals("4") || config.equals("5")){
			id=R.id.class.getField("my_classified_ad_bt_"+botao).getInt(new Integer(0));
			Button bt=((Button) findViewById(id));
			bt.setText(R.string.contacts_received);
			bt.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					getContactosRecebidos();
				}
			});
			botao++;
		}
		
		// Second pass: slots below the number of actions used are shown, the rest are hidden.
		for (int i=0;i<8;i++){
			id=R.id.class.getField("my_classified_ad_bt_"+i).getInt(new Integer(0));
			Button bt=((Button) findViewById(id));
			if (i>=botao){
				bt.setVisibility(View.GONE);
			}else{
				bt.setVisibility(View.VISIBLE);
			}
		}	
		
		// Redraws the expiry line for the same status code, because statuses "4" and "5" format it
		// differently.
		setValidade(config);
	}

	/**
	 * Moves to the next ad in the group. It prefetches when the threshold is reached. If the next
	 * index is not loaded yet, it waits through a progress dialog; otherwise it shows the ad at
	 * once.
	 */
	private void nextAdd(){
		if (currentAd<total_anuncios-1){
			if (currentAd>=callNextAds){
    			getNextTenAdds();
    			callNextAds+=10;
    		}
    		
    		// The next ad may still be on its way from getNextTenAdds. waitForNextAdd polls until
    		// the list is long enough.
    		if (currentAd+1>=MyClassifiedAds.grupos.get(currentGroup).getAnuncios().size()){
    			waitForNextAdd(1);
    		}else{
    			goAnuncio(currentAd+1);
    		}
		}else{
			// At the end of the count, in a group other than the first, the ad stored at currentAd
			// is shown again if its public key differs from the one on screen.
			if (currentGroup>0 && currentGroup<MyClassifiedAds.grupos.size()){
				if (currentAd>0 && currentAd<MyClassifiedAds.grupos.get(currentGroup).getAnuncios().size() && ! MyClassifiedAds.grupos.get(currentGroup).getAnuncios().get(currentAd).getAdPubKey().equals(anuncio.getAdPubKey())){
					goAnuncio(currentAd);
				}		
			}
		}
		updateButtons();
	}
	
	/**
	 * Mirrors nextAdd without prefetching. The previous index is always loaded, because the list
	 * only grows at the end or is cut from a page boundary.
	 */
	private void prevAdd(){
		if (currentAd>0 && currentAd-1<MyClassifiedAds.grupos.get(currentGroup).getAnuncios().size()){
    		goAnuncio(currentAd-1);
    	}else{
			if (currentGroup>0 && currentGroup<MyClassifiedAds.grupos.size()){
				if (currentAd>0 && currentAd<MyClassifiedAds.grupos.get(currentGroup).getAnuncios().size() && ! MyClassifiedAds.grupos.get(currentGroup).getAnuncios().get(currentAd).getAdPubKey().equals(anuncio.getAdPubKey())){
					goAnuncio(currentAd);
				}	
			}
		}
		
		updateButtons();
	}
	
	/**
	 * Loads the next page only while fewer ads are loaded than the server reported. The request
	 * runs on a plain thread. The handler was created on the calling UI thread, so the merge into
	 * the shared list happens on that thread.
	 */
	private void getNextTenAdds(){
		if (MyClassifiedAds.grupos.get(currentGroup).getAnuncios().size()<MyClassifiedAds.grupos.get(currentGroup).getResultsFoud()){
			final Handler handler = new Handler() {
				 @Override
				 public void handleMessage(Message msg)
				 {
					// Cleared on the UI thread once the page result arrives, which releases
					// ChangeAdStatusTask's wait.
					isLoading=false;
					
				 	if (!hasExit){	
						// Appends the page to the group's shared list and moves the group's page
						// counter forward, so the next fetch asks for the following page.
						MyClassifiedAds.grupos.get(currentGroup).getAnuncios().addAll(getMyAds.getAnuncios());
						MyClassifiedAds.grupos.get(currentGroup).setPage(MyClassifiedAds.grupos.get(currentGroup).getPage()+1);
					}
				 }
			};
			
			Thread maisAdds = new Thread() {
	            public void run() {
	            	isLoading=true;
	                int msg = 0;
	                // Runs the request with the group's current page number, blocking this worker
	                // thread until it returns.
	                getMyAds.setPage(Integer.toString(MyClassifiedAds.grupos.get(currentGroup).getPage()));
					getMyAds.execute();
					handler.sendEmptyMessage(msg);
	            }
	        };
	        
	        maisAdds.start();
		}
	}
	
	/**
	 * inc is added to currentAd once the list is long enough. Cancelling the dialog cancels the
	 * task, and then its onPostExecute does not run.
	 */
	private void waitForNextAdd(int inc){
		final NextAddsTask nextAddsTask=new NextAddsTask();
		nextAddsTask.inc=inc;
		nextAddsTask.execute();
		 
		nextAddsTask.progressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				nextAddsTask.cancel(true);
				nextAddsTask.progressDialog.dismiss();
			}
		 });
	}
	
	/**
	 * An index outside the list throws before anything changes, so the screen stays on the old ad.
	 */
	private void goAnuncio(int pos){
		try{
			anuncio=MyClassifiedAds.grupos.get(currentGroup).getAnuncios().get(pos);
			currentAd=pos;
			
		    // The old loader is stopped before refreshScreen creates and starts a new one, so its
		    // updates cannot land in the new ad's slots.
		    loadPhotosTask.cancel=true;
		    loadPhotosTask.photos.clear();
	        loadPhotosTask.cancel(true);

			refreshScreen();
		}catch (Exception e){}
	}
	
	/**
	 * Redraws every part of the screen for the ad in anuncio, following the same steps as
	 * onCreate. It also resets the description state and scrolls back to the top.
	 */
	private void refreshScreen(){
		destination_group="";
		
		//Refresh anuncio screen with current Adds
		loadPhotosTask=new LoadPhotosTask();
		
		// Counter label "n/total". For example, currentAd 4 of 37 shows "5/37", and a total of 0
		// shows 1 because of max(1, ...).
		int dec=currentAd+1;
        ((TextView) findViewById(R.id.my_classified_ad_tag)).setText(dec+"/"+Utils.customFormat(this,(Math.max(1, total_anuncios)*1.0)));
        
        //Titulo
        ((TextView) findViewById(R.id.my_classified_ad_title)).setText(anuncio.getShortTitle());
        
        //Numero Foto
        current_foto=(TextView) findViewById(R.id.my_classified_ad_text_nfoto);
        
        //Galeria de fotos
        Adapter_Foto.bmp=bmp;
        // Resets the static adapter list to one null per photo, or to the single placeholder,
        // before the new loader runs.
        Adapter_Foto.photos.clear();
        for (int i=0;i<anuncio.getPhotos().size();i++)Adapter_Foto.photos.add(null);
		if (anuncio.getPhotos().size()>0){
			current_foto.setText("1/"+anuncio.getPhotos().size());
			Adapter_Foto.noPhoto=false; 
		}
		else{
			current_foto.setText("");
			Adapter_Foto.photos.add("back_image_detalhes");
			Adapter_Foto.noPhoto=true;
		}
		adapter.notifyDataSetChanged();
		// Moves the gallery back to the first photo to match the "1/N" label.
		galeria.setSelection(0);
		
		loadPhotos();
		
		//Informacao do anuncio
 		((TextView) findViewById(R.id.my_classified_ad_top_detalhes)).setText(anuncio.getTemplateLine1());
        ((TextView) findViewById(R.id.my_classified_ad_top_localizacao)).setText(anuncio.getTemplateLine2());
        ((TextView) findViewById(R.id.my_classified_ad_preco)).setText(anuncio.getDisplayPrice());
        ((TextView) findViewById(R.id.my_classified_ad_preco)).setTypeface(Homepage.face_bold);       
        // Rebuilds the property table for the new ad.
        addElementResult();
        
        //Descrição curta e longa
        bt_expand.setVisibility(View.VISIBLE);
        // The arrow and the clickable state are restored first, then hidden again only if the new
        // text fits in two lines.
        findViewById(R.id.my_classified_ad_recepiente_desc).setClickable(true);
		bt_expand.setImageResource(R.drawable.arrow_down);
		descricao_colapsed.setVisibility(View.VISIBLE);
		descricao_expanded.setVisibility(View.VISIBLE);
		
		descricao_expanded.setText(anuncio.getDescription());
    	descricao_colapsed.setText(anuncio.getDescription());
    	
    	descricao_expanded.invalidate();
		if (descricao_colapsed.getLineCount()<=2){
			bt_expand.setVisibility(View.GONE);
			findViewById(R.id.my_classified_ad_recepiente_desc).setClickable(false);
		}
		
		descricao_colapsed.setVisibility(View.VISIBLE);
		descricao_expanded.setVisibility(View.GONE);
    	
        JSONArray jArray=anuncio.getAdRegions();
	    loc_anuncio="";
	    int i;
	    if (jArray!=null && jArray.length()>0){
	    	int len=jArray.length();
			for (i=len;i>0;i--){
				try {
					loc_anuncio+=jArray.getJSONObject(i-1).getString("Name");
					loc_anuncio+=(i>1?", ":"");
				} catch (Exception e) {}
			}
			
			try {
				top_location=jArray.getJSONObject(0).getString("Name");
			} catch (Exception e) {}
	    }
	    ((TextView) findViewById(R.id.my_classified_ad_localizacao)).setText(loc_anuncio);
		
		// Uses the screen's status, not the new ad's own status.
		setValidade(estado);
		

        //Actualizacao
		((TextView) findViewById(R.id.my_classified_ad_actualizacao)).setText(getString(R.string.last_update)+": "+anuncio.getModificationDateTime());

        //Informacao sobre contactos do anunciante
        
        //Tipo do anuncio
        
        if (anuncio.getOwner().getShowContactInfo().contains("true"))findViewById(R.id.my_classified_ad_layout_contactos_anunciante_all).setVisibility(View.VISIBLE); 
        else findViewById(R.id.my_classified_ad_layout_contactos_anunciante_all).setVisibility(View.GONE);
        
        
        String tmp=getResources().getStringArray(R.array.tipo_anuncio_array)[1];
		if (!anuncio.getOwner().getIsProfessional())tmp=getResources().getStringArray(R.array.tipo_anuncio_array)[0];
			
		tmp="("+tmp+")";
        ((TextView) findViewById(R.id.my_classified_ad_type_anunciante)).setText(tmp);
        
        //Nome do anunciante
        if (anuncio.getOwner().getShowContactInfo().contains("true"))((TextView) findViewById(R.id.my_classified_ad_nome_anunciante)).setText(anuncio.getOwner().getAdvName());
        
        //Contactos
        if (anuncio.getOwner().getPhone().length()>1 || anuncio.getOwner().getFax().length()>1 || anuncio.getOwner().getMobile().length()>1){
        	findViewById(R.id.my_classified_ad_layout_contactos_anunciante).setVisibility(View.VISIBLE);
        	if (anuncio.getOwner().getMobile().length()>1){	
        		TextView temp=((TextView) findViewById(R.id.my_classified_ad_desc_tlm));
		        temp.setText(anuncio.getOwner().getMobile());
		        findViewById(R.id.my_classified_ad_layout_anunciante_telem).setVisibility(View.VISIBLE);
        	}else{
        		findViewById(R.id.my_classified_ad_layout_anunciante_telem).setVisibility(View.GONE);
        	}
        	if (anuncio.getOwner().getFax().length()>1){	
	        	TextView temp=((TextView) findViewById(R.id.my_classified_ad_desc_fax));
		        temp.setText(anuncio.getOwner().getFax());
		        findViewById(R.id.my_classified_ad_layout_anunciante_fax).setVisibility(View.VISIBLE);
        	}else{
        		findViewById(R.id.my_classified_ad_layout_anunciante_fax).setVisibility(View.GONE);
        	}
        	if (anuncio.getOwner().getPhone().length()>1){
	        	TextView temp=((TextView) findViewById(R.id.my_classified_ad_desc_telf));
		        temp.setText(anuncio.getOwner().getPhone());
		        findViewById(R.id.my_classified_ad_layout_anunciante_telef).setVisibility(View.VISIBLE);
        	}else{
        		findViewById(R.id.my_classified_ad_layout_anunciante_telef).setVisibility(View.GONE);
        	}
        	
        	if (anuncio.getOwner().getPhone().length()>1 && (anuncio.getOwner().getFax().length()>1 || anuncio.getOwner().getMobile().length()>1))
        		findViewById(R.id.my_classified_ad_telf_line).setVisibility(View.VISIBLE);
        	else
        		findViewById(R.id.my_classified_ad_telf_line).setVisibility(View.GONE);
        	
        	if (anuncio.getOwner().getFax().length()>1 && anuncio.getOwner().getMobile().length()>1)
        		findViewById(R.id.my_classified_ad_fax_line).setVisibility(View.VISIBLE);
        	else
        		findViewById(R.id.my_classified_ad_fax_line).setVisibility(View.GONE);
        }else{
        	findViewById(R.id.my_classified_ad_layout_contactos_anunciante).setVisibility(View.GONE);
        }
        
        //Endereço e web
        String endereco_owner="";
        endereco_owner+=(anuncio.getOwner().getAddress().length()>1)?anuncio.getOwner().getAddress():"";
		endereco_owner+=((endereco_owner.length()>1 && anuncio.getOwner().getZipCode().length()>1)?"\n":"");
		endereco_owner+=(anuncio.getOwner().getZipCode().length()>1)?anuncio.getOwner().getZipCode():"";
		if (endereco_owner.length()>1 && anuncio.getOwner().getCity().length()>1)endereco_owner+=(anuncio.getOwner().getZipCode().length()>1?" ":", ");
		endereco_owner+=(anuncio.getOwner().getCity().length()>1)?anuncio.getOwner().getCity():"";
		
		
		TextView temp=((TextView) findViewById(R.id.my_classified_ad_desc_endereco));
		if (endereco_owner.length()>1){
			temp.setText(endereco_owner);
			findViewById(R.id.my_classified_ad_recipiente_anunciante_endereco).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.my_classified_ad_recipiente_anunciante_endereco).setVisibility(View.GONE);
		}
		
		temp=((TextView) findViewById(R.id.my_classified_ad_desc_web));
		if (anuncio.getOwner().getUrl().length()>1){
			temp.setText(anuncio.getOwner().getUrl());
			findViewById(R.id.my_classified_ad_recipiente_anunciante_web).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.my_classified_ad_recipiente_anunciante_web).setVisibility(View.GONE);
		}
	    
        //options
        try{
			// Buttons depend only on estado, so they are rebuilt after any earlier status change
			// switched them.
			configOpcoes(estado);
		}catch(Exception e){}
		
		((ScrollView) findViewById(R.id.my_classified_ad_scroll)).smoothScrollTo(0, 0);
    }
	
	/**
	 * Only group mode has paging. Disabled buttons are dimmed to alpha 125 and stop taking clicks
	 * and focus.
	 */
	private void updateButtons(){
		if (on_close==FROM72){
			if (currentAd>0){
		    	prev_add.setAlpha(255);
		    	prev_add.setClickable(true);
		    	prev_add.setFocusable(true);
		    	prev_add.setEnabled(true);
		    }else{
		    	prev_add.setAlpha(125);
		    	prev_add.setClickable(false);
		    	prev_add.setFocusable(false);
		    	prev_add.setEnabled(false);
		    }
			
			// The next button stays enabled while ads remain in the server count, even if they are
			// not loaded yet.
			if (currentAd<total_anuncios-1){
		    	next_add.setAlpha(255);
		    	next_add.setClickable(true);
		    	next_add.setFocusable(true);
		    	next_add.setEnabled(true);
		    }else{
		    	next_add.setAlpha(125);
		    	next_add.setClickable(false);
		    	next_add.setFocusable(false);
		    	next_add.setEnabled(false);
		    }
		}
	}
	
	/**
	 * Fetches each photo of the ad into the cache directory and then fills its adapter slot.
	 * loadPhotos sets photos and img_url before execute.
	 */
	private class LoadPhotosTask extends AsyncTask<Object , Integer, Object> {
		
		/**
		 * Copy of the ad's photo list. goBack and goAnuncio clear it to stop further updates.
		 */
		public ArrayList<Photo> photos;
		public String img_url;
		public Boolean cancel=false;
		/**
		 * Handshake flag shared with the UI thread. The worker sets it before publishing a photo
		 * at an index below getImgs().size(), then waits until onProgressUpdate clears it. This
		 * makes those updates apply one at a time.
		 */
		private volatile Boolean fromCache=false;

		@Override
		protected Object doInBackground(Object... arg0) {
			if (Utils.checkConnection(MyClassifiedAdDetails.this)){
				int i=0;
				
				// Stops on cancel only through isCancelled in the wait loop, or when the copied
				// list has been cleared.
				while (i<photos.size()){
					//Espera que a foto anterior em cache seja mostrada
					while (fromCache && !isCancelled());
					// Indices covered by the ad's getImgs list are published without downloading.
					if (i<anuncio.getImgs().size()){
						fromCache=true;
						publishProgress(i);
					}else{	
						fromCache=false;
						try {
							try {
								String pathName=dir+"/"+photos.get(i).getImageId()+".jpg";
								File dir_img=new File(pathName);
								
								if (!dir_img.exists()){
									// The template's {Size} is set to "m" and {ImageID} to the
									// photo's id. For example, a template ending
									// "{Size}/{ImageID}" ends "m/ID" after this.
									String str_url=img_url;
							        str_url=str_url.replace("{Size}", "m");
							        str_url=str_url.replace("{ImageID}", photos.get(i).getImageId());
									URL url = new URL(str_url);
									URLConnection conn = url.openConnection();
								    InputStream is = conn.getInputStream();
								    BufferedInputStream bis = new BufferedInputStream(is,8190);
								    ByteArrayBuffer baf = new ByteArrayBuffer(50);
								    int current = 0;
								    // Reads the stream byte by byte into a growable buffer that
								    // starts at 50 bytes.
								    while((current = bis.read()) != -1){
								         baf.append((byte)current);
								    }
								    byte [] imageData = baf.toByteArray();
								    
								    saveImage(imageData, photos.get(i).getImageId()+".jpg");
								}
								
								// Publishes both after a fresh download and when the file was
								// already on disk. A failed download is skipped silently, and its
								// slot stays null.
								publishProgress(i);
							}
							catch (MalformedURLException e) {}
						} catch (RuntimeException e) {} catch (IOException e) {}
					}
					i+=1;
				}
			}
			return null;
		}
		
		protected void onProgressUpdate(Integer... progress) {
			// Runs on the UI thread. Updates are dropped after cancel, or when the index is
			// outside the adapter list, since that list may already belong to another ad.
			if (!cancel && progress[0]<Adapter_Foto.photos.size()){
				Adapter_Foto.photos.set(progress[0],photos.get(progress[0]).getImageId());
				adapter.notifyDataSetChanged();
				fromCache=false;
				// Tells the full-screen viewer to refresh when it is open.
				if (ViewPhoto.visible)ViewPhoto.handler_photos.sendEmptyMessage(0);
			}
		}
		
		@Override
		protected void onPostExecute(Object nada) {}
		
	}
	
	private void loadPhotos(){
		// Copies the ad's list so that clearing it on cancel leaves the ad's own list intact. The
		// task must not have run before.
		loadPhotosTask.photos=new ArrayList<Photo>();
		loadPhotosTask.photos.addAll(anuncio.getPhotos());
		loadPhotosTask.img_url=anuncio.getPhotosUrlTemplate();
        loadPhotosTask.execute();
	}
	
    private void saveImage(byte[] imageData, String fileName) {  
	    File sdImageMainDirectory = new File(dir, fileName);
	    // Decodes the downloaded bytes and writes them back as JPEG at quality 90 under the cache
	    // directory. Write errors are ignored.
	    Bitmap myImage=BitmapFactory.decodeByteArray(imageData,0,imageData.length);
	    int quality=90;
	    
	    try {
			FileOutputStream fileOutputStream = new FileOutputStream(sdImageMainDirectory);
			BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream, 8190);
			myImage.compress(CompressFormat.JPEG, quality, bos);
			bos.flush();
			bos.close();
		} catch (Exception e) {}
		
		// Frees the decoded bitmap's memory once it is written.
		if (myImage!=null) myImage.recycle();
		System.gc();
    }

    /**
     * Rebuilds the info table. It adds an original-price row when the ad's currency differs from
     * Homepage.idCurrency, one row per property that has a value and is marked to show, and a
     * final row with the ad's public key.
     */
    public void addElementResult(){
		TableLayout table_info=(TableLayout)findViewById(R.id.my_classified_ad_table_info);
   	 	
		// Cleared first, because refreshScreen calls this again for each ad.
		table_info.removeAllViews();
		
		LayoutInflater inflater=(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			
		if (!anuncio.getCurrency().equals(Homepage.idCurrency)){
			View tr=inflater.inflate(R.layout.row_product_desciption, null);
			
			TextView t1=(TextView) tr.findViewById(R.id.product_desc_label);
			t1.setText(getString(R.string.original_price)+": ");
			
			TextView t2=(TextView) tr.findViewById(R.id.product_desc_value);
			t2.setText(anuncio.getOriginalPrice());
			t2.setTypeface(Homepage.face_normal);
				
			table_info.addView(tr);
		}
		
		for (Propriedade propriedade:anuncio.getProperties()){					
			if (propriedade.getValue()!=null && propriedade.getValue().length()>0 && propriedade.isToShow()){
					View tr=inflater.inflate(R.layout.row_product_desciption, null);
					
					TextView t1=(TextView) tr.findViewById(R.id.product_desc_label);
					t1.setText(propriedade.getLabel()+": ");
					
					TextView t2=(TextView) tr.findViewById(R.id.product_desc_value);
					t2.setText(propriedade.getValue());
					
					table_info.addView(tr);
			}
		}
		
		View tr=inflater.inflate(R.layout.row_product_desciption, null);
		
	    TextView t1=(TextView) tr.findViewById(R.id.product_desc_label);
	    t1.setText(getString(R.string.ref_adclip)+": ");
		
		TextView t2=(TextView) tr.findViewById(R.id.product_desc_value);
		t2.setText(anuncio.getAdPubKey());
		
		table_info.addView(tr);

	}
    
    /**
     * Opens the photo viewer at the tapped index with the title and original price. The images
     * themselves are not put in the bundle.
     */
    private void goPhoto(int position){
    	Intent itemintent=new Intent(getString(R.string.str_package)+".VIEWPHOTO");
    	Bundle b = new Bundle();
    	
    	b.putInt("position", position);
    	b.putString("title", anuncio.getShortTitle());
    	b.putString("price", anuncio.getOriginalPrice());
    	b.putBoolean("fromFavoritos", false);
        
    	itemintent.putExtra(Intent.EXTRA_INTENT, b);
        this.startActivity(itemintent);
    }
	
	/**
	 * The ad is handed over through a static field of SendByMail. Only the option and a "from" of
	 * 0 go in the bundle.
	 */
	private void goSendByMail(int option){
		SendByMail.anuncio=anuncio;
		Intent itemintent=new Intent(getString(R.string.str_package)+".SENDBYMAIL");
    	Bundle b = new Bundle();
    	b.putInt("option", option);
    	b.putInt("from", 0);
    	itemintent.putExtra(Intent.EXTRA_INTENT, b);
        this.startActivity(itemintent);
	}
	
	private void goLocalizacaoAnunciante(){
		bundleMapa = new Bundle();
    	bundleMapa.putString("latitude", "0");
    	bundleMapa.putString("longitude", "0");
    	// The owner location is sent as text, "address, zip city", with coordinates "0" and
    	// is_coordenadas false.
    	String location=anuncio.getOwner().getAddress()+", "+anuncio.getOwner().getZipCode()+" "+anuncio.getOwner().getCity();
		bundleMapa.putString("location", location);
		bundleMapa.putString("top_location", "");
		bundleMapa.putBoolean("is_coordenadas", false);
		bundleMapa.putString("title", anuncio.getOwner().getAdvName());
		bundleMapa.putString("subtitle", location);
		openMapView();
	}
	
	private void goLocalizacaoAnuncio(){
		bundleMapa = new Bundle();
    	bundleMapa.putString("latitude", "0");
    	bundleMapa.putString("longitude", "0");
    	// The ad location is the joined region list. The first region name goes in top_location.
    	bundleMapa.putString("location", loc_anuncio);
    	bundleMapa.putString("top_location", top_location);
		bundleMapa.putBoolean("is_coordenadas", false);
		bundleMapa.putString("title", anuncio.getShortTitle());
		bundleMapa.putString("subtitle", loc_anuncio);
		openMapView();
	}
	
	/**
	 * Needs a connection. Without one, the inherited connection dialog shows an error instead.
	 */
	private void openMapView(){
		if (Utils.checkConnection(this)){
			Intent itemintent=new Intent(getString(R.string.str_package)+".MAPA");
			itemintent.putExtra(Intent.EXTRA_INTENT, bundleMapa);
	        this.startActivity(itemintent);
		}else{
			connectionDialog.setMessage(getString(R.string.error_connection));
			connectionDialog.show();
		}
	}
	
	private Bitmap getImage(String nome){
		Bitmap bmp;
		try {
			// Looks up a drawable id by name through reflection. Returns null when no field has
			// that name.
			int id=R.drawable.class.getField(nome).getInt(new Integer(0));
			bmp=BitmapFactory.decodeResource(getResources(),id);
			return bmp;
		} catch (IllegalArgumentException e) {} 
		catch (SecurityException e) {} 
		catch (IllegalAccessException e) {} 
		catch (NoSuchFieldException e) {}
			
		return null;
	}

	/**
	 * Waits in the background for a page fetch to make the list long enough, then moves by inc on
	 * the UI thread.
	 */
	private class NextAddsTask extends AsyncTask<Object , Integer, Object> {
		/**
		 * The dialog is created with the task and shown in onPreExecute. waitForNextAdd attaches
		 * the cancel listener after execute.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(MyClassifiedAdDetails.this);
		private int inc=0;

		@Override
		protected Object doInBackground(Object... arg0) {
			//Espera que os proximos anuncios sejam carregados
			while ((currentAd+1>=MyClassifiedAds.grupos.get(currentGroup).getAnuncios().size()) && !isCancelled());
			// Returns once the group list is long enough or the task is cancelled.
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
		}
		
		@Override
		protected void onPostExecute(Object nada) {
			progressDialog.dismiss();
			// Moves by inc from the index shown when the wait ended.
			goAnuncio(currentAd+inc);
			updateButtons();
		}
	}
	
	private void shareFace(){
		alertDialog.setTitle("Facebook");
		alertDialog.setIcon(R.drawable.icon_facebook);
		// A new Facebook object is built on every share, using the key from resources. The title
		// and icon prepare the inherited alertDialog for the result.
		facebook = new Facebook(getString(R.string.facebook_key));
		if (Utils.checkConnection(MyClassifiedAdDetails.this)){
			goFacebook();
		}else{
			connectionDialog.setMessage(getString(R.string.face_error_net));
			connectionDialog.show();
		}
	}
	
	/**
	 * Facebook login. TestLoginListener decides whether to post.
	 */
	private void goFacebook(){
		 facebook.authorize(MyClassifiedAdDetails.this, PERMISSIONS, new TestLoginListener());	
	}
	
	private void showError(){
		alertDialog.setMessage(getString(R.string.face_error));
		alertDialog.show();
	}
	
	private void showSucess(){
		alertDialog.setMessage(getString(R.string.face_success));
		alertDialog.show();
	}
	
	private void showDialogPost(){
		Bundle parameters = new Bundle();
		String imgUrl,size="m";
		
		if (anuncio.getPhotos().size()>0){
			imgUrl=anuncio.getPhotosUrlTemplate();
	        imgUrl=imgUrl.replace("{Size}", size);
	        imgUrl=imgUrl.replace("{ImageID}", anuncio.getPhotos().get(0).getImageId());
		}else{
			imgUrl=getString(R.string.default_img);
		}
        
        if (!imgUrl.startsWith("http://") && !imgUrl.startsWith("https://")) imgUrl = "http://" + imgUrl;
        
        String link=anuncio.getAdUrl();
        String name=anuncio.getShortTitle();
        String description=anuncio.getDescription();
        String caption=getString(R.string.publisher);
        
        parameters.putString("picture", imgUrl);
        parameters.putString("link",link);
        parameters.putString("name", name);
        parameters.putString("description", description);
        parameters.putString("caption",caption);
        facebook.dialog(this, "stream.publish", parameters, new WallPostDialogListener());
	}
	
	public class TestLoginListener implements Facebook.DialogListener {

        public void onComplete(Bundle values) {
        	// A valid session after login is recorded in Config.sessaoFace and opens the post
        	// dialog; otherwise the error message is shown. Login errors and cancel show nothing.
        	if (testAuthenticatedApi()){
        		Config.sessaoFace=true;
        		showDialogPost();
        	}
        	else{
        		Config.sessaoFace=false;
        		showError();
        	}
        }

        public void onFacebookError(FacebookError error) {}

        public void onError(DialogError e) {}

        public void onCancel() {}
    }
	
	public class WallPostDialogListener implements Facebook.DialogListener {

        public void onComplete(Bundle values) {
            // Success is shown only when the response holds a post_id. Errors show the error
            // message, and cancel is silent.
            final String postId = values.getString("post_id");
            if (postId != null) {
            	showSucess();
            }
        }

        public void onFacebookError(FacebookError e) {
        	showError();
        }

        public void onError(DialogError e) {
        	showError();
        }

        public void onCancel() {}
    }
	
	public boolean testAuthenticatedApi() {
        return facebook.isSessionValid();
	}
	
	/**
	 * Twitter posting happens on another screen. Its result comes back through
	 * Twitter.stateTwitter, which onResume reads.
	 */
	private void shareTwitter(){
		alertDialog.setTitle("Twitter");
		alertDialog.setIcon(R.drawable.icon_twitter);
		if (Utils.checkConnection(MyClassifiedAdDetails.this)){
			sartTwitter();
		}else{
			connectionDialog.setMessage(getString(R.string.twitter_error_net));
			connectionDialog.show();
		}
		
	}
	
	private void sartTwitter(){
		Intent itemintent=new Intent(getString(R.string.str_package)+".TWITTER");
    	Bundle b = new Bundle();
    	ShortenLink shortenLink=new ShortenLink();
    	// The message is the short title plus " - " plus whatever ShortenLink returns for the ad
    	// URL. That call runs on the UI thread.
    	b.putString("message",anuncio.getShortTitle()+" - "+shortenLink.execute(anuncio.getAdUrl()));
    	itemintent.putExtra(Intent.EXTRA_INTENT, b);
        this.startActivity(itemintent);
	}
	
	/**
	 * Clears the pause flag, refreshes the paging buttons and stores this screen in Login.intent
	 * in group and contact modes. It then reloads after an edit and reports any Twitter result.
	 */
	@Override
	public void onResume() {
		hasExit=false;
		updateButtons();
		
		if (on_close==FROM72 || on_close==FROM77){
			Login.intent=new Intent(getString(R.string.str_package)+".MYCLASSIFIEDADDETAILS");
		}
		
		super.onResume();
		
		// After the edit screen returns, the ad is read again from the same source used at start,
		// so the edited data is shown.
		if (editado){
			editado=false;
			
			if (on_close==FROM72){
				anuncio=MyClassifiedAds.grupos.get(currentGroup).getAnuncios().get(currentAd);
			}else if (on_close==FROM56){
		    	anuncio=NewAd_Step6C.anuncio;
		    }else if (on_close==FROM77){
		    	anuncio=ContactReceivedDetails.anuncio;
		    }
			
			refreshScreen();
		}
		
		// States 0 and 2 show the Twitter error and state 1 shows success. Each resets the state
		// to -1 so the message appears only once. Other values show nothing.
		switch (Twitter.stateTwitter){
		case 0:
			alertDialog.setMessage(getString(R.string.twitter_error));
			alertDialog.show();
			Twitter.stateTwitter=-1;
			break;
		case 1:
			alertDialog.setMessage(getString(R.string.twitter_success));
			alertDialog.show();
			Twitter.stateTwitter=-1;
			break;
		case 2:
			alertDialog.setMessage(getString(R.string.twitter_error));
			alertDialog.show();
			Twitter.stateTwitter=-1;
			break;
		}
		
		setLevelMenuSelected(A_LOGIN);
	}
	
	/**
	 * Operation 1 comes from the authorize button and 2 from the unauthorize button.
	 */
	private void authorizeProvider(int operation){
		authorizeProviderTask authorizeProviderTask1=new authorizeProviderTask();
		authorizeProviderTask1.operation=operation;
		authorizeProviderTask1.execute();
	}
	
	/**
	 * Looks up the ad's content provider and sends one authorization operation for its email. In
	 * group mode a success also refreshes the per-status counts and empties the current group's
	 * list so the listing screen reloads.
	 */
	private class authorizeProviderTask extends AsyncTask<Object , Object, Object> {
		private SetContentProviderAuthorization setContentProviderAuthorization;
		private ProgressDialog progressDialog = new ProgressDialog(MyClassifiedAdDetails.this);
		private Boolean noConnection=false,showAlerta=false;
		/**
		 * The default 2 is replaced by authorizeProvider before execute.
		 */
		private int operation=2;
		private JSONObject jOperations;
		private String state;
		private ArrayList<HashMap<String, String>> statuses;
		
		@Override
		protected Object doInBackground(Object... arg0) {
			if (Utils.checkConnection(MyClassifiedAdDetails.this)){
				jOperations=new JSONObject();
				try {
					JSONArray arrayOperations=new JSONArray();
					JSONObject jOperation=new JSONObject();
					
					GetMyContentProviders getMyContentProviders=new GetMyContentProviders();
				    getMyContentProviders.setApplicationKey(getString(R.string.ws_applicationKey));
				    getMyContentProviders.setAdPublicKey(anuncio.getAdPubKey());
				    getMyContentProviders.execute();
				    
				    // Only the first provider's email is used. With no providers the email stays
				    // empty.
				    String email="";
				    if (getMyContentProviders.getProviders().size()>0)
				    	email=getMyContentProviders.getProviders().get(0).get("ContentProviderEmail");
				    	
					jOperation.put("Email", email);
					jOperation.put("Operation", operation);
					arrayOperations.put(jOperation);
					jOperations.put("Operations", arrayOperations);
				} catch (Exception e) {}
				
				
				setContentProviderAuthorization=new SetContentProviderAuthorization();
				setContentProviderAuthorization.setApplicationKey(getString(R.string.ws_applicationKey));
				setContentProviderAuthorization.setOperations(jOperations);		
				setContentProviderAuthorization.execute();
				
				// Status counts are fetched again only after a success in group mode.
				if (setContentProviderAuthorization.getSuccess() && on_close==FROM72){
					GetMyAdsStatusCount getMyAdsStatusCount=new GetMyAdsStatusCount(MyClassifiedAdDetails.this);
					getMyAdsStatusCount.setApplicationKey(getString(R.string.ws_applicationKey));
					getMyAdsStatusCount.setCategoryList(idCategoria);
					getMyAdsStatusCount.setJsonFilters(jsonFilters);
					getMyAdsStatusCount.setIdRegion(id_region);
					getMyAdsStatusCount.setSearchExpression(searchExpression);
					getMyAdsStatusCount.execute();
				
					statuses=getMyAdsStatusCount.getStatuses();

					// Each status's ads are cleared and its count is reset to 0, then set from the
					// entry with the same IdStatus. A count that fails to parse leaves 0.
					for (Estado e:MyClassifiedAds.estados){
						e.getAnuncios().clear();
						e.setResultsFoud(0);
						for (HashMap<String, String> status:statuses){
							if (e.getIdStatus().equals(status.get("IdStatus"))){
								try{
									e.setResultsFoud(Integer.valueOf(status.get("ResultsFound")));
								} catch (Exception ex){ }
								break;
							}
						}
					}
					
					// The group list is emptied and the listing screen's handler gets the group
					// index, the target status and inc 0.
					MyClassifiedAds.grupos.get(currentGroup).getAnuncios().clear();
					
					Message msg = new Message();
			    	Bundle b = new Bundle();
			    	b.putInt("grupoActual", currentGroup);
			    	b.putString("state", state);
			    	b.putInt("inc", 0);
			    	msg.setData(b);
	    			MyClassifiedAds.handlerActualizaAnuncios.sendMessage(msg);
				}

				showAlerta=setContentProviderAuthorization.getShowAlerta();
			}else noConnection=true;
			
			return null;
		}
			
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			noConnection=false;
			// Target status: "1" for operation 1, "5" otherwise.
			state=(operation==1?"1":"5");
		}
		
		@Override
		protected void onPostExecute(Object nada) {	
			progressDialog.dismiss();
			if (noConnection){
				connectionDialog.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
			}else if (showAlerta){
				alertDialog.setMessage(getString(R.string.erro_webservices));
				alertDialog.show();
			}else{
				// On success the options switch to the target status and paging restarts from the
				// emptied list. The inherited dialog's OK then closes this screen.
				if (setContentProviderAuthorization.getSuccess()){
					//Processo de actualizacao de informacao
					int dec=currentAd+1;
			        ((TextView) findViewById(R.id.my_classified_ad_tag)).setText(dec+"/"+Utils.customFormat(MyClassifiedAdDetails.this,(Math.max(1, total_anuncios)*1.0)));
			        destination_group=(operation==1?"1":"5");
			        
		    		try{
						configOpcoes(destination_group);
					}catch(Exception e){}
		    		
		    		if (on_close==FROM72){
		    			getNextTenAdds();
		    			callNextAds=MyClassifiedAds.grupos.get(currentGroup).getAnuncios().size()+10;
		    		}
					alertDialog.setMessage(getString(R.string.estado_alterado_sucesso_listagem));
					alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
				    	@Override
				    	public void onClick(DialogInterface dialog, int which) {
				    		alertDialog.dismiss();
				    		finish();
				    	} });
					alertDialog.show();
				}else{
					String error_msg=getString(R.string.erro_webservices);
					try {
						// The error text is looked up by name as "error_code_" plus the returned
						// code; for example, code 12 maps to error_code_12. The generic
						// web-service message is used when no such string exists.
						int id=R.string.class.getField("error_code_"+setContentProviderAuthorization.getErrorCode()).getInt(new Integer(0));
						error_msg=getString(id);
					} catch (Exception e) {}
					
					alertDialog.setMessage(error_msg);
					alertDialog.show();
				}
			}
		}
	}

	/**
	 * state is the target status, or the MANTEM marker when the ad stays in its group.
	 */
	private void changeStatus(String action,String state){
		ChangeAdStatusTask changeAdStatusTask=new ChangeAdStatusTask();
		changeAdStatusTask.state=state;
		changeAdStatusTask.action=action;
		changeAdStatusTask.execute();
	}
	
	/**
	 * Sends one status action for the current ad and then updates the shared lists and the screen.
	 * It waits until any page fetch has been merged, so the list it edits is complete.
	 */
	private class ChangeAdStatusTask extends AsyncTask<Object , Object, Object> {
		private ChangeAdStatus changeAdStatus;
		private ProgressDialog progressDialog = new ProgressDialog(MyClassifiedAdDetails.this);
		private Boolean noConnection=false,showAlerta=false;
		private JSONObject adPublicKeysOperations;
		private String state,action;
		
		@Override
		protected Object doInBackground(Object... arg0) {
			if (Utils.checkConnection(MyClassifiedAdDetails.this)){
				//Espera que termine o carregamento de anuncios em curso
				while (isLoading);
				
				// The body is {"AdsOperationList":[{"AdPublicKey":key,"Action":action}]}.
				adPublicKeysOperations=new JSONObject();
				try {
					JSONArray arrayOperations=new JSONArray();
					JSONObject jOperation=new JSONObject();
					jOperation.put("AdPublicKey", anuncio.getAdPubKey());
					jOperation.put("Action", action);
					arrayOperations.put(jOperation);
					adPublicKeysOperations.put("AdsOperationList", arrayOperations);
				} catch (Exception e) {}
				
				
				changeAdStatus=new ChangeAdStatus();
				changeAdStatus.setApplicationKey(getString(R.string.ws_applicationKey));
				changeAdStatus.setAdPublicKeysOperations(adPublicKeysOperations);		
				changeAdStatus.execute();

				// An alert flag from the web service takes priority over success in onPostExecute.
				showAlerta=changeAdStatus.getShowAlerta();
			}else noConnection=true;
			
			return null;
		}
			
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			noConnection=false;
		}
		
		@Override
		protected void onPostExecute(Object nada) {	
			progressDialog.dismiss();
			if (noConnection){
				connectionDialog.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
			}else if (showAlerta){
				alertDialog.setMessage(getString(R.string.erro_webservices));
				alertDialog.show();
			}else{
				// A target other than MANTEM means the ad leaves its group.
				if (changeAdStatus.getSuccess()){
					//Processo de actualizacao de informacao
					
					if (!state.equals(MANTEM)){
						
						// Group mode, and only for the first change made on this ad.
						if (on_close==FROM72){
							//Muda anuncio
							if (destination_group.length()==0){
								// Chooses which ad to show next. The next ad keeps the same index,
								// because the current one is removed. With no next ad, the
								// previous one is shown at index minus one. With neither, a marker
								// value is stored.
								int next_ad=currentAd;
								if (currentAd<MyClassifiedAds.grupos.get(currentGroup).getAnuncios().size()-1){
									anuncio=MyClassifiedAds.grupos.get(currentGroup).getAnuncios().get(currentAd+1);
									next_ad=currentAd;
								}else if (currentAd>0){
									anuncio=MyClassifiedAds.grupos.get(currentGroup).getAnuncios().get(currentAd-1);	
									next_ad=currentAd-1;
								}else next_ad=-69;
								
								// Drops every loaded ad from the start of the current page onward,
								// so that page is fetched again without the moved ad. For example,
								// currentAd 23 gives page 3 and from 20, so entries from 20 on are
								// removed.
								int page=(currentAd/10)+1;
								int from=(page-1)*10;
								
								// Removes from the end backwards so the indices still to be
								// removed do not shift.
								for (int i=MyClassifiedAds.grupos.get(currentGroup).getAnuncios().size()-1;i>=from;i--) MyClassifiedAds.grupos.get(currentGroup).getAnuncios().remove(i);
								
								Message msg = new Message();
					            Bundle b = new Bundle();
					            b.putInt("grupoActual", currentGroup);
					            b.putString("state", state);
					            b.putInt("inc", -1);
					            msg.setData(b);
								MyClassifiedAds.handlerActualizaAnuncios.sendMessage(msg);
					            
				           		// The group has one ad fewer. The label and the next-button limit
				           		// use the new count.
				           		total_anuncios-=1;
				           		int dec=currentAd+1;
						        ((TextView) findViewById(R.id.my_classified_ad_tag)).setText(dec+"/"+Utils.customFormat(MyClassifiedAdDetails.this,(Math.max(1, total_anuncios)*1.0)));
						        
						        // Options switch to the target status, and refetching starts from
						        // the truncated list with a threshold ten beyond its size.
						        destination_group=state;
					    		try{
									configOpcoes(destination_group);
								}catch(Exception e){}
					    		getNextTenAdds();
								callNextAds=MyClassifiedAds.grupos.get(currentGroup).getAnuncios().size()+10;
					            
								// With no ad left to show, the shared dialog's OK button is set to
								// close the screen. The dialog is shown after this block.
								if (next_ad==-69){
									alertDialog.setMessage(getString(R.string.estado_alterado_sucesso_listagem));
									alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
								    	@Override
								    	public void onClick(DialogInterface dialog, int which) {
								    		alertDialog.dismiss();
								    		finish();
								    	} });
								}else{
									currentAd=next_ad;
									refreshScreen();
								}
							}
						}else{
							// Outside group mode, the ad object only takes the new status and the
							// buttons are rebuilt for it.
							destination_group=state;
							
							try{
								configOpcoes(destination_group);
							}catch(Exception e){}
							
							anuncio.setIdStatus(String.valueOf(state));
							anuncio.setStatus(destination_group);
						}
					}else if (action.equals("Renew")){
						// A renew keeps the group. The new expiry date and day count come from the
						// response, and the expiry line is redrawn.
						anuncio.setExpirationDate(changeAdStatus.getExpireDate());
						anuncio.setDaysToExpire(Utils.daysBetween(changeAdStatus.getExpireDate()));
						setValidade(estado);
					}
					
					alertDialog.setMessage(getString(R.string.estado_alterado_sucesso));
					alertDialog.show();
				}else{
					// Same error lookup as authorization: "error_code_" plus the code, falling
					// back to the generic message.
					String error_msg=getString(R.string.erro_webservices);
					try {
						int id=R.string.class.getField("error_code_"+changeAdStatus.getErrorCode()).getInt(new Integer(0));
						error_msg=getString(id);
					} catch (Exception e) {}
					
					alertDialog.setMessage(error_msg);
					alertDialog.show();
				}
			}
		}
	}
	
	private void setAdStop(){
		AlertDialog dialogStop=new AlertDialog.Builder(this).create();
		dialogStop.setTitle(R.string.my_ads);
		dialogStop.setMessage(getString(R.string.change_to_stop));
		// Asks for confirmation before sending "Stop" with target status "5". "No" only closes the
		// dialog.
		dialogStop.setButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
	    		changeStatus("Stop","5");
	    	} });
		dialogStop.setButton2(getString(R.string.no), new DialogInterface.OnClickListener() {
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
	    	} });
		dialogStop.show();
	}
	
	/**
	 * Cancelling the progress dialog cancels the fetch.
	 */
	private void getContactosRecebidos(){
		final GetContactsReceivedTask getContactsReceivedTask=new GetContactsReceivedTask();
		getContactsReceivedTask.execute();
		 
		getContactsReceivedTask.progressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				getContactsReceivedTask.cancel(true);
				getContactsReceivedTask.progressDialog.dismiss();
			}
		 });
	}
	
	/**
	 * Fetches the contacts received for the current ad with the user's token.
	 */
	private class GetContactsReceivedTask extends AsyncTask<Object , Object, Object> {
		private GetContactsReceived getContactsReceived;
		private ProgressDialog progressDialog = new ProgressDialog(MyClassifiedAdDetails.this);
		private Boolean noConnection=false,showAlerta=false;
		
		@Override
		protected Object doInBackground(Object... arg0) {
			if (Utils.checkConnection(MyClassifiedAdDetails.this)){
				getContactsReceived=new GetContactsReceived(MyClassifiedAdDetails.this);
				getContactsReceived.setApplicationKey(getString(R.string.ws_applicationKey));
				getContactsReceived.setUserToken(Homepage.userToken);
				getContactsReceived.setAdPublicKey(anuncio.getAdPubKey());		
				getContactsReceived.execute();

				showAlerta=getContactsReceived.getShowAlerta();
			}else noConnection=true;
			
			return null;
		}
			
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
			noConnection=false;
		}
		
		@Override
		protected void onPostExecute(Object nada) {	
			progressDialog.dismiss();
			if (noConnection){
				connectionDialog.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
			}else if (showAlerta){
				alertDialog.setMessage(getString(R.string.erro_webservices));
				alertDialog.show();
			}else{
				// The list goes to the contacts screen through a static field before it starts.
				ContactsReceived.contacts=new ArrayList<>();
				ContactsReceived.contacts=getContactsReceived.getContacts();
				
				Intent itemintent=new Intent(getString(R.string.str_package)+".CONTACTSRECEIVED");
    			Bundle b = new Bundle();
				b.putInt("goto", 75);
				itemintent.putExtra(Intent.EXTRA_INTENT, b);
				startActivity(itemintent);
			}
		}
	}
	
	/**
	 * Starts two tasks: one loads the full ad for editing, the other loads the category's fields
	 * and opens the editor once ready_edit shows the ad has arrived. The parameter hides the field
	 * of the same name.
	 */
	private void editAnuncio(Anuncio anuncio){
		GetMyAdTask getMyAdTask=new GetMyAdTask();
		getMyAdTask.adPublickey=anuncio.getAdPubKey();
		getMyAdTask.execute();
		
		final GetCategoryFieldsTask getCategoryFieldsTask=new GetCategoryFieldsTask();
		getCategoryFieldsTask.idCategory=anuncio.getSubCategory();
		getCategoryFieldsTask.execute();
		 
		getCategoryFieldsTask.progressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					getCategoryFieldsTask.cancel(true);
					getCategoryFieldsTask.progressDialog.dismiss();
			}
		 });
	}
	
	private class GetMyAdTask extends AsyncTask<Object , Object, Object> {
		private GetMyAd getMyAd;
		private String adPublickey;
		private Boolean noConnection=false,showAlerta=false;
		
		@Override
		protected Object doInBackground(Object... arg0) {
			if (Utils.checkConnection(MyClassifiedAdDetails.this)){
				getMyAd=new GetMyAd(MyClassifiedAdDetails.this);
				getMyAd.setApplicationKey(getString(R.string.ws_applicationKey));
				getMyAd.setAdPublickey(adPublickey);		
				getMyAd.execute();

				showAlerta=getMyAd.getShowAlerta();
			}else noConnection=true;
			
			return null;
		}
			
		@Override
		protected void onPreExecute() {
			noConnection=false;
		}
		
		@Override
		protected void onPostExecute(Object nada) {	
			if (noConnection){
				connectionDialog.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
			}else if (showAlerta){
				alertDialog.setMessage(getString(R.string.erro_webservices));
				alertDialog.show();
			}else{
				// On failure EditAd.anuncio is not replaced, but ready_edit is still set so the
				// waiting task can finish.
				EditAd.anuncio=getMyAd.getAnuncio();
			}
			ready_edit=true;
		}
	}
	
	private class GetCategoryFieldsTask extends AsyncTask<Object , Object, Object> {
		private GetCategoryFields getCategoryFields;
		private String idCategory;
		private ProgressDialog progressDialog = new ProgressDialog(MyClassifiedAdDetails.this);
		private Boolean noConnection=false,showAlerta=false;
		private ArrayList<Field> fields;
		
		@Override
		protected Object doInBackground(Object... arg0) {
			if (Utils.checkConnection(MyClassifiedAdDetails.this)){
				// The region for the field lookup is the IdRegion of the ad's first region, or the
				// country from Homepage.localizacao when the ad has none.
				String idCountry=Homepage.localizacao.getIdPais();
				JSONArray jArray=anuncio.getAdRegions();
				if (jArray!=null && jArray.length()>0){
					try{
						idCountry=jArray.getJSONObject(0).getString("IdRegion");
					}catch(Exception e){}
				}
				
				getCategoryFields=new GetCategoryFields(MyClassifiedAdDetails.this);
				getCategoryFields.setIdRegion(idCountry);
				getCategoryFields.setIdCategory(idCategory);			
				// Waits until GetMyAdTask sets ready_edit.
				fields=getCategoryFields.execute();
				
				//Espera que o anuncio a editar esteja carregado
				while (!ready_edit);
			}else noConnection=true;
			
			return null;
		}
			
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
			noConnection=false;
		}
		
		@Override
		protected void onPostExecute(Object nada) {	
			progressDialog.dismiss();
			if (noConnection){
				connectionDialog.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
			}else if (showAlerta){
				alertDialog.setMessage(getString(R.string.erro_webservices));
				alertDialog.show();
			}else{
				// Fields and ad go to the editor through static fields. The bundle carries the
				// entry code and indices so the editor can refer back.
				EditAd.fields=fields;
				
				Intent itemintent=new Intent(getString(R.string.str_package)+".EDITAD");
    			Bundle b = new Bundle();
				b.putInt("goto", 75);
				b.putInt("edit_from", on_close);
				b.putInt("currentAd", currentAd);
				b.putInt("currentGroup", currentGroup);
				itemintent.putExtra(Intent.EXTRA_INTENT, b);
				startActivity(itemintent);
				
				// Marks that onResume must reload the ad, and resets ready_edit for the next edit.
				editado=true;
				ready_edit=false;
			}
		}
	}

	@Override
	public void goLogin() {
		// In group and contact modes the broadcast also reaches this screen's own receiver, which
		// calls goBack.
		if (on_close==FROM72 || on_close==FROM77){
			Intent broadcastIntent = new Intent();
	    	broadcastIntent.setAction("com.wow.AdClip.GOMYADS");
	    	sendBroadcast(broadcastIntent);
		}else{
			Intent itemintent;
			// In other modes this opens My Ads when a user token is present, otherwise the login
			// screen.
			if (Homepage.userToken.length()>0){
				itemintent=new Intent(getString(R.string.str_package)+".MYADS");
			}else{
				itemintent=new Intent(getString(R.string.str_package)+".LOGIN");
			}
	        itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        this.startActivity(itemintent);
		}
	}
}
