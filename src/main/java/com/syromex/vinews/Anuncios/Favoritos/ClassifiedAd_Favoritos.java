/*
 * Shows one saved favourite ad at a time and lets the user step through the rest with previous and
 * next buttons. The caller sets the static `anuncio` and `position` before starting, and passes
 * the favourite count in the extra bundle. onCreate, and refreshScreen after each step, fill every
 * view from `anuncio`. LoadPhotosTask fills the static slot list of Adapter_Foto in the
 * background, downloading missing images into `dir`. Contact, map, report, mail and sharing
 * actions hand the ad to other screens through statics or bundles. The back key and the favourites
 * broadcast both end in goBack, which stops the photo task before finishing.
 */
package com.syromex.vinews.Anuncios.Favoritos;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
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
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.syromex.vinews.Anuncios.Adapters.Adapter_Foto;
import com.syromex.vinews.Anuncios.Configuracoes.Config;
import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Objects.MyGallery;
import com.syromex.vinews.Anuncios.Objects.Photo;
import com.syromex.vinews.Anuncios.Objects.Propriedade;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Pesquisar.ReplyAd;
import com.syromex.vinews.Anuncios.Pesquisar.SendByMail;
import com.syromex.vinews.Anuncios.Pesquisar.Twitter;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;

public class ClassifiedAd_Favoritos extends MainActivity
{
	/**
	 * Ad on screen. The caller sets it before launch and goAnuncio replaces it; every view-filling
	 * method and the photo task read it, and it is handed to ReplyAd and SendByMail as a static.
	 */
	public static Anuncio anuncio = new Anuncio();
	/**
	 * Zero-based index of the shown ad, counted across all groups of Favoritos.favoritos taken in
	 * order; it is shown as position+1 over total_anuncios.
	 */
	public static int position=0;
	public static int group=0;
	public static int child=0;
	
	/**
	 * True while the collapsed description is showing; each tap on the description container flips
	 * it.
	 */
	private Boolean colapsed=true;
	/**
	 * Read from the "numFavoritos" extra. If the extra is missing it stays 0, so position <
	 * total_anuncios-1 is false and the next button stays disabled.
	 */
	private int total_anuncios=0;
	
	/**
	 * Name of the first entry in the ad's regions array, sent to the map screen as "top_location".
	 */
	private String top_location="";
	
	/**
	 * Photo cache folder. LoadPhotosTask looks for <imageId>.jpg here before downloading, and
	 * saveImage writes each downloaded file here.
	 */
	public File dir;
	
	private ImageButton next_add;
	private ImageButton prev_add;
	private MyGallery galeria;
	private Adapter_Foto adapter;
	private TextView current_foto;
	private Bitmap bmp;
	private Bundle bundleMapa;
	private AlertDialog dialogMapa;
	private AlertDialog dialogReport;
	private String loc_anuncio;
	/**
	 * An AsyncTask instance can run only once, so refreshScreen makes a fresh one before
	 * loadPhotos executes it again.
	 */
	private LoadPhotosTask loadPhotosTask= new LoadPhotosTask();
	
	/**
	 * Both views hold the same description. Only their visibility differs: one is the collapsed
	 * form and the other the expanded form.
	 */
	private TextView descricao_expanded,descricao_colapsed;
	private ImageView bt_expand;
	private ListReportarDialog listReportarDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.classified_ad);
		
		try
		{
			// Analytics tag for the screen, made by joining four string resources into the
			// inherited `analytics` field.
			analytics=getString(R.string.analytics_language)+getString(R.string.analytics_ads)+getString(R.string.analytics_favorites)+getString(R.string.analytics_ad);
			
			// Puts an intent for this screen's action into Favoritos.intent; onResume sets it
			// again each time the screen returns to the front.
			Favoritos.intent=new Intent(getString(R.string.str_package)+".CLASSIFIEDAD_FAVORITOS");
			
			Intent i_anterior=getIntent();
			
			// `path` is inherited; the folder is created the first time it is needed.
			dir= new File(path+"/anuncios");
			if(!dir.exists() || !dir.isDirectory())
				dir.mkdirs();
			
			
			if(i_anterior!=null)
			{
				// The count arrives inside a bundle stored under Intent.EXTRA_INTENT, not as a
				// top-level extra.
				Bundle b=i_anterior.getBundleExtra(Intent.EXTRA_INTENT);
				if(b!=null)
				{
					total_anuncios=b.getInt("numFavoritos");
					
				}
			}
			
			// Example: position 0 with 5 favourites shows "1/5".
			int actual=position+1;
			((TextView)findViewById(R.id.classified_ad_tag)).setText(actual+"/"+total_anuncios);
			
			
			prev_add=(ImageButton)findViewById(R.id.classified_ad_bt_anterior);
			prev_add.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					prevAdd();
				}
			});
			
			next_add=(ImageButton)findViewById(R.id.classified_ad_bt_seguinte);
			next_add.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					nextAdd();
				}
			});
			
			
			// Must run after both buttons are found and total_anuncios is read, because it
			// compares position with total_anuncios-1.
			updateButtons();
			
			((TextView)findViewById(R.id.classified_ad_title)).setText(anuncio.getShortTitle());
			
			current_foto=(TextView)findViewById(R.id.classified_ad_text_nfoto);
			
			// Placeholder bitmap, found by drawable name through reflection and shared with the
			// adapter as a static.
			bmp=getImage("back_image_detalhes");
			Adapter_Foto.bmp=bmp;
			// Adapter_Foto.photos holds one slot per photo. When the ad has none, a single
			// placeholder name is added and noPhoto is set so the gallery shows the placeholder.
			Adapter_Foto.photos.clear();
			if(anuncio.getPhotos().size()==0)
			{
				Adapter_Foto.photos.add("back_image_detalhes");
				Adapter_Foto.noPhoto=true;
			}
			else
				Adapter_Foto.noPhoto=false;
			
			for(int i=0;i<anuncio.getPhotos().size();i++)
			{
				// Slots start as null and are replaced with image ids by onProgressUpdate as each
				// photo becomes available.
				Adapter_Foto.photos.add(null);
			}
			
			// The task starts before the adapter exists. onProgressUpdate runs on the main thread,
			// so it cannot touch `adapter` until onCreate has returned.
			loadPhotos();
			
			galeria=(MyGallery)findViewById(R.id.classified_ad_gallery);
			adapter=new Adapter_Foto(ClassifiedAd_Favoritos.this);
			galeria.setAdapter(adapter);
			galeria.setOnItemClickListener(new OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position,long id)
				{
					// A tap on the placeholder does nothing when the ad has no photos.
					if(anuncio.getPhotos().size()>0)
						goPhoto(position);
				}
			});
			
			galeria.setOnItemSelectedListener(new OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,int selectedPos, long selectedId)
				{
					// Counter is 1-based: selecting index 2 of 5 photos shows "3/5". With no
					// photos the counter is left untouched.
					int n=selectedPos+1;
					if(anuncio.getPhotos().size()>0)
						current_foto.setText(n+"/"+anuncio.getPhotos().size());
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
					
				}
			});
			
			((TextView)findViewById(R.id.classified_ad_top_detalhes)).setText(anuncio.getTemplateLine1());
			((TextView)findViewById(R.id.classified_ad_top_localizacao)).setText(anuncio.getTemplateLine2());
			((TextView)findViewById(R.id.classified_ad_preco)).setText(anuncio.getDisplayPrice());
			((TextView)findViewById(R.id.classified_ad_preco)).setTypeface(Homepage.face_bold);
			
			
			addElementResult();
			
			descricao_expanded=(TextView)findViewById(R.id.classified_ad_descricao_expanded);
			descricao_expanded.setText(anuncio.getDescription());
			
			descricao_colapsed=(TextView)findViewById(R.id.classified_ad_descricao_colapsed);
			descricao_colapsed.setText(anuncio.getDescription());
			// Both views start visible; onWindowFocusChanged hides the expanded one once layout
			// has produced a line count.
			descricao_colapsed.setVisibility(View.VISIBLE);
			descricao_expanded.setVisibility(View.VISIBLE);
			
			bt_expand=(ImageView)findViewById(R.id.bt_expand);
			
			findViewById(R.id.classified_ad_recepiente_desc).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(colapsed)
					{
						colapsed=false;
						descricao_colapsed.setVisibility(View.GONE);
						descricao_expanded.setVisibility(View.VISIBLE);
						bt_expand.setImageResource(R.drawable.arrow_up);
					}
					else
					{
						colapsed=true;
						descricao_colapsed.setVisibility(View.VISIBLE);
						descricao_expanded.setVisibility(View.GONE);
						bt_expand.setImageResource(R.drawable.arrow_down);
					}
				}
			});
			
			// Regions are joined from last to first: names [A, B, C] give "C, B, A". An entry
			// whose Name cannot be read is skipped along with its separator.
			JSONArray jArray=anuncio.getAdRegions();
			loc_anuncio="";
			
			if(jArray!=null && jArray.length()>0)
			{
				for(int i=jArray.length();i>0;i--)
				{
					try
					{
						loc_anuncio+=jArray.getJSONObject(i-1).getString("Name");
						loc_anuncio+=(i>1)?", ":"";
					}
					catch(Exception e){}
				}
				
				try
				{
					top_location=jArray.getJSONObject(0).getString("Name");
				
				}
				catch(Exception e){}
			}
			
			((TextView)findViewById(R.id.classified_ad_localizacao)).setText(loc_anuncio);

			((TextView)findViewById(R.id.classified_ad_actualizacao)).setText(getString(R.string.last_update)+": "+anuncio.getModificationDateTime());

			
			// The whole contact block depends on the ShowContactInfo string containing "true".
			if(anuncio.getOwner().getShowContactInfo().contains("true"))
				findViewById(R.id.classified_ad_layout_contactos_anunciante_all).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.classified_ad_layout_contactos_anunciante_all).setVisibility(View.GONE);

			String[] all_types=getResources().getStringArray(R.array.tipo_anuncio_array);
			
			// Index 1 of tipo_anuncio_array is used for professional owners and index 0 for
			// everyone else.
			String professional=all_types[1];
			if(!anuncio.getOwner().getIsProfessional())
				professional= all_types[0];
			
			String tipoAnunciante="("+professional+")";
			((TextView)findViewById(R.id.classified_ad_type_anunciante)).setText(tipoAnunciante);
			
			if(anuncio.getOwner().getShowContactInfo().contains("true"))
				((TextView)findViewById(R.id.classified_ad_nome_anunciante)).setText(anuncio.getOwner().getAdvName());
			
			// A value of length 1 or less counts as empty. The phone block is hidden only when
			// phone, fax and mobile are all empty.
			if(anuncio.getOwner().getPhone().length()<=1 && anuncio.getOwner().getFax().length()<=1 && anuncio.getOwner().getMobile().length()<=1)
				findViewById(R.id.classified_ad_layout_contactos_anunciante).setVisibility(View.GONE);
			else
			{
				findViewById(R.id.classified_ad_layout_contactos_anunciante).setVisibility(View.VISIBLE);
				
				if(anuncio.getOwner().getMobile().length()>1)
				{
					TextView tlmText=(TextView)findViewById(R.id.classified_ad_desc_tlm);
					tlmText.setText(anuncio.getOwner().getMobile());
					findViewById(R.id.classified_ad_layout_anunciante_telem).setVisibility(View.VISIBLE);
				}
				else
					findViewById(R.id.classified_ad_layout_anunciante_telem).setVisibility(View.GONE);
				
				if(anuncio.getOwner().getFax().length()>1)
				{
					TextView faxText=(TextView)findViewById(R.id.classified_ad_desc_fax);
					faxText.setText(anuncio.getOwner().getFax());
					findViewById(R.id.classified_ad_layout_anunciante_fax).setVisibility(View.VISIBLE);
				}
				else
					findViewById(R.id.classified_ad_layout_anunciante_fax).setVisibility(View.GONE);
				
				if(anuncio.getOwner().getPhone().length()>1)
				{
					TextView telfText=(TextView)findViewById(R.id.classified_ad_desc_telf);
					telfText.setText(anuncio.getOwner().getPhone());
					findViewById(R.id.classified_ad_layout_anunciante_telef).setVisibility(View.VISIBLE);
				}
				else
					findViewById(R.id.classified_ad_layout_anunciante_telef).setVisibility(View.GONE);
				
				// The line after the phone row appears only when phone and at least one of fax or
				// mobile are present. The line after fax appears only when fax and mobile are both
				// present.
				if(anuncio.getOwner().getPhone().length()>1 && (anuncio.getOwner().getFax().length()>1 || anuncio.getOwner().getMobile().length()>1))
				{
					findViewById(R.id.classified_ad_telf_line).setVisibility(View.VISIBLE);
				}
				else
					findViewById(R.id.classified_ad_telf_line).setVisibility(View.GONE);
				
				if(anuncio.getOwner().getFax().length()>1 && anuncio.getOwner().getMobile().length()>1)
				{
					findViewById(R.id.classified_ad_fax_line).setVisibility(View.VISIBLE);
				}
				else
					findViewById(R.id.classified_ad_fax_line).setVisibility(View.GONE);
			}
			
			// Address is built as Address, newline, ZipCode, then City, with a space before City
			// when a zip exists and ", " when it does not; parts of length 1 or less are dropped.
			// Example: "Rua X", "1000", "Lisboa" gives "Rua X\n1000 Lisboa"; with no zip it gives
			// "Rua X, Lisboa".
			String endereco_owner="";
			
			endereco_owner+=(anuncio.getOwner().getAddress().length()>1)?anuncio.getOwner().getAddress():"";
			endereco_owner+=(endereco_owner.length()>1 && anuncio.getOwner().getZipCode().length()>1)?"\n":"";
			endereco_owner+=(anuncio.getOwner().getZipCode().length()>1)?anuncio.getOwner().getZipCode():"";
			endereco_owner+=(endereco_owner.length()>1 && anuncio.getOwner().getCity().length()>1)?(anuncio.getOwner().getZipCode().length()>1)?" ":", ":"";
			endereco_owner+=(anuncio.getOwner().getCity().length()>1)?anuncio.getOwner().getCity():"";

			TextView enderecoText=(TextView)findViewById(R.id.classified_ad_desc_endereco);
			if(endereco_owner.length()>1)
			{
				
				enderecoText.setText(endereco_owner);
				findViewById(R.id.classified_ad_recipiente_anunciante_endereco).setVisibility(View.VISIBLE);
			}
			else
				findViewById(R.id.classified_ad_recipiente_anunciante_endereco).setVisibility(View.GONE);
			
			TextView webText=(TextView)findViewById(R.id.classified_ad_desc_web);
			if(anuncio.getOwner().getUrl().length()>1)
			{
				webText.setText(anuncio.getOwner().getUrl());
				findViewById(R.id.classified_ad_recipiente_anunciante_web).setVisibility(View.VISIBLE);
			}
			else
				findViewById(R.id.classified_ad_recipiente_anunciante_web).setVisibility(View.GONE);
			
			LinearLayout bt_twitter=(LinearLayout)findViewById(R.id.row_twitter);
			ImageView icon=(ImageView)bt_twitter.findViewById(R.id.row_partilhar_icon);
			icon.setImageResource(R.drawable.icon_twitter);
			TextView tag=(TextView)bt_twitter.findViewById(R.id.row_partilhar_tag);
			tag.setText(R.string.twitter);
			
			LinearLayout bt_enviar=(LinearLayout)findViewById(R.id.row_enviar);
			ImageView icon1=(ImageView)bt_enviar.findViewById(R.id.row_partilhar_icon);
			icon1.setImageResource(R.drawable.icone_enviar_amigo);
			TextView tag1=(TextView)bt_enviar.findViewById(R.id.row_partilhar_tag);
			tag1.setText(R.string.enviar_amigo);
			
			LinearLayout bt_receber=(LinearLayout)findViewById(R.id.row_receber);
			ImageView icon2=(ImageView)bt_receber.findViewById(R.id.row_partilhar_icon);
			icon2.setImageResource(R.drawable.icone_receber_email);
			TextView tag2=(TextView)bt_receber.findViewById(R.id.row_partilhar_tag);
			tag2.setText(R.string.receber_mail);
			
			// Reason picker. Each button in it starts a ReportAdTask through reportAd.
			listReportarDialog= new ListReportarDialog(this);
			findViewById(R.id.classified_ad_bt_reportar).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					listReportarDialog.show();
				}
			});
			
			// Confirmation that ReportAdTask shows after a successful report; its Ok button only
			// closes it.
			dialogReport= new AlertDialog.Builder(this).create();
			dialogReport.setTitle(getString(R.string.report));
			dialogReport.setButton("Ok",new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{}
			});
			dialogReport.setMessage(getString(R.string.success_report));
			
			
			findViewById(R.id.classified_ad_bt_contactar).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					goContactar();
				}
			});
			
			findViewById(R.id.classified_ad_bt_contactar1).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					goContactar();
				}
			});
			
			findViewById(R.id.classified_ad_bt_favorito).setVisibility(View.GONE);
	
			// Asks before opening the map. Yes calls openMapView with bundleMapa, which the two
			// location handlers fill just before showing this dialog.
			dialogMapa= new AlertDialog.Builder(this).create();
			dialogMapa.setTitle(getString(R.string.take_me));
			dialogMapa.setButton(getString(R.string.yes), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					openMapView();
				}
			});
			dialogMapa.setButton2(getString(R.string.no),new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{}
			});
			dialogMapa.setMessage(getString(R.string.open_loacation));
			
			findViewById(R.id.classified_ad_layout_anunciante_endereco).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					goLocalizacaoAnunciante();
				}
			});
			
			findViewById(R.id.classified_ad_layout_localizacao).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					goLocalizacaoAnuncio();
				}
			});
			

			findViewById(R.id.classified_ad_layout_anunciante_telef).setOnClickListener(new OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					try
					{
						// Opens the number as a tel: URI. If no activity can take it,
						// startActivity throws and a toast is shown instead.
						Intent intent = new Intent(Intent.ACTION_VIEW); 
						intent.setData(Uri.parse("tel:" + anuncio.getOwner().getPhone()));
						startActivity(intent); 
					} 
					catch(Exception e) 
					{
						Toast.makeText(getApplicationContext(),"Problem calling number.", Toast.LENGTH_LONG).show();
					  return; 
					}
				}
			});
			
			findViewById(R.id.classified_ad_layout_anunciante_telem).setOnClickListener(new OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					try
					{
						Intent intent = new Intent(Intent.ACTION_VIEW); 
						intent.setData(Uri.parse("tel:" + anuncio.getOwner().getMobile())); 
						startActivity(intent); 
					} 
					catch(Exception e) 
					{
						Toast.makeText(getApplicationContext(),"Problem calling number.", Toast.LENGTH_LONG).show();
					  return; 
					}
				}
			});
			
			findViewById(R.id.classified_ad_layout_anunciante_web).setOnClickListener(new OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					String website=anuncio.getOwner().getUrl();
					if((!website.startsWith("http://")) && (!website.startsWith("https://")))
						website="http://"+website;
					try
					{
						Intent intent = new Intent(Intent.ACTION_VIEW); 
						intent.setData(Uri.parse(website)); 
						startActivity(intent); 
					} 
					catch(Exception e) 
					{
						Toast.makeText(getApplicationContext(),"Problem opening url.", Toast.LENGTH_LONG).show();
					  return; 
					}
				}
			});
			
			findViewById(R.id.row_facebook).setOnClickListener(new OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					shareFace();
				}
			});
			
			findViewById(R.id.row_twitter).setOnClickListener(new OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					shareTwitter();
				}
			});
			
			findViewById(R.id.row_enviar).setOnClickListener(new OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					// Option 0 here and 1 on the next row tell SendByMail which action to take;
					// both also pass from=1 and favoritos="1".
					goSendByMail(0);
				}
			});
			
			findViewById(R.id.row_receber).setOnClickListener(new OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					goSendByMail(1);
				}
			});
			
			alertDialog.setTitle(R.string.ooopsss);
			
			gerePublicidadeBanner();
			IntentFilter intentFilter = new IntentFilter();
			// goFavorites sends this action, so choosing favourites from this screen's menu
			// returns to the list through goBack.
			intentFilter.addAction("com.wow.AdClip.FAVORITOS");
			bReceiver = new BroadcastReceiver() 
			{	
				@Override
				public void onReceive(Context context, Intent intent) 
				{
					goBack();
				}
			};
			registerReceiver(bReceiver, intentFilter);
		}
		catch (Exception e)
		{
			// Any failure while building the screen closes the activity; configBotaoLevelMenu
			// still runs afterwards.
			finish();
		}
		
		configBotaoLevelMenu();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		// Only the first back event is handled, when its repeat count is 0; auto-repeated events
		// go to the superclass.
		if ((keyCode==KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount()==0))
		{
			goBack();
			handled=true;
		}
		else
			handled=super.onKeyDown(keyCode,event);
	   return handled;
	}
	
	/**
	 * Reorder-to-front brings the existing favourites screen forward instead of stacking a new
	 * one. The photo task is then stopped three ways: the flag blocks UI updates, clearing the
	 * list ends the background loop, and cancel(true) releases the wait on cached photos.
	 */
	public void goBack()
	{		
		Intent itemintent=new Intent(getString(R.string.str_package)+".FAVORITOS");
		itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(itemintent);
		loadPhotosTask.cancel=true;
		loadPhotosTask.photos.clear();
		loadPhotosTask.cancel(true);
		finish();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Runs once the window has focus, when the text is laid out and getLineCount is
		// meaningful. Descriptions of two lines or fewer lose the arrow and the tap target, and
		// the collapsed view is always the one left showing.
		if(descricao_colapsed.getLineCount()<=2)
		{
			bt_expand.setVisibility(View.GONE);
			findViewById(R.id.classified_ad_recepiente_desc).setClickable(false);
		}
		descricao_colapsed.setVisibility(View.VISIBLE);
		descricao_expanded.setVisibility(View.GONE);
	}
	
	private void nextAdd()
	{
		// With 5 favourites, positions 0 to 3 can advance and position 4 cannot.
		if(position<total_anuncios-1)
		{
			int n=position+1;
			goAnuncio(n);
		}
	}
	
	private void prevAdd()
	{
		if(position>0)
		{
			int n=position-1;
			goAnuncio(n);
		}
	}
	
	/**
	 * Maps the flat index to a group and child by counting entries in order. With group sizes
	 * [2,3], pos 3 lands on group 1, child 1. If pos is out of range, anuncio stays unchanged. The
	 * old photo task is stopped before refreshScreen makes a new one, and the interstitial runs
	 * even after a failure.
	 */
	private void goAnuncio(int pos)
	{
		try
		{
			int aux=0;
			for(int i=0;i<Favoritos.favoritos.size();i++)
			{
				for(int k=0;k<Favoritos.favoritos.get(i).size();k++)
				{
					if(pos==aux)
					{
						anuncio=Favoritos.favoritos.get(i).get(k);
					}
					aux++;
				}
			}
			position=pos;
			loadPhotosTask.cancel=true;
			loadPhotosTask.photos.clear();
			loadPhotosTask.cancel(true);
			updateButtons();
			refreshScreen();
			trackPageView();
		}
		catch (Exception e)
		{
			finish();
		}
		gerePublicidadeInterstitial();
	}
	
	/**
	 * Repeats the view filling from onCreate for the ad that goAnuncio has just selected.
	 */
	private void refreshScreen()
	{
		loadPhotosTask= new LoadPhotosTask();
		
		int actual=position+1;
		((TextView)findViewById(R.id.classified_ad_tag)).setText(actual+"/"+total_anuncios);
		((TextView)findViewById(R.id.classified_ad_title)).setText(anuncio.getShortTitle());
		
		current_foto=(TextView)findViewById(R.id.classified_ad_text_nfoto);
		
		Adapter_Foto.bmp=bmp;
		Adapter_Foto.photos.clear();
		
		
		for(int i=0;i<anuncio.getPhotos().size();i++)
		{
			Adapter_Foto.photos.add(null);
		}

		// Counter resets to "1/n" because the gallery is sent back to its first item below; it is
		// blanked when there are no photos.
		if(anuncio.getPhotos().size()>0)
		{
			current_foto.setText("1/"+anuncio.getPhotos().size());
			Adapter_Foto.noPhoto=false;
		}
		else
		{
			current_foto.setText("");
			Adapter_Foto.photos.add("back_image_detalhes");
			Adapter_Foto.noPhoto=true;
		}
		
		// The adapter is notified first so the gallery knows the new slot count before the
		// selection is set.
		adapter.notifyDataSetChanged();
		galeria.setSelection(0);
		loadPhotos();
		
		((TextView)findViewById(R.id.classified_ad_top_detalhes)).setText(anuncio.getTemplateLine1());
		((TextView)findViewById(R.id.classified_ad_top_localizacao)).setText(anuncio.getTemplateLine2());
		((TextView)findViewById(R.id.classified_ad_preco)).setText(anuncio.getDisplayPrice());
		((TextView)findViewById(R.id.classified_ad_preco)).setTypeface(Homepage.face_bold);
		
		
		addElementResult();
		
		
		// Arrow and tap target are restored for the new ad, then hidden again below if the
		// collapsed text has at most two lines.
		bt_expand.setVisibility(View.VISIBLE);
		findViewById(R.id.classified_ad_recepiente_desc).setClickable(true);
		descricao_colapsed.setVisibility(View.VISIBLE);
		descricao_expanded.setVisibility(View.VISIBLE);
		
		descricao_expanded.setText(anuncio.getDescription());
		descricao_colapsed.setText(anuncio.getDescription());
		
		descricao_expanded.invalidate();
		if(descricao_colapsed.getLineCount()<=2)
		{
			bt_expand.setVisibility(View.GONE);
			findViewById(R.id.classified_ad_recepiente_desc).setClickable(false);
		}
		descricao_colapsed.setVisibility(View.VISIBLE);
		descricao_expanded.setVisibility(View.GONE);
		
		JSONArray jArray=anuncio.getAdRegions();
		loc_anuncio="";
		
		if(jArray!=null && jArray.length()>0)
		{
			for(int i=jArray.length();i>0;i--)
			{
				try
				{
					loc_anuncio+=jArray.getJSONObject(i-1).getString("Name");
					loc_anuncio+=(i>1)?", ":"";
				}
				catch(Exception e){}
			}
			
			try
			{
				top_location=jArray.getJSONObject(0).getString("Name");
			
			}
			catch(Exception e){}
		}
		
		((TextView)findViewById(R.id.classified_ad_localizacao)).setText(loc_anuncio);
		
		((TextView)findViewById(R.id.classified_ad_actualizacao)).setText(getString(R.string.last_update)+": "+anuncio.getModificationDateTime());
		
		if(anuncio.getOwner().getShowContactInfo().contains("true"))
			findViewById(R.id.classified_ad_layout_contactos_anunciante_all).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.classified_ad_layout_contactos_anunciante_all).setVisibility(View.GONE);
		String[] all_types=getResources().getStringArray(R.array.tipo_anuncio_array);
		
		String professional=all_types[1];
		if(!anuncio.getOwner().getIsProfessional())
			professional= all_types[0];
		
		String tipoAnunciante="("+professional+")";
		((TextView)findViewById(R.id.classified_ad_type_anunciante)).setText(tipoAnunciante);
		
		if(anuncio.getOwner().getShowContactInfo().contains("true"))
			((TextView)findViewById(R.id.classified_ad_nome_anunciante)).setText(anuncio.getOwner().getAdvName());
		
		if(anuncio.getOwner().getPhone().length()<=1 && anuncio.getOwner().getFax().length()<=1 && anuncio.getOwner().getMobile().length()<=1)
			findViewById(R.id.classified_ad_layout_contactos_anunciante).setVisibility(View.GONE);
		else
		{
			findViewById(R.id.classified_ad_layout_contactos_anunciante).setVisibility(View.VISIBLE);
			if(anuncio.getOwner().getMobile().length()>1)
			{
				TextView tlmText=(TextView)findViewById(R.id.classified_ad_desc_tlm);
				tlmText.setText(anuncio.getOwner().getMobile());
				findViewById(R.id.classified_ad_layout_anunciante_telem).setVisibility(View.VISIBLE);
			}
			else
				findViewById(R.id.classified_ad_layout_anunciante_telem).setVisibility(View.GONE);
			
			if(anuncio.getOwner().getFax().length()>1)
			{
				TextView faxText=(TextView)findViewById(R.id.classified_ad_desc_fax);
				faxText.setText(anuncio.getOwner().getFax());
				findViewById(R.id.classified_ad_layout_anunciante_fax).setVisibility(View.VISIBLE);
			}
			else
				findViewById(R.id.classified_ad_layout_anunciante_fax).setVisibility(View.GONE);
			
			if(anuncio.getOwner().getPhone().length()>1)
			{
				TextView telfText=(TextView)findViewById(R.id.classified_ad_desc_telf);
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
		String endereco_owner="";
		endereco_owner+=(anuncio.getOwner().getAddress().length()>1)?anuncio.getOwner().getAddress():"";
		endereco_owner+=(endereco_owner.length()>1 && anuncio.getOwner().getZipCode().length()>1)?"\n":"";
		endereco_owner+=(anuncio.getOwner().getZipCode().length()>1)?anuncio.getOwner().getZipCode():"";
		endereco_owner+=(endereco_owner.length()>1 && anuncio.getOwner().getCity().length()>1)?(anuncio.getOwner().getZipCode().length()>1)?" ":", ":"";
		endereco_owner+=(anuncio.getOwner().getCity().length()>1)?anuncio.getOwner().getCity():"";

		TextView enderecoText=(TextView)findViewById(R.id.classified_ad_desc_endereco);
		if(endereco_owner.length()>1)
		{
			
			enderecoText.setText(endereco_owner);
			findViewById(R.id.classified_ad_recipiente_anunciante_endereco).setVisibility(View.VISIBLE);
		}
		else
			findViewById(R.id.classified_ad_recipiente_anunciante_endereco).setVisibility(View.GONE);
		
		TextView webText=(TextView)findViewById(R.id.classified_ad_desc_web);
		if(anuncio.getOwner().getUrl().length()>1)
		{
			webText.setText(anuncio.getOwner().getUrl());
			findViewById(R.id.classified_ad_recipiente_anunciante_web).setVisibility(View.VISIBLE);
		}
		else
			findViewById(R.id.classified_ad_recipiente_anunciante_web).setVisibility(View.GONE);
		
		((ScrollView)findViewById(R.id.classified_ad_scroll)).smoothScrollTo(0, 0);
	}
	
	private void updateButtons()
	{
		// Enabled buttons are drawn at full alpha (255) and disabled ones at about half (125); the
		// state is also set through clickable, focusable and enabled.
		if(position>0)
		{
			prev_add.setAlpha(255);
			prev_add.setClickable(true);
			prev_add.setFocusable(true);
			prev_add.setEnabled(true);
		}
		else
		{
			prev_add.setAlpha(125);
			prev_add.setClickable(false);
			prev_add.setFocusable(false);
			prev_add.setEnabled(false);
		}
		
		if(position<total_anuncios-1)
		{
			next_add.setAlpha(255);
			next_add.setClickable(true);
			next_add.setFocusable(true);
			next_add.setEnabled(true);
		}
		else
		{
			next_add.setAlpha(125);
			next_add.setClickable(false);
			next_add.setFocusable(false);
			next_add.setEnabled(false);
		}
	}
	
	private void loadPhotos()
	{
		// The task gets its own copy of the photo list, so goBack and goAnuncio can clear it
		// without touching the ad's list.
		loadPhotosTask.photos=new ArrayList<Photo>();
		loadPhotosTask.photos.addAll(anuncio.getPhotos());
		loadPhotosTask.img_url=anuncio.getPhotosUrlTemplate();
		loadPhotosTask.execute();
	}
	
	/**
	 * Walks the photos by index. Indexes below anuncio.getImgs().size() are published at once and
	 * the loop then waits until the main thread shows them. Other indexes are downloaded into dir
	 * as <imageId>.jpg unless the file already exists, then published. With no connection nothing
	 * is published and every slot stays null.
	 */
	private class LoadPhotosTask extends AsyncTask<Object, Integer, Object>
	{
		
		public String img_url;
		public ArrayList<Photo> photos;
		/**
		 * Checked on the main thread in onProgressUpdate. It is separate from AsyncTask
		 * cancellation, so updates stop even if one is already queued.
		 */
		public Boolean cancel=false;
		/**
		 * Set by the background thread when it publishes a cached index and cleared by
		 * onProgressUpdate on the main thread; volatile so the waiting loop sees the change.
		 */
		private volatile Boolean fromCache=false;
		
	

		@Override
		protected Object doInBackground(Object... params)
		{
			
			if(Utils.checkConnection(ClassifiedAd_Favoritos.this))
			{
				for(int i=0;i<photos.size();i++)
				{
					// wait until the previous cached photo has been shown
					while(fromCache && !isCancelled())
					{}
					
					// Index counts as already available; the wait at the top of the next pass
					// holds the loop until this one is shown.
					if(i<anuncio.getImgs().size())
					{
						fromCache=true;
						publishProgress(i);
					}
					else
					{
						fromCache=false;
					
						try
						{
							try
							{
								// The cache file is named by image id, so a photo already on disk
								// is never downloaded again.
								String pathName=dir+"/"+photos.get(i).getImageId()+".jpg";
						        File dir_img= new File(pathName);
						        if(!dir_img.exists())
								{
									String str_url=img_url;
									// The template's "{Size}" becomes "m" and "{ImageID}" becomes
									// the photo's id.
									String size="m";
									str_url=str_url.replace("{Size}", size);
									str_url=str_url.replace("{ImageID}", photos.get(i).getImageId());
									URL url=new URL(str_url);
									URLConnection connection = url.openConnection();  
									InputStream is = connection.getInputStream();
							        
									// Bytes are read one at a time into a buffer that starts at 50
									// bytes and grows as needed.
									BufferedInputStream bis = new BufferedInputStream(is,8190);
									ByteArrayBuffer baf = new ByteArrayBuffer(50);
									int current = 0;
									while ((current = bis.read()) != -1)
									{
										baf.append((byte) current);
									}
									
									byte[] imageData = baf.toByteArray();
									saveImage(imageData, photos.get(i).getImageId()+".jpg");
								}
						        // Published both after a fresh download and when the file was
						        // already cached. A failed download skips this, so that slot stays
						        // null and the loop moves on.
						        publishProgress(i);
							}
							catch (MalformedURLException e){}	
						}
						catch (RuntimeException e) {} 
						catch (IOException e){} 
					}
				}
				return null;
			}
			else
			{
				return null;
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			if(!cancel)
			{
				// The bound check skips indexes that no longer fit after the slot list was rebuilt
				// for another ad.
				if(progress[0]<Adapter_Foto.photos.size())
				{
					Adapter_Foto.photos.set(progress[0], photos.get(progress[0]).getImageId());
					adapter.notifyDataSetChanged();
					// Clearing the flag lets the background loop continue to the next photo.
					fromCache=false;
				}
			}
        }
		
		@Override
		protected void onPostExecute(Object result)
		{
			
		}	
	}
	
/**
 * Decodes the downloaded bytes and writes them to dir/fileName as JPEG at quality 90. Write errors
 * are swallowed, and the bitmap is recycled afterwards to free its memory.
 */
private void saveImage(byte[] imageData, String fileName)
{	
	File sdImageMainDirectory = new File(dir,fileName);
	Bitmap myImage;
	int quality=90;
	
	myImage=BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
	try
	{
		FileOutputStream fileOutputStream=new FileOutputStream(sdImageMainDirectory);
		BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream,8190);
		myImage.compress(CompressFormat.JPEG, quality, bos);
		bos.flush();
		bos.close();
	}
	catch(Exception e){}
	if(myImage!=null) myImage.recycle();
	System.gc();
}

public boolean saveas(int ressound)
{
	boolean FileSaved = false;
	InputStream fIn = getBaseContext().getResources().openRawResource(ressound);
	byte[] buffer = null;
	try
	{
	  buffer = new byte[fIn.available()];
	  fIn.read(buffer);
	  fIn.close();
	}
	catch(IOException e)
	{
	  return FileSaved;
	}
	
	String path = "/sdcard/media/audio/ringtones/";
	String filename = "examplefile.ogg";
	
	boolean exists = (new File( path + "/anuncios")).exists();
	if (!exists)
	{
		 new File(path).mkdirs();
	}
	
	try
	{
	  FileOutputStream save = new FileOutputStream( path + filename);
	  save.write(buffer);
	  save.flush();
	  save.close();
	  FileSaved = true;
	} 
	catch (Exception e)
	{
	}
	return FileSaved;
	}
	
	/**
	 * Rebuilds the info table from scratch. An "original price" row is added first when the ad's
	 * currency differs from Homepage.idCurrency, then one row for each property whose value is
	 * non-null and non-empty.
	 */
	public void addElementResult()
	{
		TableLayout table_info=(TableLayout)findViewById(R.id.classified_ad_table_info);
		table_info.removeAllViews();
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if(!anuncio.getCurrency().equals(Homepage.idCurrency))
		{
			View itemView = inflater.inflate(R.layout.row_product_desciption,null);

			TextView t1=(TextView)itemView.findViewById(R.id.product_desc_label);
			t1.setText(getString(R.string.original_price)+": ");

			TextView t2=(TextView)itemView.findViewById(R.id.product_desc_value);
			t2.setText(anuncio.getOriginalPrice());
			t2.setTypeface(Homepage.face_normal);
			
			table_info.addView(itemView);
		}
		
		
		for(Propriedade propriedade : anuncio.getProperties())
		{
			if(propriedade.getValue()!=null && propriedade.getValue().length()>0)
			{
				View itemView = inflater.inflate(R.layout.row_product_desciption,null);
				
				TextView t1=(TextView)itemView.findViewById(R.id.product_desc_label);
				t1.setText(propriedade.getLabel()+": ");
	
				TextView t2=(TextView)itemView.findViewById(R.id.product_desc_value);
				t2.setText(propriedade.getValue());
				table_info.addView(itemView);
			}
		}
	}

	/**
	 * Opens the photo viewer at the tapped index and marks the source as favourites through the
	 * "fromFavoritos" flag.
	 */
	private void goPhoto(int position)
	{
		Intent itemintent=new Intent(getString(R.string.str_package)+".VIEWPHOTO");

		Bundle b=new Bundle();
		b.putInt("position", position);
		b.putString("title",anuncio.getShortTitle());
		b.putString("price",anuncio.getOriginalPrice());
		b.putBoolean("fromFavoritos", true);
		
		itemintent.putExtra(Intent.EXTRA_INTENT, b);
		
		startActivity(itemintent);
	}
	
	private void goContactar()
	{
		// The reply screen reads the ad from this static rather than from the intent.
		ReplyAd.anuncio=anuncio;
		Intent itemintent=new Intent(getString(R.string.str_package)+".REPLYAD");
		startActivity(itemintent);
	}
	
	private void goSendByMail(int option)
	{
		SendByMail.anuncio=anuncio;
		Intent itemintent=new Intent(getString(R.string.str_package)+".SENDBYMAIL");
		Bundle b=new Bundle();
		b.putInt("option", option);
		b.putInt("from", 1);
		b.putString("favoritos", "1");
		itemintent.putExtra(Intent.EXTRA_INTENT, b);
		startActivity(itemintent);
	}
	
	private void goLocalizacaoAnunciante()
	{
		// Coordinates are passed as "0" with is_coordenadas false, so the location goes as text:
		// "Address, Zip City".
		bundleMapa = new Bundle();
		bundleMapa.putString("latitude", "0");
		bundleMapa.putString("longitude", "0");
		String location= anuncio.getOwner().getAddress()+", "+anuncio.getOwner().getZipCode()+" "+anuncio.getOwner().getCity();
		bundleMapa.putString("location", location);
		bundleMapa.putString("top_location", "");
		bundleMapa.putBoolean("is_coordenadas", false);
		bundleMapa.putString("title", anuncio.getOwner().getAdvName());
		bundleMapa.putString("subtitle", location);
		dialogMapa.show();
	}
	
	private void goLocalizacaoAnuncio()
	{
		// Uses the joined region names and the first region name built when the screen was filled.
		bundleMapa = new Bundle();
		bundleMapa.putString("latitude", "0");
		bundleMapa.putString("longitude", "0");
		bundleMapa.putString("location", loc_anuncio);
		bundleMapa.putString("top_location", top_location);
		bundleMapa.putBoolean("is_coordenadas", false);
		bundleMapa.putString("title", anuncio.getShortTitle());
		bundleMapa.putString("subtitle", loc_anuncio);
		dialogMapa.show();
	}
	
	private void openMapView()
	{
		// The map opens only with a connection; otherwise the shared connection dialog explains
		// why.
		if(Utils.checkConnection(this))
		{
			Intent itemintent=new Intent(getString(R.string.str_package)+".MAPA");
			itemintent.putExtra(Intent.EXTRA_INTENT, bundleMapa);
			startActivity(itemintent);
		}
		else
		{
			connectionDialog.setMessage(getString(R.string.error_connection));
			connectionDialog.show();
		}
    	
	}
	
	/**
	 * Shows four abuse reasons and a cancel button. Each reason passes its string resource text to
	 * reportAd.
	 */
	public class ListReportarDialog extends Dialog
	{
		Button btAutomatic;
		Button btManual;
		public ListReportarDialog(Context context)
		{
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_report_abuse);
			
			// The dialog width is 80% of the display, e.g. 720 px gives 576.
			int w=(int)(0.8*getWindowManager().getDefaultDisplay().getWidth());
			getWindow().setLayout(w,LayoutParams.WRAP_CONTENT);
			
			findViewById(R.id.dialog_report_abuse_bt_spam).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					reportAd(getString(R.string.spam));
				}
			});
			
			findViewById(R.id.dialog_report_abuse_bt_duplicated).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					reportAd(getString(R.string.duplicated));
				}
			});
			
			findViewById(R.id.dialog_report_abuse_bt_miss_categorized).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					reportAd(getString(R.string.miss_categorized));
				}
			});
			
			findViewById(R.id.dialog_report_abuse_bt_illegal_fraud).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					reportAd(getString(R.string.illegal_fraud));
				}
			});
			
			findViewById(R.id.dialog_report_abuse_bt_cancel).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismiss();
				}
			});
			
		}

		
	}
	
	private void reportAd(String abuseReason)
	{
		final ReportAdTask reportAdTask=new ReportAdTask();
		reportAdTask.abuseReason=abuseReason;
		// execute runs onPreExecute at once on this thread, so the progress dialog is already
		// showing when the cancel listener is attached. Cancelling it cancels the task, so
		// onPostExecute does not run.
		reportAdTask.execute();
		reportAdTask.progressDialog.setOnCancelListener(new OnCancelListener() 
		{		
			@Override
			public void onCancel(DialogInterface dialog)
			{
				reportAdTask.cancel(true);
				reportAdTask.progressDialog.dismiss();
			}
		});

	}
	
	/**
	 * Sends the report through ReportAbuse in the background and decides in onPostExecute which
	 * dialog to show.
	 */
	private class ReportAdTask extends AsyncTask<Object,Object, Object>
	{
		private ReportAbuse reportAbuse;
		private ProgressDialog progressDialog= new ProgressDialog(ClassifiedAd_Favoritos.this);
		private Boolean noConnection=false;
		private Boolean showAlerta=false;
		private String abuseReason="";
		
		@Override
		protected Object doInBackground(Object... params)
		{
			if(Utils.checkConnection(ClassifiedAd_Favoritos.this))
			{
				reportAbuse = new ReportAbuse(ClassifiedAd_Favoritos.this);
				reportAbuse.setApplicationKey(getString(R.string.ws_applicationKey));
				reportAbuse.setAdPublickey(anuncio.getAdPubKey());
				reportAbuse.setAbuseReason(abuseReason);
				reportAbuse.execute();
			}
			else
			{
				// With no connection the web call is skipped and onPostExecute shows the
				// connection dialog.
				noConnection=true;
			}
			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
			noConnection=false;
        }
		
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
				showAlerta=true;
			}
			else
			{
				// On success the reasons dialog closes and the confirmation shows. On failure the
				// error code picks a string named "error_code_<code>" by reflection; for code 12
				// that is R.string.error_code_12. The generic message stays when no such string
				// exists.
				if(reportAbuse.getSuccess())
				{
					listReportarDialog.dismiss();
					dialogReport.show();
				}
				else
				{
					String error_msg=getString(R.string.erro_webservices);
					try
					{
						int id=R.string.class.getField("error_code_"+reportAbuse.getErrorCode()).getInt(new Integer(0));
						error_msg=getString(id);
					}
					catch(Exception e){}
					
					alertDialog.setMessage(error_msg);
					alertDialog.show();
				}
			}
        }
	}
	
	/**
	 * Resolves a drawable by its field name through reflection. Returns null when the name has no
	 * matching field.
	 */
	private Bitmap getImage(String nome)
	{
		Bitmap bitmap=null;
		try
		{
			int id;
			id=R.drawable.class.getField(nome).getInt(new Integer(0));
			bitmap=BitmapFactory.decodeResource(getResources(), id);
			return bitmap;
		}
		catch(IllegalArgumentException ex){return bitmap;}
		catch(SecurityException ex){return bitmap;}
		catch(IllegalAccessException ex){return bitmap;} 
		catch(NoSuchFieldException ex){return bitmap;}
	}
	
	
	
	//////////////////////////////////FACEBOOK//////////////////
	private void shareFace()
	{
		alertDialog.setTitle("Facebook");
		alertDialog.setIcon(R.drawable.icon_facebook);
		// A new Facebook object is made for every share, using the key from resources.
		facebook = new Facebook(getString(R.string.facebook_key));	
		
		if(Utils.checkConnection(this))
		{	
			goFacebook();
		}
		else
		{
			connectionDialog.setMessage(getString(R.string.face_error_net));
			connectionDialog.show();
		}
	}
	
	private void goFacebook()
	{
		// Requests the three permissions below. TestLoginListener receives the result.
		facebook.authorize(this, PERMISSIONS, new TestLoginListener());
	}
	
	private static final String[] PERMISSIONS =
	new String[] {"publish_stream", "read_stream", "offline_access"};
	private Facebook facebook;
	
	public class TestLoginListener implements DialogListener 
	{
	    
		/**
		 * Only a valid session leads to the post dialog, and Config.sessaoFace records the
		 * outcome. Cancel and error callbacks do nothing.
		 */
		public void onComplete(Bundle values) 
	    {
	    	if (testAuthenticatedApi())
	    	{
		    	Config.sessaoFace=true;
		    	showDialogPost();
	    	}
	    	else
	    	{
		    	Config.sessaoFace=false;
		    	showError();
	    	}
	    }
	
	    @Override
	    public void onCancel()
	    {}
	
		@Override
		public void onError(DialogError e)
		{}
	
		@Override
		public void onFacebookError(FacebookError e)
		{}
}
	
	public boolean testAuthenticatedApi()
	{
		return facebook.isSessionValid();
	}
	
	private void showError()
	{
		alertDialog.setMessage(getString(R.string.face_error));
		alertDialog.show();
	}
	
	private void showSucess()
	{
		alertDialog.setMessage(getString(R.string.face_success));
		alertDialog.show();
	}
	
	private void showDialogPost()
	{
		Bundle parameters = new Bundle();

		String imgUrl;
		
		if(anuncio.getPhotos().size()>0)
		{
			imgUrl=anuncio.getPhotosUrlTemplate();
			String size="m";
			imgUrl=imgUrl.replace("{Size}", size);
			imgUrl=imgUrl.replace("{ImageID}", anuncio.getPhotos().get(0).getImageId());
		}
		else
		{
			imgUrl=getString(R.string.default_img);
		}
		if(!imgUrl.startsWith("http://") && !imgUrl.startsWith("https://"))
			imgUrl="http://"+imgUrl;
		
		String link=anuncio.getAdUrl();
		String name=anuncio.getShortTitle();
		String description=anuncio.getDescription();
		String caption=getString(R.string.publisher);
		
		
		parameters.putString("picture", imgUrl);
		parameters.putString("link", link);
		parameters.putString("name", name);
		parameters.putString("description", description);
		parameters.putString("caption", caption);
		
		facebook.dialog(this, "stream.publish", parameters, new WallPostDialogListener());
	}
	
	public class WallPostDialogListener implements DialogListener
	{
	    @Override
	    public void onComplete(Bundle values)
	    {
	        // The post counts as done only when the dialog returns a "post_id".
	        String postId = values.getString("post_id");
	        if (postId != null)
	        {
				showSucess();
	        }
	        else
	        {
				showError();
	        } 
	    }
	
	    @Override
	    public void onFacebookError(FacebookError e)
	    {
	    	showError();
	    }
	
	    @Override
	    public void onError(DialogError e)
	    {
	    	showError();
	    }
	
	    @Override
	    public void onCancel()
	    {}
	}
	
	
	//////////////////////////////////TWITTER//////////////////
	private void shareTwitter()
	{
		alertDialog.setTitle("Twitter");
		alertDialog.setIcon(R.drawable.icon_twitter);
		
		if(Utils.checkConnection(this))
		{	
			sartTwitter();
		}
		else
		{
			connectionDialog.setMessage(getString(R.string.twitter_error_net));
			connectionDialog.show();
		}
	}
	
	private void sartTwitter()
	{
		Intent itemintent=new Intent(getString(R.string.str_package)+".TWITTER");
		Bundle b=new Bundle();
		ShortenLink shortenLink= new ShortenLink();
		// The message is "<short title> - " followed by the result of ShortenLink.execute on the
		// ad URL.
		b.putString("message", anuncio.getShortTitle()+" - "+shortenLink.execute(anuncio.getAdUrl()));
		itemintent.putExtra(Intent.EXTRA_INTENT, b);
		startActivity(itemintent);
	}
	
	@Override
	public void onResume()
	{
		Favoritos.intent = new Intent(getString(R.string.str_package)+".CLASSIFIEDAD_FAVORITOS");
		super.onResume();
		
		// Twitter.stateTwitter is set by the Twitter screen: 0 and 2 show the error and 1 the
		// success. Resetting it to -1 makes each message appear once; any other value shows
		// nothing.
		switch (Twitter.stateTwitter)
		{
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
		
		setLevelMenuSelected(A_FAVORITOS);
	}

	@Override
	public void goFavorites()
	{
		// Caught by the receiver registered in onCreate, which calls goBack.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.wow.AdClip.FAVORITOS");
		sendBroadcast(broadcastIntent);
	}
	
}
