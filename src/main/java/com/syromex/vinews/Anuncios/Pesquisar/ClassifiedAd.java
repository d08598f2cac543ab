/*
 * Shows one classified ad taken from the shared search results, lets the user step to the previous
 * or next ad, and offers contact, map, photo, sharing, reporting and favourite actions for it.
 * onCreate reads the static anuncio and position without setting them, so a caller must fill both
 * before starting this screen, and goAnuncio later replaces them while the screen stays open. When
 * the user nears the end of the loaded results, the next page of 10 is fetched on a background
 * thread and appended to SearchResults.anuncios; if the next ad is not there yet, NextAddsTask
 * waits for it. Favourite toggles are queued in two lists and applied to the shared Favoritos
 * structures by saveFavoritos on pause. Each ad shown is pushed to the top of the in-memory
 * history, which saveHistorico writes to a file on stop.
 */
package com.syromex.vinews.Anuncios.Pesquisar;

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
import android.view.View.OnClickListener;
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
import com.syromex.vinews.Anuncios.Historico.Historico;
import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Objects.MyGallery;
import com.syromex.vinews.Anuncios.Objects.Photo;
import com.syromex.vinews.Anuncios.Objects.Propriedade;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Webservices.GetAds;
import com.syromex.vinews.Anuncios.Webservices.ReportAbuse;
import com.syromex.vinews.Anuncios.Webservices.ShortenLink;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields such as analytics, path, bReceiver, alertDialog and connectionDialog are used here but
 * not declared here, so they come from MainActivity.
 */
public class ClassifiedAd extends MainActivity {

	private Bundle bundleMapa;
	private TextView descricao_colapsed;
	private TextView descricao_expanded;
	private ImageView bt_expand;
	/**
	 * True while the short description view is shown; the click handler on the description
	 * container flips it and swaps which of the two text views is visible.
	 */
	private Boolean colapsed = true;
	private MyGallery galeria;
	private TextView current_foto;
	private Adapter_Foto adapter;
	/**
	 * Copied from SearchResults.num_resultados; it drives the "current/total" counter and is the
	 * upper bound that updateButtons uses for the next button.
	 */
	private int total_anuncios = 0;
	/**
	 * The ad on screen. It is static, so it is set from outside before launch and replaced by
	 * goAnuncio; other screens such as ReplyAd and SendByMail receive it through their own static
	 * fields.
	 */
	public static Anuncio anuncio = new Anuncio();
	/**
	 * Index of anuncio inside SearchResults.anuncios; goAnuncio keeps the two in step, and paging
	 * and prefetch decisions compare it with the list size and callNextAds.
	 */
	public static int position = 0;
	private ImageButton prev_add;
	private ImageButton next_add;
	/**
	 * Background photo loader for the current ad. An AsyncTask can be executed only once, so
	 * refreshScreen creates a new instance before loadPhotos runs it for the next ad.
	 */
	private LoadPhotosTask loadPhotosTask = new LoadPhotosTask();
	private String loc_anuncio;
	/**
	 * Name of the first region (index 0) of the ad's region list, passed to the map screen as
	 * top_location.
	 */
	private String top_location = "";
	private ListReportarDialog listReportarDialog;
	private AlertDialog dialogReport;
	private Bitmap bmp;
	private GetAds getAds;
	/**
	 * Index at which the next page of results is requested. It starts at the first index of the
	 * last loaded block of 10: with 20 ads loaded it is 10, and each fetch raises it by 10.
	 */
	private int callNextAds = 0;
	/**
	 * Keys marked as favourite during this visit that were not yet in Homepage.idsFavoritos;
	 * deleteFavoritos holds keys unmarked that were. Toggling twice removes the key from the list
	 * it was added to, so the two toggles cancel out.
	 */
	private ArrayList<String> newFavoritos = new ArrayList<String>();
	private ArrayList<String> deleteFavoritos = new ArrayList<String>();
	/**
	 * Set in onPause; the fetch handler in getNextTenAdds checks it so late results are not
	 * appended after the user has left.
	 */
	private Boolean hasExit = false;
	/**
	 * Timestamp format stored in each history record under "Data".
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private Calendar calendar;
	private Date date;

	public File dir;

	// facebook
	private Facebook facebook;
	/**
	 * Permissions requested when the Facebook login dialog is opened by goFacebook.
	 */
	private static final String[] PERMISSIONS = new String[] {
			"publish_stream", "read_stream", "offline_access" };

	/**
	 * Static flag shared by save threads: a thread in saveFavoritos spins while it is true, then
	 * sets it for the length of its work and clears it at the end.
	 */
	public static Boolean isSavingFavoritos = false;
	/**
	 * Value of SearchResults.page when the screen opened; onPause never decrements the page below
	 * it.
	 */
	private int backup_page = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.classified_ad);

		// Every setup step sits in this try; any exception finishes the activity, while
		// configBotaoLevelMenu after the block still runs.
		try {
			// get intent info
			Intent startingIntent = getIntent();
			if (startingIntent != null) {
				// Caller data arrives as a Bundle stored under the EXTRA_INTENT key; without it,
				// analytics keeps its inherited value before the suffix is appended.
				Bundle b = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
				if (b != null)
					analytics = b.getString("analytics");
			}
			analytics += getString(R.string.analytics_ad);

			// Records this screen as the one to return to; onResume sets it again each time the
			// screen comes back.
			Homepage.intent = new Intent(getString(R.string.str_package) + ".CLASSIFIEDAD");

			// Remembers the starting page so that onPause can undo a page increment whose results
			// never arrived.
			backup_page = SearchResults.page + 0;

			// check dir
			dir = new File(path + "/anuncios");
			// Downloaded photos are cached as <imageId>.jpg in this folder, which LoadPhotosTask
			// checks before downloading.
			if (!dir.exists() || !dir.isDirectory())
				dir.mkdirs();

			// The counter reads "position+1 / total"; for example position 0 with 37 results gives
			// "1/" followed by 37 as formatted by Utils.customFormat.
			total_anuncios = SearchResults.num_resultados;

			// With 20 ads loaded this is 10, so reaching index 10 or beyond requests page 3 of 10
			// ads each.
			callNextAds = SearchResults.anuncios.size() - 10;

			// update texto
			int actual = position + 1;
			((TextView) findViewById(R.id.classified_ad_tag)).setText(actual
					+ "/" + Utils.customFormat(this, total_anuncios * 1.0));

			// buttons
			prev_add = (ImageButton) findViewById(R.id.classified_ad_bt_anterior);
			prev_add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prevAdd();
				}
			});

			next_add = (ImageButton) findViewById(R.id.classified_ad_bt_seguinte);
			next_add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					nextAdd();
				}
			});
			// Needs both prev_add and next_add assigned, so it has to come after both lookups.
			updateButtons();

			// titulo
			((TextView) findViewById(R.id.classified_ad_title)).setText(anuncio
					.getShortTitle());

			// Foto
			current_foto = (TextView) findViewById(R.id.classified_ad_text_nfoto);
			// Placeholder picture loaded by drawable name; getImage returns null if the name is
			// not found.
			bmp = getImage("back_image_detalhes");
			Adapter_Foto.bmp = bmp;
			// Adapter_Foto.photos is static and shared: one null slot per photo that
			// LoadPhotosTask later fills with the image id, or a single placeholder name with
			// noPhoto set when the ad has no photos. Three photos give [null, null, null].
			Adapter_Foto.photos.clear();
			if (anuncio.getPhotos().size() == 0) {
				Adapter_Foto.photos.add("back_image_detalhes");
				Adapter_Foto.noPhoto = true;
			} else
				Adapter_Foto.noPhoto = false;
			for (int i = 0; i < anuncio.getPhotos().size(); i++)
				Adapter_Foto.photos.add(null);
			// Progress callbacks are posted to the main thread, which is still busy in onCreate
			// here, so they reach the adapter only after it is assigned below.
			loadPhotos();

			galeria = (MyGallery) findViewById(R.id.classified_ad_gallery);
			adapter = new Adapter_Foto(this);
			galeria.setAdapter(adapter);
			// The placeholder entry is not clickable; only ads with real photos open the photo
			// viewer at the tapped index.
			galeria.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					if (anuncio.getPhotos().size() > 0)
						goPhoto(position);
				}
			});
			galeria.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// Gallery index is zero-based, so selecting index 2 of 5 photos shows "3/5".
					int n = arg2 + 1;
					if (anuncio.getPhotos().size() > 0)
						current_foto.setText(n + "/"
								+ anuncio.getPhotos().size());
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			// top details ad
			((TextView) findViewById(R.id.classified_ad_top_detalhes))
					.setText(anuncio.getTemplateLine1());
			((TextView) findViewById(R.id.classified_ad_top_localizacao))
					.setText(anuncio.getTemplateLine2());

			((TextView) findViewById(R.id.classified_ad_preco))
					.setText(anuncio.getDisplayPrice());
			((TextView) findViewById(R.id.classified_ad_preco))
					.setTypeface(Homepage.face_bold);

			// details ad
			addElementResult();

			// description
			descricao_expanded = (TextView) findViewById(R.id.classified_ad_descricao_expanded);
			// Both description views start visible so they get laid out; the line count is only
			// known after layout, so onWindowFocusChanged decides whether the toggle is needed and
			// then hides the expanded one.
			descricao_expanded.setText(anuncio.getDescription());

			descricao_colapsed = (TextView) findViewById(R.id.classified_ad_descricao_colapsed);
			descricao_colapsed.setText(anuncio.getDescription());

			descricao_colapsed.setVisibility(View.VISIBLE);
			descricao_expanded.setVisibility(View.VISIBLE);

			// listener
			bt_expand = (ImageView) findViewById(R.id.bt_expand);

			findViewById(R.id.classified_ad_recepiente_desc)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Swaps between the short and full description and flips the arrow
							// icon to match.
							if (colapsed) {
								colapsed = false;
								descricao_colapsed
										.setVisibility(View.GONE);
								descricao_expanded
										.setVisibility(View.VISIBLE);
								bt_expand
										.setImageResource(R.drawable.arrow_up);
							} else {
								colapsed = true;
								descricao_colapsed
										.setVisibility(View.VISIBLE);
								descricao_expanded
										.setVisibility(View.GONE);
								bt_expand
										.setImageResource(R.drawable.arrow_down);
							}
						}
					});
			
			// localizacao
			JSONArray jArray = anuncio.getAdRegions();
			// Joins the region names from the last entry to the first with ", ": regions [A, B, C]
			// give "C, B, A" and top_location "A". An entry whose Name cannot be read is dropped
			// together with its separator.
			loc_anuncio = "";
			if (jArray != null) {
				if (jArray.length() > 0) {
					for (int i = jArray.length(); i > 0; i--) {
						try {
							loc_anuncio += jArray.getJSONObject(i - 1).getString(
									"Name");
							loc_anuncio += (i > 1 ? ", " : "");
						} catch (Exception e) {
						}
					}
					try {
						top_location = jArray.getJSONObject(0).getString("Name");
					} catch (Exception e) {
					}
				}
			}
			((TextView) findViewById(R.id.classified_ad_localizacao))
					.setText(loc_anuncio);

			((TextView) findViewById(R.id.classified_ad_actualizacao))
					.setText(getString(R.string.last_update)
							+ ": " + anuncio.getModificationDateTime());

			// contactar
			if (anuncio.getOwner().getShowContactInfo().contains("true"))
				findViewById(R.id.classified_ad_layout_contactos_anunciante_all)
						.setVisibility(View.VISIBLE);
			else
				findViewById(R.id.classified_ad_layout_contactos_anunciante_all)
						.setVisibility(View.GONE);

			// Index 1 of the string array is used for professional advertisers and index 0
			// otherwise, wrapped in parentheses for display.
			String[] all_types = getResources().getStringArray(
					R.array.tipo_anuncio_array);
			String professional = all_types[1];
			if (!anuncio.getOwner().getIsProfessional())
				professional = all_types[0];
			String tipoAnunciante = "(" + professional + ")";
			((TextView) findViewById(R.id.classified_ad_type_anunciante))
					.setText(tipoAnunciante);

			// The advertiser name is filled in only when the owner's show-contact flag text
			// contains "true".
			if (anuncio.getOwner().getShowContactInfo().contains("true"))
				((TextView) findViewById(R.id.classified_ad_nome_anunciante))
						.setText(anuncio.getOwner().getAdvName());

			// A contact value counts as present only when longer than one character, so a
			// single-character phone, fax or mobile is treated as empty here and below.
			if (anuncio.getOwner().getPhone().length() > 1
					|| anuncio.getOwner().getFax().length() > 1
					|| anuncio.getOwner().getMobile().length() > 1) {

				findViewById(R.id.classified_ad_layout_contactos_anunciante)
						.setVisibility(View.VISIBLE);

				// tlm
				if (anuncio.getOwner().getMobile().length() > 1) {
					TextView tlmText = (TextView) findViewById(R.id.classified_ad_desc_tlm);
					tlmText.setText(anuncio.getOwner().getMobile());
					findViewById(R.id.classified_ad_layout_anunciante_telem)
							.setVisibility(View.VISIBLE);
				} else
					findViewById(R.id.classified_ad_layout_anunciante_telem)
							.setVisibility(View.GONE);

				// fax
				if (anuncio.getOwner().getFax().length() > 1) {
					TextView faxText = (TextView) findViewById(R.id.classified_ad_desc_fax);
					faxText.setText(anuncio.getOwner().getFax());
					findViewById(R.id.classified_ad_layout_anunciante_fax)
							.setVisibility(View.VISIBLE);
				} else
					findViewById(R.id.classified_ad_layout_anunciante_fax)
							.setVisibility(View.GONE);

				// telef
				if (anuncio.getOwner().getPhone().length() > 1) {
					TextView telfText = (TextView) findViewById(R.id.classified_ad_desc_telf);
					telfText.setText(anuncio.getOwner().getPhone());
					findViewById(R.id.classified_ad_layout_anunciante_telef)
							.setVisibility(View.VISIBLE);
				} else
					findViewById(R.id.classified_ad_layout_anunciante_telef)
							.setVisibility(View.GONE);

				// The divider under the phone row shows only when phone and at least one of fax or
				// mobile are shown; the fax divider needs both fax and mobile.
				if (anuncio.getOwner().getPhone().length() > 1
						&& (anuncio.getOwner().getFax().length() > 1 || anuncio
								.getOwner().getMobile().length() > 1))
					findViewById(R.id.classified_ad_telf_line).setVisibility(
							View.VISIBLE);
				else
					findViewById(R.id.classified_ad_telf_line).setVisibility(
							View.GONE);

				if (anuncio.getOwner().getFax().length() > 1
						&& anuncio.getOwner().getMobile().length() > 1)
					findViewById(R.id.classified_ad_fax_line).setVisibility(
							View.VISIBLE);
				else
					findViewById(R.id.classified_ad_fax_line).setVisibility(
							View.GONE);

			} else
				findViewById(R.id.classified_ad_layout_contactos_anunciante)
						.setVisibility(View.GONE);

			// endereco
			String endereco_owner = "";
			// Builds the address block: "Main St", zip "1000" and city "Town" give "Main St\n1000
			// Town"; without a zip it becomes "Main St, Town", and zip plus city alone give "1000
			// Town".
			endereco_owner += (anuncio.getOwner().getAddress().length() > 1 ? anuncio
					.getOwner().getAddress() : "");
			endereco_owner += (endereco_owner.length() > 1
					&& anuncio.getOwner().getZipCode().length() > 1 ? "\n"
					: "");
			endereco_owner += (anuncio.getOwner().getZipCode().length() > 1 ? anuncio
					.getOwner().getZipCode() : "");
			endereco_owner += (endereco_owner.length() > 1
					&& anuncio.getOwner().getCity().length() > 1 ? (anuncio.getOwner().getZipCode().length() > 1 ? " " : ", ") : "");
			endereco_owner += (anuncio.getOwner().getCity().length() > 1 ? anuncio
					.getOwner().getCity() : "");

			TextView enderecoText = (TextView) findViewById(R.id.classified_ad_desc_endereco);
			// The address row stays hidden when none of the three parts is longer than one
			// character.
			if (endereco_owner.length() > 1) {
				enderecoText.setText(endereco_owner);
				findViewById(R.id.classified_ad_recipiente_anunciante_endereco)
						.setVisibility(View.VISIBLE);
			} else
				findViewById(R.id.classified_ad_recipiente_anunciante_endereco)
						.setVisibility(View.GONE);

			// url
			TextView webText = (TextView) findViewById(R.id.classified_ad_desc_web);
			if (anuncio.getOwner().getUrl().length() > 1) {
				webText.setText(anuncio.getOwner().getUrl());
				findViewById(R.id.classified_ad_recipiente_anunciante_web)
						.setVisibility(View.VISIBLE);
			} else
				findViewById(R.id.classified_ad_recipiente_anunciante_web)
						.setVisibility(View.GONE);

			// twitter
			LinearLayout bt_twitter = (LinearLayout) findViewById(R.id.row_twitter);
			// The share rows reuse one row layout, so each row's icon and label are set by looking
			// them up inside that row.
			ImageView icon = (ImageView) bt_twitter
					.findViewById(R.id.row_partilhar_icon);
			icon.setImageResource(R.drawable.icon_twitter);
			TextView tag = (TextView) bt_twitter
					.findViewById(R.id.row_partilhar_tag);
			tag.setText(R.string.twitter);

			// enviar a amigo
			LinearLayout bt_enviar = (LinearLayout) findViewById(R.id.row_enviar);
			ImageView icon1 = (ImageView) bt_enviar
					.findViewById(R.id.row_partilhar_icon);
			icon1.setImageResource(R.drawable.icone_enviar_amigo);
			TextView tag1 = (TextView) bt_enviar
					.findViewById(R.id.row_partilhar_tag);
			tag1.setText(R.string.enviar_amigo);

			// receber por mail
			LinearLayout bt_receber = (LinearLayout) findViewById(R.id.row_receber);
			ImageView icon2 = (ImageView) bt_receber
					.findViewById(R.id.row_partilhar_icon);
			icon2.setImageResource(R.drawable.icone_receber_email);
			TextView tag2 = (TextView) bt_receber
					.findViewById(R.id.row_partilhar_tag);
			tag2.setText(R.string.receber_mail);

			// Built once and reused; its buttons call reportAd with the chosen reason text.
			listReportarDialog = new ListReportarDialog(this);

			// listener report
			findViewById(R.id.classified_ad_bt_reportar).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							listReportarDialog.show();
						}
					});

			// alert dialog
			dialogReport = new AlertDialog.Builder(this).create();
			dialogReport.setTitle(getString(R.string.report));
			dialogReport.setButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialogReport.setMessage(getString(R.string.success_report));

			// listener contactar
			findViewById(R.id.classified_ad_bt_contactar).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							goContactar();
						}
					});

			// listener contactar
			findViewById(R.id.classified_ad_bt_contactar1).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							goContactar();
						}
					});

			// listener favoritos
			findViewById(R.id.classified_ad_bt_favorito).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// If the key is already a saved favourite, unmarking queues it for
							// deletion and marking cancels that deletion; otherwise marking queues
							// it as new and unmarking cancels that. The button colours change at
							// once, before any save.
							if (anuncio.isFavorito()) {
								// eliminar favorito
								if (Homepage.idsFavoritos.contains(anuncio
										.getAdPubKey()))
									deleteFavoritos.add(anuncio.getAdPubKey());
								else
									newFavoritos.remove(anuncio.getAdPubKey());
								// apagar logo favorito
								anuncio.setFavorito(false);
								((Button) findViewById(R.id.classified_ad_bt_favorito))
										.setBackgroundResource(R.drawable.btn_default_small_normal_grey);
								((Button) findViewById(R.id.classified_ad_bt_favorito))
								.setTextColor(Color.BLACK);
							} else {
								// marcar favorito
								if (Homepage.idsFavoritos.contains(anuncio
										.getAdPubKey()))
									deleteFavoritos.remove(anuncio
											.getAdPubKey());
								else
									newFavoritos.add(anuncio.getAdPubKey());

								anuncio.setFavorito(true);
								((Button) findViewById(R.id.classified_ad_bt_favorito))
										.setBackgroundResource(R.drawable.btn_default_small_normal_bordeaux);
								((Button) findViewById(R.id.classified_ad_bt_favorito))
										.setTextColor(Color.WHITE);
							}
						}
					});

			// update button favoritos
			updateBotaoFavoritos();

			// registar historico
			addHistorico();

			// listener to maps button anunciante
			findViewById(R.id.classified_ad_layout_anunciante_endereco)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							goLocalizacaoAnunciante();
						}
					});

			// listener to maps button anuncio
			findViewById(R.id.classified_ad_layout_localizacao)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							goLocalizacaoAnuncio();
						}
					});

			// listener to telf
			findViewById(R.id.classified_ad_layout_anunciante_telef)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// ACTION_VIEW with a tel: URI opens the dialer with the number
								// filled in; a failure to start it shows a toast.
								Intent intent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("tel:"
												+ anuncio.getOwner().getPhone()));
								startActivity(intent);
							} catch (Exception e) {
								Toast.makeText(getApplicationContext(),
										"Problem calling number.",
										Toast.LENGTH_LONG).show();
							}
						}
					});
			// listener to tlm
			findViewById(R.id.classified_ad_layout_anunciante_telem)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								Intent intent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("tel:"
												+ anuncio.getOwner().getMobile()));
								startActivity(intent);
							} catch (Exception e) {
								Toast.makeText(getApplicationContext(),
										"Problem calling number.",
										Toast.LENGTH_LONG).show();
							}
						}
					});
			// listener to web
			findViewById(R.id.classified_ad_layout_anunciante_web)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							String website = anuncio.getOwner().getUrl();
							if (!website.startsWith("http://")
									&& !website.startsWith("https://"))
								website = "http://" + website;

							try {
								Intent intent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse(website));
								startActivity(intent);
							} catch (Exception e) {
								Toast.makeText(getApplicationContext(),
										"Problem opening url.",
										Toast.LENGTH_LONG).show();
							}
						}
					});

			// listener partilha face
			findViewById(R.id.row_facebook).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							shareFace();
						}
					});

			// listener partilha twitter
			findViewById(R.id.row_twitter).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							shareTwitter();
						}
					});

			// listener partilha email a um amigo
			findViewById(R.id.row_enviar).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The option value is passed to SendByMail in the bundle under
							// "option", with "from" set to 0.
							goSendByMail(0);
						}
					});
			// listener partilha email a mim
			findViewById(R.id.row_receber).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							goSendByMail(1);
						}
					});

			// broadcast
			IntentFilter intentFilter = new IntentFilter();
			// goSearch sends this action; on receipt, this screen runs goBack and closes.
			intentFilter.addAction("com.wow.AdClip.GOHOMEPAGE");
			bReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					goBack();
				}
			};
			registerReceiver(bReceiver, intentFilter);
			
			// webservice
			getAds = new GetAds(this);
			getAds.setSearchExpression(SearchResults.pesquisa);
			getAds.setPage(Integer.toString(SearchResults.page));
			getAds.setResultsPerPage("10");
			getAds.setEmailUserOwnerAds(Homepage.emailUserOwnerAds);
			getAds.setCategoryList(SearchResults.selectedCategoria);
			getAds.setIdOrderBy(SearchResults.idOrderBy);
			getAds.setJsonFilters(SearchResults.jsonFilters);
			getAds.setLocalizacao(Homepage.localizacao.getId());
			getAds.setApplicationKey(getString(R.string.ws_applicationKey));

			// Opening at position 15 with 20 ads loaded (callNextAds 10) starts the fetch of the
			// next page and moves the threshold to 20.
			if (position >= callNextAds) {
				SearchResults.page++;
				getNextTenAdds();
				callNextAds += 10;
			}
			
			gerePublicidadeBanner();
		} catch (Exception ex) {
			finish();
		}
		// Outside the try, so the level menu is configured even when setup failed.
		configBotaoLevelMenu();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// A first Back press returns to the results through goBack instead of the default finish;
		// repeated key events and other keys fall through to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			goBack();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onPause() {
		// Rolls back the page counter when the last requested page has not been appended: with 20
		// loaded and callNextAds raised to 20, a size of 20 means the fetch is still pending, so
		// page is decremented; hasExit stops that fetch from appending later.
		hasExit = true;
		if (SearchResults.anuncios.size() <= callNextAds)
			if (SearchResults.page > backup_page)
				SearchResults.page--;
		// Applies the queued favourite changes on a background thread.
		saveFavoritos();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// History is written on stop, after every addHistorico made during the visit.
		saveHistorico();
	}

	public void goBack() {
		try {
			// unregisterReceiver throws if the receiver is already unregistered, for example when
			// goBack runs twice; the catch absorbs that.
			unregisterReceiver(bReceiver);
		} catch (Exception e) {
		}
		Intent itemintent = new Intent(getString(R.string.str_package)
				+ ".SEARCHRESULTS");
		// REORDER_TO_FRONT brings an existing results activity to the front instead of creating a
		// new one.
		itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(itemintent);

		// clean up
		loadPhotosTask.cancel = true;
		loadPhotosTask.photos.clear();
		loadPhotosTask.cancel(true);

		finish();
	}

	// collapse text handler
	public void onWindowFocusChanged(boolean hasFocus) {
		// Two lines or fewer fit in the collapsed view, so the arrow is hidden and the container
		// is made non-clickable; the view then returns to the collapsed state. This runs on each
		// focus change, so returning to the screen collapses the text again.
		if (descricao_colapsed.getLineCount() <= 2) {
			bt_expand.setVisibility(View.GONE);
			findViewById(R.id.classified_ad_recepiente_desc).setClickable(false);
		}
		descricao_colapsed.setVisibility(View.VISIBLE);
		descricao_expanded.setVisibility(View.GONE);
	}

	private void nextAdd() {

		// Bounded by the total result count, not by the loaded count, so the next ad may not be in
		// memory yet; for position 19 with 20 loaded, waitForNextAdd shows a progress dialog until
		// index 20 arrives.
		if (position < SearchResults.num_resultados - 1) {

			if (position >= callNextAds) {
				SearchResults.page++;
				getNextTenAdds();
				callNextAds += 10;
			}
			
			if (position + 1 >= SearchResults.anuncios.size())
				waitForNextAdd();
			else
				goAnuncio(position + 1);
		}

		// update buttons
		updateButtons();
	}

	/**
	 * Runs getAds.execute on a new thread, then signals a Handler created here on the main thread,
	 * which appends the results there unless the user has left.
	 */
	private void getNextTenAdds() {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!hasExit)
					SearchResults.anuncios.addAll(getAds.getAnuncios());
			}
		};

		Thread maisAdds = new Thread() {
			@Override
			public void run() {
				// Reads the search state again so a change made since setup is reflected in the
				// request.
				getAds.setPage(Integer.toString(SearchResults.page));
				getAds.setCategoryList(SearchResults.selectedCategoria);
				getAds.setIdOrderBy(SearchResults.idOrderBy);
				getAds.setJsonFilters(SearchResults.jsonFilters);
				getAds.execute();
				handler.sendEmptyMessage(0);
			}
		};

		maisAdds.start();
	}

	private void waitForNextAdd() {
		// Executed before the cancel listener is attached; the ProgressDialog already exists
		// because it is created with the task object.
		final NextAddsTask nextAddsTask = new NextAddsTask();
		nextAddsTask.execute();

		// Cancelling the dialog cancels the task, whose wait loop checks isCancelled; a cancelled
		// AsyncTask does not run onPostExecute, so the user stays on the current ad.
		nextAddsTask.progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						nextAddsTask.cancel(true);
						nextAddsTask.progressDialog.dismiss();
					}
				});
	}

	private void prevAdd() {
		if (position > 0)
			goAnuncio(position - 1);

		// update buttons
		updateButtons();
	}

	/**
	 * If SearchResults.anuncios has no entry at pos, get throws before anuncio and position change
	 * and the rest of the block is skipped; the interstitial handler runs in either case.
	 */
	private void goAnuncio(int pos) {
		try {
			anuncio = SearchResults.anuncios.get(pos);
			position = pos;

			// Stops the previous ad's photo loader before a new one is created in refreshScreen.
			loadPhotosTask.cancel = true;
			loadPhotosTask.photos.clear();
			loadPhotosTask.cancel(true);

			// registar historico
			addHistorico();

			refreshScreen();
			trackPageView();
		} catch (Exception e) {
		}

		gerePublicidadeInterstitial();
	}

	private void refreshScreen() {

		// A fresh task for the new ad, since the previous instance has already been executed.
		loadPhotosTask = new LoadPhotosTask();

		total_anuncios = SearchResults.num_resultados;
		// update texto
		int actual = position + 1;
		((TextView) findViewById(R.id.classified_ad_tag)).setText(actual + "/"
				+ Utils.customFormat(this, total_anuncios * 1.0));

		// titulo
		((TextView) findViewById(R.id.classified_ad_title)).setText(anuncio
				.getShortTitle());

		// Foto
		current_foto = (TextView) findViewById(R.id.classified_ad_text_nfoto);
		// Reuses the placeholder bitmap loaded in onCreate.
		Adapter_Foto.bmp = bmp;
		Adapter_Foto.photos.clear();
		for (int i = 0; i < anuncio.getPhotos().size(); i++)
			Adapter_Foto.photos.add(null);
		// The gallery is reset to its first item, so the counter restarts at "1/n"; with no photos
		// it is cleared and the placeholder entry is added after the empty slot list.
		if (anuncio.getPhotos().size() > 0) {
			current_foto.setText("1/" + anuncio.getPhotos().size());
			Adapter_Foto.noPhoto = false;
		} else {
			current_foto.setText("");
			Adapter_Foto.photos.add("back_image_detalhes");
			Adapter_Foto.noPhoto = true;
		}
		adapter.notifyDataSetChanged();
		galeria.setSelection(0);
		loadPhotos();

		// top details ad
		((TextView) findViewById(R.id.classified_ad_top_detalhes))
				.setText(anuncio.getTemplateLine1());
		((TextView) findViewById(R.id.classified_ad_top_localizacao))
				.setText(anuncio.getTemplateLine2());

		((TextView) findViewById(R.id.classified_ad_preco)).setText(anuncio
				.getDisplayPrice());
		((TextView) findViewById(R.id.classified_ad_preco))
				.setTypeface(Homepage.face_bold);

		// details ad
		addElementResult();

		// expand
		bt_expand.setVisibility(View.VISIBLE);
		// Restores the toggle before the new description is checked, since the previous ad may
		// have hidden it.
		findViewById(R.id.classified_ad_recepiente_desc).setClickable(true);
		bt_expand.setImageResource(R.drawable.arrow_down);
		descricao_colapsed.setVisibility(View.VISIBLE);
		descricao_expanded.setVisibility(View.VISIBLE);

		// description
		descricao_expanded.setText(anuncio.getDescription());
		descricao_colapsed.setText(anuncio.getDescription());

		// Switching ads inside the screen does not change window focus, so the collapse check from
		// onWindowFocusChanged is repeated here.
		descricao_expanded.invalidate();
		if (descricao_colapsed.getLineCount() <= 2) {
			bt_expand.setVisibility(View.GONE);
			findViewById(R.id.classified_ad_recepiente_desc).setClickable(false);
		}
		descricao_colapsed.setVisibility(View.VISIBLE);
		descricao_expanded.setVisibility(View.GONE);

		// localizacao
		JSONArray jArray = anuncio.getAdRegions();
		loc_anuncio = "";
		if (jArray != null) {
			if (jArray.length() > 0) {
				for (int i = jArray.length(); i > 0; i--) {
					try {
						loc_anuncio += jArray.getJSONObject(i - 1).getString(
								"Name");
						loc_anuncio += (i > 1 ? ", " : "");
					} catch (Exception e) {
					}
				}
				try {
					top_location = jArray.getJSONObject(0).getString("Name");
				} catch (Exception e) {
				}
			}
		}
		((TextView) findViewById(R.id.classified_ad_localizacao)).setText(loc_anuncio);
		
		((TextView) findViewById(R.id.classified_ad_actualizacao))
				.setText(getString(R.string.last_update)
						+ ": " + anuncio.getModificationDateTime());

		// contactos anunciante
		if (anuncio.getOwner().getShowContactInfo().contains("true"))
			findViewById(R.id.classified_ad_layout_contactos_anunciante_all)
					.setVisibility(View.VISIBLE);
		else
			findViewById(R.id.classified_ad_layout_contactos_anunciante_all)
					.setVisibility(View.GONE);

		String[] all_types = getResources().getStringArray(
				R.array.tipo_anuncio_array);
		String professional = all_types[1];
		if (!anuncio.getOwner().getIsProfessional())
			professional = all_types[0];
		String tipoAnunciante = "(" + professional + ")";
		((TextView) findViewById(R.id.classified_ad_type_anunciante))
				.setText(tipoAnunciante);

		if (anuncio.getOwner().getShowContactInfo().contains("true"))
			((TextView) findViewById(R.id.classified_ad_nome_anunciante))
					.setText(anuncio.getOwner().getAdvName());

		if (anuncio.getOwner().getPhone().length() > 1
				|| anuncio.getOwner().getFax().length() > 1
				|| anuncio.getOwner().getMobile().length() > 1) {

			findViewById(R.id.classified_ad_layout_contactos_anunciante)
					.setVisibility(View.VISIBLE);

			// tlm
			if (anuncio.getOwner().getMobile().length() > 1) {
				TextView tlmText = (TextView) findViewById(R.id.classified_ad_desc_tlm);
				tlmText.setText(anuncio.getOwner().getMobile());
				findViewById(R.id.classified_ad_layout_anunciante_telem)
						.setVisibility(View.VISIBLE);
			} else
				findViewById(R.id.classified_ad_layout_anunciante_telem)
						.setVisibility(View.GONE);

			// fax
			if (anuncio.getOwner().getFax().length() > 1) {
				TextView faxText = (TextView) findViewById(R.id.classified_ad_desc_fax);
				faxText.setText(anuncio.getOwner().getFax());
				findViewById(R.id.classified_ad_layout_anunciante_fax)
						.setVisibility(View.VISIBLE);
			} else
				findViewById(R.id.classified_ad_layout_anunciante_fax)
						.setVisibility(View.GONE);

			// telef
			if (anuncio.getOwner().getPhone().length() > 1) {
				TextView telfText = (TextView) findViewById(R.id.classified_ad_desc_telf);
				telfText.setText(anuncio.getOwner().getPhone());
				findViewById(R.id.classified_ad_layout_anunciante_telef)
						.setVisibility(View.VISIBLE);
			} else
				findViewById(R.id.classified_ad_layout_anunciante_telef)
						.setVisibility(View.GONE);

			if (anuncio.getOwner().getPhone().length() > 1
					&& (anuncio.getOwner().getFax().length() > 1 || anuncio
							.getOwner().getMobile().length() > 1))
				findViewById(R.id.classified_ad_telf_line).setVisibility(
						View.VISIBLE);
			else
				findViewById(R.id.classified_ad_telf_line).setVisibility(
						View.GONE);

			if (anuncio.getOwner().getFax().length() > 1
					&& anuncio.getOwner().getMobile().length() > 1)
				findViewById(R.id.classified_ad_fax_line).setVisibility(
						View.VISIBLE);
			else
				findViewById(R.id.classified_ad_fax_line).setVisibility(
						View.GONE);

		} else
			findViewById(R.id.classified_ad_layout_contactos_anunciante)
					.setVisibility(View.GONE);

		// endereco
		String endereco_owner = "";
		endereco_owner += (anuncio.getOwner().getAddress().length() > 1 ? anuncio
				.getOwner().getAddress() : "");
		endereco_owner += (endereco_owner.length() > 1
				&& anuncio.getOwner().getZipCode().length() > 1 ? "\n" : "");
		endereco_owner += (anuncio.getOwner().getZipCode().length() > 1 ? anuncio
				.getOwner().getZipCode() : "");
		endereco_owner += (endereco_owner.length() > 1
				&& anuncio.getOwner().getCity().length() > 1 ? (anuncio
				.getOwner().getZipCode().length() > 1 ? " " : ", ") : "");
		endereco_owner += (anuncio.getOwner().getCity().length() > 1 ? anuncio
				.getOwner().getCity() : "");

		TextView enderecoText = (TextView) findViewById(R.id.classified_ad_desc_endereco);
		if (endereco_owner.length() > 1) {
			enderecoText.setText(endereco_owner);
			findViewById(R.id.classified_ad_recipiente_anunciante_endereco)
					.setVisibility(View.VISIBLE);
		} else
			findViewById(R.id.classified_ad_recipiente_anunciante_endereco)
					.setVisibility(View.GONE);

		// url
		TextView webText = (TextView) findViewById(R.id.classified_ad_desc_web);
		if (anuncio.getOwner().getUrl().length() > 1) {
			webText.setText(anuncio.getOwner().getUrl());
			findViewById(R.id.classified_ad_recipiente_anunciante_web)
					.setVisibility(View.VISIBLE);
		} else
			findViewById(R.id.classified_ad_recipiente_anunciante_web)
					.setVisibility(View.GONE);

		// update button favoritos
		updateBotaoFavoritos();

		// scroll on top
		((ScrollView) findViewById(R.id.classified_ad_scroll))
				.smoothScrollTo(0, 0);
	}

	/**
	 * Grey button with black text for a non-favourite, coloured button with white text for a
	 * favourite; the same styling is applied by the favourite click handler.
	 */
	private void updateBotaoFavoritos() {
		if (!anuncio.isFavorito()) {
			((Button) findViewById(R.id.classified_ad_bt_favorito))
					.setBackgroundResource(R.drawable.btn_default_small_normal_grey);
			((Button) findViewById(R.id.classified_ad_bt_favorito))
			.setTextColor(Color.BLACK);
		} else {
			((Button) findViewById(R.id.classified_ad_bt_favorito))
					.setBackgroundResource(R.drawable.btn_default_small_normal_bordeaux);
			((Button) findViewById(R.id.classified_ad_bt_favorito))
			.setTextColor(Color.WHITE);
		}
	}

	/**
	 * Dims a button with alpha 125 and disables it at either end: prev at position 0, next at
	 * position total_anuncios - 1; 255 restores full opacity.
	 */
	private void updateButtons() {
		// anterior
		if (position > 0) {
			prev_add.setAlpha(255);
			prev_add.setClickable(true);
			prev_add.setFocusable(true);
			prev_add.setEnabled(true);
		} else {
			prev_add.setAlpha(125);
			prev_add.setClickable(false);
			prev_add.setFocusable(false);
			prev_add.setEnabled(false);
		}

		// seguinte
		if (position < (total_anuncios - 1)) {
			next_add.setAlpha(255);
			next_add.setClickable(true);
			next_add.setFocusable(true);
			next_add.setEnabled(true);
		} else {
			next_add.setAlpha(125);
			next_add.setClickable(false);
			next_add.setFocusable(false);
			next_add.setEnabled(false);
		}
	}

	/**
	 * Gives the task its own copy of the photo list, so clearing the task's list on cancel leaves
	 * the ad's list intact.
	 */
	private void loadPhotos() {
		loadPhotosTask.photos = new ArrayList<Photo>();
		loadPhotosTask.photos.addAll(anuncio.getPhotos());
		loadPhotosTask.img_url = anuncio.getPhotosUrlTemplate();
		loadPhotosTask.execute();
	}

	/**
	 * Decodes the downloaded bytes and re-encodes them as a JPEG at quality 90 into dir under
	 * fileName; the bitmap is recycled afterwards to release its pixel memory.
	 */
	private void saveImage(byte[] imageData, String fileName) {
		int quality = 90;
		File sdImageMainDirectory = new File(dir, fileName);
		Bitmap myImage = BitmapFactory.decodeByteArray(imageData, 0,
				imageData.length);

		try {
			FileOutputStream fileOutputStream = new FileOutputStream(
					sdImageMainDirectory);
			BufferedOutputStream bos = new BufferedOutputStream(
					fileOutputStream, 8190);
			myImage.compress(Bitmap.CompressFormat.JPEG, quality, bos);
			bos.flush();
			bos.close();

		} catch (Exception e) {
		}

		myImage.recycle();
		System.gc();
	}

	/**
	 * Rebuilds the details table from scratch: an original-price row when the ad's currency
	 * differs from Homepage.idCurrency, one row for each property with a non-empty value, and
	 * finally the ad's public key as reference.
	 */
	public void addElementResult() {
		TableLayout table_info = (TableLayout) findViewById(R.id.classified_ad_table_info);
		table_info.removeAllViews();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// add currency
		if (!anuncio.getCurrency().equals(Homepage.idCurrency)) {
			View itemView = inflater
					.inflate(R.layout.row_product_desciption, null);
			TextView t1 = (TextView) itemView
					.findViewById(R.id.product_desc_label);
			t1.setText(getString(R.string.original_price) + ": ");
			TextView t2 = (TextView) itemView
					.findViewById(R.id.product_desc_value);
			t2.setText(anuncio.getOriginalPrice());
			t2.setTypeface(Homepage.face_normal);
			table_info.addView(itemView);
		}

		for (Propriedade propriedade : anuncio.getProperties()) {
			// add propriedades que nao estao vazias
			if (propriedade.getValue() == null)
				continue;
			if (propriedade.getValue().length() <= 0)
				continue;
			View itemView = inflater
					.inflate(R.layout.row_product_desciption, null);
			TextView t1 = (TextView) itemView
					.findViewById(R.id.product_desc_label);
			t1.setText(propriedade.getLabel() + ": ");
			TextView t2 = (TextView) itemView
					.findViewById(R.id.product_desc_value);
			t2.setText(propriedade.getValue());
			table_info.addView(itemView);
		}

		// add ref adclip
		View itemView = inflater.inflate(R.layout.row_product_desciption, null);
		TextView t1 = (TextView) itemView.findViewById(R.id.product_desc_label);
		t1.setText(getString(R.string.ref_adclip) + ": ");
		TextView t2 = (TextView) itemView.findViewById(R.id.product_desc_value);
		t2.setText(anuncio.getAdPubKey());
		table_info.addView(itemView);
	}

	/**
	 * Walks the photo list in order. An index below anuncio.getImgs().size() is published at once
	 * as already held in memory; any other photo is downloaded to dir/<imageId>.jpg unless that
	 * file exists, then published. Each published index fills the matching gallery slot.
	 */
	private class LoadPhotosTask extends AsyncTask<Object, Integer, Object> {

		public ArrayList<Photo> photos;
		public String img_url;
		public Boolean cancel = false;
		/**
		 * Written on the main thread and read by the background loop, hence volatile. After
		 * publishing an in-memory photo, the loop waits until onProgressUpdate clears it or the
		 * task is cancelled, so those updates go one at a time.
		 */
		private volatile Boolean fromCache = false;

		protected Object doInBackground(Object... arg0) {

			// Without a connection nothing is published and the gallery slots stay null.
			if (!Utils.checkConnection(ClassifiedAd.this))
				return null;

			for (int i = 0; i < photos.size(); i++) {

				while (fromCache && !isCancelled()) {
				}

				if (i < anuncio.getImgs().size()) {
					fromCache = true;
					publishProgress(i);
				} else {

					fromCache = false;

					try {

						String pathName = dir + "/"
								+ photos.get(i).getImageId() + ".jpg";

						File dir_img = new File(pathName);

						if (!dir_img.exists()) {

							// The URL template has {Size} and {ImageID} placeholders: a template
							// ".../{Size}/{ImageID}.jpg" with id "abc" becomes ".../m/abc.jpg".
							String str_url = img_url;
							String size = "m";
							str_url = str_url.replace("{Size}", size);
							str_url = str_url.replace("{ImageID}", photos.get(i)
									.getImageId());

							URL url = new URL(str_url);
							URLConnection connection = url.openConnection();
							InputStream is = connection.getInputStream();
							BufferedInputStream bis = new BufferedInputStream(is, 8190);
							// Reads the response one byte at a time into a growable buffer that
							// starts at 50 bytes.
							ByteArrayBuffer baf = new ByteArrayBuffer(50);
							int current = 0;
							while ((current = bis.read()) != -1) {
								baf.append((byte) current);
							}

							byte[] imageData = baf.toByteArray();

							saveImage(
									imageData,
									photos.get(i).getImageId() + ".jpg");
						}

						// Published whether the file was just downloaded or already on disk.
						publishProgress(i);
					} catch (Exception e) {
					}
				}
			}

			return null;
		}

		/**
		 * Runs on the main thread. It fills slot args[0] with that photo's image id, refreshes the
		 * gallery and tells an open ViewPhoto screen to refresh; once cancel is set, it returns
		 * before doing any of this.
		 */
		protected void onProgressUpdate(Integer... args) {
			if (cancel)
				return;
			try {
				Adapter_Foto.photos.set(args[0], photos.get(args[0])
						.getImageId());
				adapter.notifyDataSetChanged();
				fromCache = false;

				if (ViewPhoto.visible)
					ViewPhoto.handler_photos.sendEmptyMessage(0);

			} catch (Exception ex) {
			}
		}

		protected void onPostExecute(Object result) {
		}
	}

	/**
	 * The photo viewer gets the tapped index, title and original price in a bundle under
	 * EXTRA_INTENT; fromFavoritos false marks the call as coming from this screen.
	 */
	private void goPhoto(int position) {
		Intent itemintent = new Intent(getString(R.string.str_package)
				+ ".VIEWPHOTO");
		Bundle b = new Bundle();
		b.putInt("position", position);
		b.putString("title", anuncio.getShortTitle());
		b.putString("price", anuncio.getOriginalPrice());
		b.putBoolean("fromFavoritos", false);
		itemintent.putExtra(Intent.EXTRA_INTENT, b);
		startActivity(itemintent);
	}

	/**
	 * ReplyAd receives the ad through its static field, which must be set before the activity
	 * starts.
	 */
	private void goContactar() {
		ReplyAd.anuncio = anuncio;
		Intent itemintent = new Intent(getString(R.string.str_package)
				+ ".REPLYAD");
		startActivity(itemintent);
	}

	private void goSendByMail(int option) {
		SendByMail.anuncio = anuncio;
		Intent itemintent = new Intent(getString(R.string.str_package)
				+ ".SENDBYMAIL");
		Bundle b = new Bundle();
		b.putInt("option", option);
		b.putInt("from", 0);
		itemintent.putExtra(Intent.EXTRA_INTENT, b);
		startActivity(itemintent);
	}

	/**
	 * Builds the map request from the advertiser's address as "address, zip city"; coordinates are
	 * sent as "0" with is_coordenadas false, so the map works from the text location.
	 */
	private void goLocalizacaoAnunciante() {
		bundleMapa = new Bundle();
		bundleMapa.putString("latitude", "0");
		bundleMapa.putString("longitude", "0");
		String location = anuncio.getOwner().getAddress() 
				+ ", " + anuncio.getOwner().getZipCode() + " " + anuncio.getOwner().getCity();
		bundleMapa.putString("location", location);
		bundleMapa.putString("top_location", "");
		bundleMapa.putBoolean("is_coordenadas", false);
		bundleMapa.putString("title", anuncio.getOwner().getAdvName());
		bundleMapa.putString("subtitle", location);
		openMapView();
	}

	/**
	 * Uses the region string built in onCreate or refreshScreen together with the first region
	 * name.
	 */
	private void goLocalizacaoAnuncio() {
		bundleMapa = new Bundle();
		bundleMapa.putString("latitude", "0");
		bundleMapa.putString("longitude", "0");
		bundleMapa.putString("location", loc_anuncio);
		bundleMapa.putString("top_location", top_location);
		bundleMapa.putBoolean("is_coordenadas", false);
		bundleMapa.putString("title", anuncio.getShortTitle());
		bundleMapa.putString("subtitle", loc_anuncio);
		openMapView();
	}

	/**
	 * The map opens only with a connection; otherwise the shared connection dialog explains the
	 * error.
	 */
	private void openMapView() {
		if (Utils.checkConnection(this)) {
			Intent itemintent = new Intent(getString(R.string.str_package)
					+ ".MAPA");
			itemintent.putExtra(Intent.EXTRA_INTENT, bundleMapa);
			startActivity(itemintent);
		} else {
			connectionDialog.setMessage(getString(R.string.error_connection));
			connectionDialog.show();
		}
	}

	/**
	 * Lets the user choose an abuse reason; each reason button calls reportAd with its label text,
	 * and Cancel just closes the dialog.
	 */
	public class ListReportarDialog extends Dialog {

		Button btAutomatic;
		Button btManual;

		public ListReportarDialog(Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_report_abuse);
			// Width is 80 percent of the display width: a 720-pixel-wide screen gives 576.
			int w = (int) (0.8 * getWindowManager().getDefaultDisplay()
					.getWidth());
			getWindow().setLayout(w, LayoutParams.WRAP_CONTENT);

			findViewById(R.id.dialog_report_abuse_bt_spam)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							reportAd(getString(R.string.spam));
						}
					});

			findViewById(R.id.dialog_report_abuse_bt_duplicated)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							reportAd(getString(R.string.duplicated));
						}
					});

			findViewById(R.id.dialog_report_abuse_bt_miss_categorized)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							reportAd(getString(R.string.miss_categorized));
						}
					});

			findViewById(R.id.dialog_report_abuse_bt_illegal_fraud)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							reportAd(getString(R.string.illegal_fraud));
						}
					});

			findViewById(R.id.dialog_report_abuse_bt_cancel)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismiss();
						}
					});
		}
	}

	/**
	 * The task is executed first, and the cancel listener is attached to its dialog afterwards;
	 * cancelling the dialog cancels the task.
	 */
	private void reportAd(String abuseReason) {
		final ReportAdTask reportAdTask = new ReportAdTask();
		reportAdTask.abuseReason = abuseReason;
		reportAdTask.execute();

		reportAdTask.progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						reportAdTask.cancel(true);
						reportAdTask.progressDialog.dismiss();
					}
				});
	}

	/**
	 * Sends the abuse report off the main thread and shows a progress dialog meanwhile;
	 * onPostExecute picks the message to show from the outcome.
	 */
	private class ReportAdTask extends AsyncTask<Object, Object, Object> {

		private ReportAbuse reportAbuse;
		private ProgressDialog progressDialog = new ProgressDialog(
				ClassifiedAd.this);
		private Boolean noConnection = false;
		private Boolean showAlerta = false;
		private String abuseReason = "";

		@Override
		protected Object doInBackground(Object... params) {

			// reportAbuse.execute runs inside doInBackground, so its work is off the main thread;
			// without a connection only the flag is set.
			if (Utils.checkConnection(ClassifiedAd.this)) {
				reportAbuse = new ReportAbuse(ClassifiedAd.this);
				reportAbuse.setApplicationKey(getString(R.string.ws_applicationKey));
				reportAbuse.setAdPublickey(anuncio.getAdPubKey());
				reportAbuse.setAbuseReason(abuseReason);
				reportAbuse.execute();
			} else
				noConnection = true;

			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
			// Reset before each run so a failure left from an earlier check does not carry over.
			noConnection = false;
		}

		@Override
		protected void onPostExecute(Object result) {
			progressDialog.dismiss();
			if (noConnection) {
				connectionDialog
						.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
			} else if (showAlerta) {
				alertDialog.setMessage(getString(R.string.erro_webservices));
				showAlerta = true;
			} else {
				// On success the reason dialog closes and the confirmation opens. On failure the
				// string resource named "error_code_" plus the returned code is looked up by
				// reflection, so code 5 uses R.string.error_code_5 if it exists; otherwise the
				// generic web-service error stays.
				if (reportAbuse.getSuccess()) {
					listReportarDialog.dismiss();
					dialogReport.show();
				} else {
					String error_msg = getString(R.string.erro_webservices);
					try {
						int id = R.string.class.getField(
								"error_code_" + reportAbuse.getErrorCode())
								.getInt(new Integer(0));
						error_msg = getString(id);
					} catch (Exception e) {
					}

					alertDialog.setMessage(error_msg);
					alertDialog.show();
				}
			}
		}
	}

	// load image
	private Bitmap getImage(String nome) {
		// Resolves a drawable by field name through reflection; an unknown name leaves the result
		// null.
		Bitmap bitmap = null;
		try {

			int id = R.drawable.class.getField(nome).getInt(new Integer(0));
			bitmap = BitmapFactory.decodeResource(getResources(), id);

		} catch (Exception e) {
		}

		return bitmap;
	}

	// facebook
	private void shareFace() {

		// The shared alertDialog gets the Facebook title and icon first, so showError and
		// showSucess later show under that heading.
		alertDialog.setTitle("Facebook");
		alertDialog.setIcon(R.drawable.icon_facebook);

		// A new Facebook object is created for each share attempt.
		facebook = new Facebook(getString(R.string.facebook_key));

		if (Utils.checkConnection(this))
			goFacebook();
		else {
			connectionDialog.setMessage(getString(R.string.face_error_net));
			connectionDialog.show();
		}
	}

	private void goFacebook() {
		// check auth and post dialog
		facebook.authorize(this, PERMISSIONS, new TestLoginListener());
	}

	/**
	 * Called when the login dialog finishes: a valid session records Config.sessaoFace true and
	 * opens the post dialog, and an invalid one records false and shows the error. Cancel and
	 * error callbacks do nothing.
	 */
	public class TestLoginListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			if (testAuthenticatedApi()) {
				Config.sessaoFace = true;
				showDialogPost();
			} else {
				Config.sessaoFace = false;
				showError();
			}
		}

		public void onCancel() {
		}

		public void onFacebookError(FacebookError e) {
		}

		public void onError(DialogError e) {
		}
	}

	public boolean testAuthenticatedApi() {
		return facebook.isSessionValid();
	}

	private void showError() {
		alertDialog.setMessage(getString(R.string.face_error));
		alertDialog.show();
	}

	private void showSucess() {
		alertDialog.setMessage(getString(R.string.face_success));
		alertDialog.show();
	}

	private void showDialogPost() {

		// mount message
		Bundle params = new Bundle();

		String imgUrl = "";
		if (anuncio.getPhotos().size() > 0) {
			imgUrl = anuncio.getPhotosUrlTemplate();
			String size = "m";
			imgUrl = imgUrl.replace("{Size}", size);
			imgUrl = imgUrl.replace("{ImageID}", anuncio.getPhotos().get(0)
					.getImageId());

		} else {
			imgUrl = getString(R.string.default_img);
		}

		if (!imgUrl.startsWith("http://") && !imgUrl.startsWith("https://"))
			imgUrl = "http://" + imgUrl;
		String link = anuncio.getAdUrl();
		String name = anuncio.getShortTitle();
		String description = anuncio.getDescription();
		String caption = getString(R.string.publisher);

		params.putString("picture", imgUrl);
		params.putString("link", link);
		params.putString("name", name);
		params.putString("description", description);
		params.putString("caption", caption);

		// Opens the stream.publish dialog with picture, link, name, description and caption; the
		// listener reports the outcome.
		facebook.dialog(this, "stream.publish", params, new WallPostDialogListener());
	}

	/**
	 * Success is shown only when the completed dialog returns a post_id; completion without it
	 * shows nothing, and errors show the shared error message.
	 */
	public class WallPostDialogListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
			String postId = values.getString("post_id");
			if (postId != null)
				showSucess();
		}

		@Override
		public void onFacebookError(FacebookError e) {
			showError();
		}

		@Override
		public void onError(DialogError e) {
			showError();
		}

		@Override
		public void onCancel() {
		}
	}

	// twitter
	private void shareTwitter() {

		// The shared alertDialog gets the Twitter title and icon first, so the result message
		// shown later in onResume appears under it.
		alertDialog.setTitle("Twitter");
		alertDialog.setIcon(R.drawable.icon_twitter);

		if (Utils.checkConnection(this))
			sartTwitter();
		else {
			connectionDialog.setMessage(getString(R.string.twitter_error_net));
			connectionDialog.show();
		}
	}

	private void sartTwitter() {
		// go twitter
		Intent itemintent = new Intent(getString(R.string.str_package)
				+ ".TWITTER");
		Bundle b = new Bundle();

		// The message is "short title - shortened ad link"; ShortenLink.execute is called here,
		// before the Twitter screen starts.
		ShortenLink shortenLink = new ShortenLink();
		b.putString("message", anuncio.getShortTitle() + " - "
				+ shortenLink.execute(anuncio.getAdUrl()));

		itemintent.putExtra(Intent.EXTRA_INTENT, b);
		startActivity(itemintent);
	}

	@Override
	public void onResume() {

		// update terciary button
		updateBotaoFavoritos();

		// update buttons
		updateButtons();

		// update intent
		Homepage.intent = new Intent(getString(R.string.str_package) + ".CLASSIFIEDAD");

		super.onResume();

		// Reads the result the Twitter screen left behind: 0 and 2 show the error message, 1 shows
		// success, and each resets it to -1 so the message appears once. Other values show
		// nothing.
		switch (Twitter.stateTwitter) {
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

		// reset level menu
		setLevelMenuSelected(A_PESQUISAR);
	}

	@Override
	public void saveFavoritos() {
		// Runs on its own thread and applies deletions first, then additions, then writes the
		// whole favourites list to a file.
		final Thread save = new Thread() {
			@Override
			public void run() {

				// Spins until any other save thread has cleared the flag.
				while (isSavingFavoritos) {
				}

				isSavingFavoritos = true;

				try {

					for (String id : deleteFavoritos) {
						// Favoritos.groups and Favoritos.favoritos are parallel lists:
						// groups.get(i) names the sub-category whose ads are in favoritos.get(i).
						// A group left empty is removed from both so their indexes stay aligned,
						// and break exits only the inner loop over the group's ads.
						for (int j = 0; j < Favoritos.favoritos.size(); j++) {
							for (int k = 0; k < Favoritos.favoritos.get(j)
									.size(); k++)
								if (Favoritos.favoritos.get(j).get(k)
										.getAdPubKey().equals(id)) {

									Favoritos.favoritos.get(j).remove(k);

									if (Favoritos.favoritos.get(j).size() == 0) {
										Favoritos.favoritos.remove(j);
										Favoritos.groups.remove(j);
									} else {
										int count = Favoritos.favoritos.get(j)
												.size();
									}

									break;
								}
						}
						// Also drops the key from Homepage.idsFavoritos so the favourite toggle
						// sees it as not saved.
						int pos = Homepage.idsFavoritos.indexOf(id);
						Homepage.idsFavoritos.remove(pos);
					}
					deleteFavoritos.clear();

					// adicionar novos favoritos
					for (String id : newFavoritos) {
						// Each new key is looked up in the loaded search results; the ad joins the
						// group of its sub-category name, or a new group added at the end of both
						// lists. Two ads of sub-category "Cars" end in the same group.
						for (Anuncio add : SearchResults.anuncios)
							if (add.getAdPubKey().equals(id)) {
								if (Favoritos.groups.contains(add
										.getSubCategoryName())) {
									int pos = Favoritos.groups.indexOf(add
											.getSubCategoryName());
									Favoritos.favoritos.get(pos).add(add);
								} else {
									Favoritos.groups.add(add
											.getSubCategoryName());
									Favoritos.favoritos
											.add(new ArrayList<Anuncio>());
									Favoritos.favoritos
											.get(Favoritos.favoritos.size() - 1)
											.add(add);
								}
								Homepage.idsFavoritos.add(add.getAdPubKey());
								break;
							}
					}
					newFavoritos.clear();

					// save favoritos list to json array
					JSONArray favoritosArray = new JSONArray();
					// Flattens every group into one JSON array of each ad's stored JSON and
					// overwrites favoritos.json in the app's private storage.
					for (int i = 0; i < Favoritos.favoritos.size(); i++) {
						for (int k = 0; k < Favoritos.favoritos.get(i).size(); k++) {
							favoritosArray.put(Favoritos.favoritos.get(i).get(
									k).getjAd());
						}
					}

					FileOutputStream fOut = openFileOutput("favoritos.json",
							Context.MODE_PRIVATE);
					OutputStreamWriter osw = new OutputStreamWriter(fOut);
					osw.write(favoritosArray.toString());
					osw.flush();
					osw.close();

				} catch (Exception e) {
				}

				// Reached even after an exception, since the catch above absorbs it, so waiting
				// save threads can continue.
				isSavingFavoritos = false;
			}
		};

		save.start();
	}

	/**
	 * Keeps the history as three index-aligned lists with the newest first: a key already present
	 * at index 3 is removed there and reinserted at 0, and a new key pushes out the oldest entry
	 * when the list has reached Historico.maxHistorico. Historico.anuncios can be shorter than the
	 * other two, hence the size checks before removing from it.
	 */
	private void addHistorico() {
		// se contem o id
		if (Historico.idsHistorico.contains(anuncio.getAdPubKey())) {
			int index = Historico.idsHistorico.indexOf(anuncio.getAdPubKey());
			if (index < Historico.anuncios.size())
				Historico.anuncios.remove(index);
			Historico.idsHistorico.remove(index);
			Historico.historico.remove(index);
		} else {

			// caso a lista seja maior que 100
			if (Historico.historico.size() >= Historico.maxHistorico) {
				if (Historico.anuncios.size() >= Historico.maxHistorico)
					Historico.anuncios.remove(Historico.anuncios.size() - 1);
				Historico.idsHistorico.remove(Historico.idsHistorico.size() - 1);
				Historico.historico.remove(Historico.historico.size() - 1);
			}
		}
		
		// get date
		calendar = Calendar.getInstance();
		// Each visit is stamped with the current time, formatted by formatter as "yyyy/MM/dd
		// HH:mm:ss".
		date = calendar.getTime(); 
		
		// add to top
		Historico.idsHistorico.add(0, anuncio.getAdPubKey());
		Map<String, String> registo = new HashMap<String, String>();
		registo.put("AdPubKey", anuncio.getAdPubKey());
		registo.put("Data", formatter.format(date));		
		Historico.historico.add(0, (HashMap<String, String>) registo);
		Historico.anuncios.add(0, anuncio);
	}

	/**
	 * Writes only the key and date of each history record to historico.json, in newest-first
	 * order; the ads themselves are not stored.
	 */
	private void saveHistorico() {
		final Thread save = new Thread() {
			@Override
			public void run() {

				JSONArray historicoArray = new JSONArray();
				JSONObject registo = new JSONObject();
				try {

					for (Map<String, String> reg : Historico.historico) {
						registo = new JSONObject();
						registo.put("AdPubKey", reg.get("AdPubKey"));
						registo.put("Data", reg.get("Data"));						
						historicoArray.put(registo);
					}

					FileOutputStream fOut = openFileOutput("historico.json",
							Context.MODE_PRIVATE);
					OutputStreamWriter osw = new OutputStreamWriter(fOut);
					osw.write(historicoArray.toString());
					osw.flush();
					osw.close();

				} catch (Exception e) {
				}
			}
		};

		save.start();

	}

	/**
	 * Spins in the background until the ad after position has been appended by getNextTenAdds,
	 * then shows it: at position 19 with 20 loaded, it waits until the list holds at least 21
	 * entries.
	 */
	private class NextAddsTask extends AsyncTask<Object, Integer, Object> {

		private ProgressDialog progressDialog = new ProgressDialog(
				ClassifiedAd.this);

		protected Object doInBackground(Object... arg0) {
			
			while ((position + 1) >= SearchResults.anuncios.size() && !isCancelled()) {
			}
			return null;
		}

		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
		}

		protected void onPostExecute(Object result) {
			progressDialog.dismiss();
			// Runs on the main thread after the wait, so it can move to the new ad and refresh the
			// buttons.
			goAnuncio(position + 1);
			updateButtons();
		}
	}

	/**
	 * Sends the broadcast that this screen's receiver answers with goBack.
	 */
	public void goSearch() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.wow.AdClip.GOHOMEPAGE");
		sendBroadcast(broadcastIntent);
	}
}
