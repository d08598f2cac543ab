/*
 * Shows one received contact for one of the user's ads and lets the user page through the shared
 * static list in Adapter_ContactsReceived, with a header row for the ad held in the static
 * anuncio. Paging wraps around at both ends, and when the newly selected contact belongs to a
 * different ad, GetAdTask fetches that ad through GetMyAd and redraws the header. Showing an
 * unread contact marks it read on a background thread. An open contact shows a spinner, and
 * SetContactResultTask posts the chosen result, then writes it back into the shared map. A
 * "com.wow.AdClip.GOMYADS" broadcast, which goLogin sends, makes this screen return to the
 * contacts list.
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
import com.syromex.vinews.Anuncios.Webservices.GetMyAd;
import com.syromex.vinews.Anuncios.Webservices.SetContactRead;
import com.syromex.vinews.Anuncios.Webservices.SetContactReceivedResult;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.lang.reflect.Field;
import java.util.Map;

public class ContactReceivedDetails extends MainActivity {

	/**
	 * Static and shared, so callers set it before starting this screen; onCreate takes its key as
	 * the ad currently in the header, and GetAdTask replaces it.
	 */
	public static Anuncio anuncio = new Anuncio();
	private GetMyAd getMyAd;
	private SetContactRead setContactRead;
	private SetContactReceivedResult setContactReceivedResult;
	private ImageLoader imageLoader;
	/**
	 * Index into Adapter_ContactsReceived.contacts; stays 0 when the starting intent carries no
	 * bundle.
	 */
	private int position = 0;
	private ImageButton bt_prev, bt_next;
	/**
	 * Key of the ad shown in the header; getDetalhesAnuncio compares against it to skip fetching
	 * the same ad again.
	 */
	private String prevAdPublicKey = "";
	/**
	 * All values are strings, and absent data arrives as the literal text "null", which
	 * updateScreen and addElementResult check for.
	 */
	private Map<String, String> contact;
	private Spinner spinner_resultado;
	private TextView contador;
	/**
	 * Stays true only when no bundle is passed; a bundle without the key gives false from
	 * getBoolean.
	 */
	private Boolean rowClickable = true;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_ads_contact_received_details);

		Login.intent = new Intent(getString(R.string.str_package)
				+ ".CONTACTRECEIVEDDETAILS");

		getMyAd = new GetMyAd(this);
		getMyAd.setApplicationKey(getString(R.string.ws_applicationKey));

		setContactRead = new SetContactRead();
		setContactRead.setApplicationKey(getString(R.string.ws_applicationKey));

		setContactReceivedResult = new SetContactReceivedResult();
		setContactReceivedResult
				.setApplicationKey(getString(R.string.ws_applicationKey));

		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			Bundle b = startingIntent
					.getBundleExtra(Intent.EXTRA_INTENT);

			if (b != null) {
				position = b.getInt("position");
				rowClickable = b.getBoolean("rowClickable");
			}
		}

		// Must be read before any fetch so that moving to a contact of the same ad does not reload
		// it.
		prevAdPublicKey = anuncio.getAdPubKey();

		// Throws if the shared list is empty or position is out of range; the caller must pass a
		// valid index.
		contact = Adapter_ContactsReceived.contacts.get(position);

		imageLoader = new ImageLoader(getApplicationContext());

		updateRowAnuncio();

		contador = (TextView) findViewById(R.id.contact_received_details_text_tag);

		bt_prev = (ImageButton) findViewById(R.id.contact_received_details_bt_anterior);
		bt_prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wraps backwards: at position 0 with 5 contacts the new position is 4.
				position = (position > 0) ? position - 1
						: Adapter_ContactsReceived.contacts.size() - 1;
				// The fetch is asynchronous, so updateScreen below redraws the contact at once
				// while the header may show the previous ad until GetAdTask finishes.
				getDetalhesAnuncio(position);
				updateScreen();
			}
		});

		bt_next = (ImageButton) findViewById(R.id.contact_received_details_bt_seguinte);
		bt_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wraps forwards: at position 4 with 5 contacts the new position is 0.
				position = (position < Adapter_ContactsReceived.contacts.size() - 1) ? position + 1
						: 0;
				getDetalhesAnuncio(position);
				updateScreen();
			}
		});

		findViewById(R.id.contact_received_details_bt_close_contact)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Spinner index 0 counts as no choice; otherwise the index is sent as the
						// result code (item 2 gives "2") and the item's text as the new state.
						if (spinner_resultado.getSelectedItemPosition() > 0) {
							closeContact(
									String.valueOf(spinner_resultado
											.getSelectedItemPosition()),
									spinner_resultado.getSelectedItem()
											.toString());
						} else {
							alertDialog
									.setMessage(getString(R.string.no_option_selected));
							alertDialog.show();
						}
					}
				});

		if (rowClickable) {
			LinearLayout layoutAd = (LinearLayout) findViewById(R.id.contact_received_details_row_ad);
			layoutAd.findViewById(R.id.row_ad_layout_corpo).setClickable(true);
			layoutAd.findViewById(R.id.row_ad_layout_corpo).setFocusable(true);
			layoutAd.findViewById(R.id.row_ad_layout_corpo).setEnabled(true);
			layoutAd.findViewById(R.id.row_ad_layout_corpo)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent itemintent = new Intent(
									getString(R.string.str_package)
											+ ".MYCLASSIFIEDADDETAILS");

							Bundle b = new Bundle();
							// The bundle goes under EXTRA_INTENT, the same key onCreate reads its
							// own extras from.
							b.putInt("from", 77);

							itemintent.putExtra(Intent.EXTRA_INTENT, b);
							startActivity(itemintent);
						}
					});
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.wow.AdClip.GOMYADS");
		// Registered here and unregistered only in goBack, so every exit path that should drop it
		// goes through goBack.
		bReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				goBack();
			}
		};
		registerReceiver(bReceiver, intentFilter);

		alertDialog.setTitle(R.string.contacts_received);

		configBotaoLevelMenu();
	}

	/**
	 * Only the first back event is handled; repeats from a held key fall through to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle the back button
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void goBack() {
		// A second goBack, for example a broadcast followed by a back press, would unregister
		// twice; the exception from that is swallowed.
		try {
			unregisterReceiver(bReceiver);
		} catch (Exception e) {
		}
		Intent itemintent = new Intent(getString(R.string.str_package)
				+ ".CONTACTSRECEIVED");
		// Brings the existing contacts list forward instead of stacking a new one, then this
		// screen finishes.
		itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(itemintent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// ImageView.setAlpha(int) takes 0 to 255, so 255 is fully opaque; both buttons are reset
		// to active on every resume.
		bt_prev.setAlpha(255);
		bt_prev.setClickable(true);
		bt_prev.setFocusable(true);
		bt_prev.setEnabled(true);
		bt_next.setAlpha(255);
		bt_next.setClickable(true);
		bt_next.setFocusable(true);
		bt_next.setEnabled(true);

		Login.intent = new Intent(getString(R.string.str_package)
				+ ".CONTACTRECEIVEDDETAILS");

		// Header and contact are redrawn on each resume, which also rebuilds the spinner and
		// resets its selection.
		updateRowAnuncio();

		updateScreen();

		setLevelMenuSelected(A_LOGIN);
	}

	private void updateScreen() {
		// The same map object as the list entry, so writes through either reference change the
		// shared list.
		contact = Adapter_ContactsReceived.contacts.get(position);

		// Marked read at most once per contact; the flag is set locally right away so returning to
		// it does not call the service again.
		if (contact.get("IsRead").equals("false")) {
			setLido();
			Adapter_ContactsReceived.contacts.get(position).put("IsRead", "true");
		}

		TableLayout table_mensagem = (TableLayout) findViewById(R.id.contact_received_details_table_detalhes_mensagem);
		table_mensagem.removeAllViews();

		addElementResult(getString(R.string.request),
				contact.get("NrContact"), table_mensagem);

		// A ClosingState of "null" or empty shows the open label instead.
		String closingState = (!contact.get("ClosingState").equals("null") && contact
				.get("ClosingState").length() != 0) ? contact
				.get("ClosingState") : getString(R.string.open);
		addElementResult(getString(R.string.status), closingState,
				table_mensagem);
		addElementResult(getString(R.string.date),
				new StringBuilder(String.valueOf(contact.get("Date")))
						.append("\n").toString(), table_mensagem);
		addElementResult(getString(R.string.name), contact.get("Name"),
				table_mensagem);
		// Phone row is left out when the value is empty or contains "null"; the email row is
		// always added.
		if (contact.get("Phone").length() > 0
				&& !contact.get("Phone").contains("null"))
			addElementResult(getString(R.string.telefone),
					contact.get("Phone"), table_mensagem);
		addElementResult(getString(R.string.email), contact.get("Email"),
				table_mensagem);
		if (contact.get("Message").length() > 0) {
			findViewById(R.id.contact_received_details_layout_mensagem)
					.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.contact_received_details_field_msg))
					.setText(contact.get("Message"));
		} else
			findViewById(R.id.contact_received_details_layout_mensagem)
					.setVisibility(View.GONE);

		// Counter is one-based: position 2 in a list of 7 shows "3/7".
		contador.setText(new StringBuilder(String.valueOf(position + 1))
				.append("/").append(Adapter_ContactsReceived.contacts.size())
				.toString());

		// IdClosingState "0" means the contact is still open, so the close spinner is shown; any
		// other id hides it.
		if (contact.get("IdClosingState").equals("0")) {
			findViewById(R.id.contact_received_details_layout_combo)
					.setVisibility(View.VISIBLE);

			spinner_resultado = (Spinner) findViewById(R.id.contact_received_details_spinner_result);
			// A new adapter is set each time, so the selection returns to index 0 after every
			// redraw.
			ArrayAdapter<CharSequence> adapter_resultado = ArrayAdapter
					.createFromResource(this, R.array.close_contact_array,
							android.R.layout.simple_spinner_item);
			adapter_resultado
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner_resultado
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int pos, long id) {
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
			spinner_resultado.setAdapter(adapter_resultado);
		} else {
			findViewById(R.id.contact_received_details_layout_combo)
					.setVisibility(View.GONE);
		}
	}

	private void updateRowAnuncio() {
		LinearLayout layoutAd = (LinearLayout) findViewById(R.id.contact_received_details_row_ad);

		((TextView) layoutAd.findViewById(R.id.row_ad_title)).setText(anuncio
				.getTemplateTitle());
		((TextView) layoutAd.findViewById(R.id.row_ad_description))
				.setText(anuncio.getTemplateLine1());
		((TextView) layoutAd.findViewById(R.id.row_ad_category))
				.setText(anuncio.getTemplateLine2());
		((TextView) layoutAd.findViewById(R.id.row_ad_price)).setText(anuncio
				.getDisplayPrice());
		((TextView) layoutAd.findViewById(R.id.row_ad_price))
				.setTypeface(Homepage.face_bold);

		// The arrow is only hidden, never re-shown, which fits because rowClickable is fixed after
		// onCreate.
		if (!rowClickable) {
			layoutAd.findViewById(R.id.row_ad_seta).setVisibility(View.GONE);
		}

		ImageView image = ((ImageView) layoutAd
				.findViewById(R.id.row_ad_image));
		LinearLayout loading = ((LinearLayout) layoutAd
				.findViewById(R.id.row_ad_layout_loading));

		// A null or empty thumbnail id both fall back to the no_foto placeholder with the loading
		// view hidden.
		if (anuncio.getImageThumbId() != null) {
			if (anuncio.getImageThumbId().length() > 0) {
				// Fills the URL template: "{Size}" becomes "s" and "{ImageID}" becomes the
				// thumbnail id.
				String str_url = anuncio.getPhotosUrlTemplate().replace(
						"{Size}", "s");
				str_url = str_url.replace("{ImageID}",
						anuncio.getImageThumbId());
				image.setTag(str_url);
				imageLoader.DisplayImage(str_url, this, image, loading);
			} else {
				image.setImageResource(R.drawable.no_foto);
				loading.setVisibility(View.INVISIBLE);
				image.setVisibility(View.VISIBLE);
			}
		} else {
			image.setImageResource(R.drawable.no_foto);
			loading.setVisibility(View.INVISIBLE);
			image.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Adiciona um row com a informação especificada.
	 * 
	 */
	public void addElementResult(String tag, String desc, TableLayout table_info) {
		// Each call inflates a new label and value row and appends it, so updateScreen clears the
		// table first to avoid duplicates.
		View itemView = null;
		TextView t1, t2;
		// adicionar o elemento à tabela
		itemView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.row_product_desciption, null);

		t1 = (TextView) itemView.findViewById(R.id.product_desc_label);
		t1.setText(new StringBuilder(String.valueOf(tag)).append(": ")
				.toString());
		t2 = (TextView) itemView.findViewById(R.id.product_desc_value);
		// The text "null" is shown as blank; a real null desc would throw here.
		t2.setText((desc.equals("null")) ? "" : desc);

		table_info.addView(itemView);
	}

	private void setLido() {
		// The service call runs off the UI thread with no result check, and the unread counter in
		// MyAds is decreased either way.
		new Thread() {
			public void run() {
				setContactRead.setContactPublicKey(contact
						.get("ContactPublicKey"));
				setContactRead.execute();
				MyAds.to_read--;
			}
		}.start();
	}

	private void getDetalhesAnuncio(int pos) {
		// Nothing is fetched when the target contact belongs to the ad already shown.
		if (!prevAdPublicKey.equals(Adapter_ContactsReceived.contacts.get(pos)
				.get("AdPublicKey"))) {
			getMyAd.setAdPublickey(Adapter_ContactsReceived.contacts.get(pos)
					.get("AdPublicKey"));

			final GetAdTask getAdTask = new GetAdTask();
			getAdTask.execute();
			// AsyncTask.execute runs onPreExecute on the UI thread before returning, so the dialog
			// already exists and is showing here.
			getAdTask.progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the dialog cancels the task; onPostExecute is then not
							// called, so anuncio and the header stay unchanged.
							getAdTask.cancel(true);
							getAdTask.progressDialog.dismiss();
						}
					});
		}
	}

	private void closeContact(String contactResult, String estado) {
		// Result code and state text are stored on the task so onPostExecute can write them into
		// the shared map on success.
		final SetContactResultTask setContactResultTask = new SetContactResultTask();
		setContactResultTask.contactResult = contactResult;
		setContactResultTask.estado = estado;
		setContactResultTask.execute();

		setContactResultTask.progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						setContactResultTask.cancel(true);
						setContactResultTask.progressDialog.dismiss();
					}
				});
	}

	@Override
	public void goLogin() {
		Intent broadcastIntent = new Intent();
		// Received by this screen's own receiver, which calls goBack.
		broadcastIntent.setAction("com.wow.AdClip.GOMYADS");
		sendBroadcast(broadcastIntent);
	}

	private class GetAdTask extends AsyncTask<Object, Object, Object> {

		private ProgressDialog progressDialog = new ProgressDialog(
				ContactReceivedDetails.this);
		/**
		 * Set in the background step and read in onPostExecute to pick the no-connection dialog.
		 */
		private Boolean noConnection = false;

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
			noConnection = false;
		}

		@Override
		protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(ContactReceivedDetails.this)) {
				getMyAd.execute();
			} else {
				noConnection = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			progressDialog.dismiss();

			if (noConnection) {
				connectionDialog
						.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
				return;
			}

			// On a service error the previous ad remains in anuncio and in the header.
			if (getMyAd.getShowAlerta()) {
				alertDialog.setMessage(getString(R.string.erro_webservices));
				alertDialog.show();
				return;
			}

			anuncio = getMyAd.getAnuncio();

			// Updated only after a successful fetch, so a failed one is retried the next time the
			// same ad is reached.
			prevAdPublicKey = anuncio.getAdPubKey();

			updateRowAnuncio();
		}
	}

	private class SetContactResultTask extends AsyncTask<Object, Object, Object> {

		private ProgressDialog progressDialog = new ProgressDialog(
				ContactReceivedDetails.this);
		private Boolean noConnection = false;
		private String contactResult = "";
		private String estado = "";

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
			noConnection = false;
		}

		@Override
		protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(ContactReceivedDetails.this)) {
				// contactResult is the spinner index as a string, never "0" because index 0 is
				// rejected before this task starts.
				setContactReceivedResult.setContactResult(contactResult);
				setContactReceivedResult.setContactPublicKey(contact
						.get("ContactPublicKey"));
				setContactReceivedResult.execute();
			} else {
				noConnection = true;
			}
				
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			progressDialog.dismiss();

			if (noConnection) {
				connectionDialog
						.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
				return;
			}

			if (setContactReceivedResult.getShowAlerta()) {
				alertDialog.setMessage(getString(R.string.erro_webservices));
				alertDialog.show();
				return;
			}

			if (setContactReceivedResult.getSuccess()) {
				// Uses position at completion time, so paging while the request runs would write
				// into a different contact.
				Adapter_ContactsReceived.contacts.get(position).put("ClosingState", estado);
				Adapter_ContactsReceived.contacts.get(position).put("IdClosingState", contactResult);
				findViewById(R.id.contact_received_details_layout_combo).setVisibility(View.GONE);
				// With IdClosingState now non-zero, updateScreen keeps the spinner hidden and
				// shows the new state text.
				updateScreen();
			} else {
				String error_msg = getString(R.string.erro_webservices);
				Field field;
				int id;
				try {
					// Looks up the message by name, e.g. error code 5 gives R.string.error_code_5;
					// getInt reads the static field and ignores its argument.
					field = R.string.class.getField("error_code_"
							+ setContactReceivedResult.getErrorCode());
					id = field.getInt(new Integer(0));
					error_msg = getString(id);
				} catch (Exception e1) {
				}

				alertDialog.setMessage(error_msg);
				alertDialog.show();
			}
		}
	}
}
