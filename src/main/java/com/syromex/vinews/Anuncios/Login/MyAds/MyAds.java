/*
 * Account screen for a logged-in user, with a greeting and buttons for logout, personal details,
 * the user's ads and received or sent contacts. Each data button starts an AsyncTask that shows a
 * cancellable progress dialog, calls web-service wrappers in the background and then, on the UI
 * thread, either shows an error dialog or starts the next screen by intent action. Results are
 * passed to the next screen through static fields of its class, such as ContactsReceived.contacts
 * and MyClassifiedAds.estados, rather than through intent extras. The static counters to_read and
 * to_activate are drawn as badges each time the screen resumes.
 */
package com.syromex.vinews.Anuncios.Login.MyAds;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Login.Login;
import com.syromex.vinews.Anuncios.Objects.Estado;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Webservices.GetContactsReceived;
import com.syromex.vinews.Anuncios.Webservices.GetContactsSent;
import com.syromex.vinews.Anuncios.Webservices.GetMyAds;
import com.syromex.vinews.Anuncios.Webservices.GetMyAdsStatusCount;
import com.syromex.vinews.Anuncios.Webservices.Logout_ws;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.PushNotifications.Webservices.GetNotificationsType;
import com.syromex.vinews.PushNotifications.Webservices.UnregisterForPushNotifications;
import com.syromex.vinews.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class MyAds extends MainActivity {
	
	private LinearLayout layout_num_ads, layout_num_contacts;
	private TextView field_num_ads, field_num_contacts;
	/**
	 * Counters shared across screens and read by onResume. to_read is refreshed from the
	 * received-contacts call, and a value of zero or less hides its badge.
	 */
	public static int to_activate=0, to_read=0;
	/**
	 * The wrappers are held in fields so that onPostExecute, on the UI thread, can read the
	 * results that doInBackground stored on the worker thread.
	 */
	private Logout_ws logout_ws;
	private GetContactsReceived getContactsReceived;
	private GetContactsSent getContactsSent; 
	private GetMyAds getMyAds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.my_ads);
        // Records this screen's action in the static Login.intent. onResume sets it again so it
        // stays current whenever the screen returns to the front.
        Login.intent = new Intent(getString(R.string.str_package) + ".MYADS");     
        logout_ws = new Logout_ws();
        // logout_ws is built once here and is only executed by LogoutTask.
        logout_ws.setApplicationKey(getString(R.string.ws_applicationKey));
     
        TextView title = (TextView)findViewById(R.id.myads_tag);
        title.setText(getString(R.string.hello) + " " + Login.user_name);
        
        layout_num_ads = (LinearLayout)findViewById(R.id.myads_layout_num_ads);
        field_num_ads = (TextView)findViewById(R.id.myads_num_ads);
        
        layout_num_contacts = (LinearLayout)findViewById(R.id.myads_layout_num_contacts_read);
        field_num_contacts = (TextView)findViewById(R.id.myads_num_contacts_read);
        
        findViewById(R.id.myads_bt_logout).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			logout();
    		}
    	});
        
        findViewById(R.id.myads_bt_details).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Intent itemintent = new Intent(getString(R.string.str_package) + ".PERSONALDETAILS");
                startActivity(itemintent);
    		}
    	});
        
        findViewById(R.id.myads_bt_ads).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			getMyAds();
    		}
    	});

        findViewById(R.id.myads_bt_received).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			getContactosRecebidos();
    		}
    	});
        
        findViewById(R.id.myads_bt_sent).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			getContactosEnviados();
    		}
    	});
        

        
        // alertDialog and connectionDialog come from MainActivity. Each task retitles alertDialog
        // before showing it, so this title is only the default.
        alertDialog.setTitle(R.string.my_ads);
        gerePublicidadeBanner();
        configBotaoLevelMenu();
    }
    
    @SuppressWarnings("deprecation")
	@Override
    protected void onResume() {
        super.onResume();
        // Any exception escaping the badge setup closes the screen instead of showing partial
        // counters.
        try {
        	Login.intent = new Intent(getString(R.string.str_package) + ".MYADS");
        	
        	Bitmap bmp;
        	// The inner catch keeps a missing details map or IdGender key from closing the screen,
        	// and the button then keeps its layout icon. An IdGender of "1" picks the male icon
        	// and any other value picks the female one.
        	try {
        		if (PersonalDetails.personal_details.get("IdGender").equals("1"))
        			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_personal_details_male);
        		else 
        			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_personal_details_female);
        		Drawable drawable = new BitmapDrawable(bmp);
        		// setCompoundDrawables draws nothing unless the drawable has bounds, so they are
        		// set to the bitmap's own size.
        		drawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
        		((Button)findViewById(R.id.myads_bt_details)).setCompoundDrawables(null, drawable, null, null);
        	} catch (Exception e) { }

        	// Single digits are padded with spaces so the badge keeps a similar width. For
        	// example, 3 becomes " 3 " and 12 stays "12".
        	if (to_read>0) {
        		String nc;
        		if (to_read>9)
        			nc = String.valueOf(to_read);
        		else
        			nc=" " + to_read + " ";
        		field_num_contacts.setText(nc);
        		layout_num_contacts.setVisibility(View.VISIBLE);
        	} else {
        		layout_num_contacts.setVisibility(View.INVISIBLE);
        	}
        	if (to_activate>0) {
        		String na;
        		if (to_activate>9)
        			na = String.valueOf(to_activate);
        		else
        			na = " " + to_activate + " ";
        		field_num_ads.setText(na);
        		layout_num_ads.setVisibility(View.VISIBLE);
        	} else {
        		layout_num_ads.setVisibility(View.INVISIBLE);
        	}
		} catch (Exception e) {
			finish();
		}
        // Marks the login entry as selected in the inherited level menu each time the screen is
        // shown.
        setLevelMenuSelected(A_LOGIN);
    }    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean all_was_handled = false;
		// Only the first back press (repeat count 0) closes the screen. Auto-repeats from a held
		// key, and all other keys, go to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			goBack();
			all_was_handled = true;
		} else {
			all_was_handled = super.onKeyDown(keyCode, event);
		} 
		return all_was_handled;
	}
    
    private void goBack() {
    	finish();
    }
    
    /**
     * execute() runs onPreExecute on this thread before returning, so the dialog is already
     * showing when the cancel listener is attached. Cancelling interrupts the task and prevents
     * onPostExecute, so no navigation follows.
     */
    private void logout() {
		LogoutTask logoutTask = new LogoutTask();
		logoutTask.execute();
		logoutTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				logoutTask.cancel(true);
				logoutTask.progressDialog.dismiss();
			}
		});
    }
    
    /**
     * Empty override, so the inherited goLogin does nothing on this screen.
     */
    @Override
    public void goLogin() { }

    /**
     * Same pattern as logout(): start the task, then let a dialog cancel stop it before it can
     * navigate.
     */
    private void getMyAds() {
		GetMyAdsTask getMyAdsTask = new GetMyAdsTask();
		getMyAdsTask.execute();
		getMyAdsTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				getMyAdsTask.cancel(true);
				getMyAdsTask.progressDialog.dismiss();
			}
		});
    }
    
    private void getContactosRecebidos() {
		GetContactsReceivedTask getContactsReceivedTask = new GetContactsReceivedTask();
		getContactsReceivedTask.execute();
		getContactsReceivedTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				getContactsReceivedTask.cancel(true);
				getContactsReceivedTask.progressDialog.dismiss();
			}
		});
    }
    
    private void getContactosEnviados() {
		GetContactsSentTask getContactsSentTask = new GetContactsSentTask();
		getContactsSentTask.execute();
		getContactsSentTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				getContactsSentTask.cancel(true);
				getContactsSentTask.progressDialog.dismiss();
			}
		});
    }
    
	/**
	 * Unregisters push notifications and logs out on the server when a connection exists.
	 * onPostExecute always clears the token and returns to login, even when offline.
	 */
	private class LogoutTask extends AsyncTask<Object, Object, Object> {
    	private ProgressDialog progressDialog = new ProgressDialog(MyAds.this);

    	@Override
    	protected Object doInBackground(Object... params) {
    		if (Utils.checkConnection(MyAds.this)) {
				GetNotificationsType getNotificationsType = new GetNotificationsType();
				getNotificationsType.setApplicationKey(getString(R.string.ws_applicationKey));
				getNotificationsType.setLanguage(getString(R.string.ws_language));
				getNotificationsType.execute();
				JSONArray jItems = new JSONArray();

				// The notification types are read straight after execute() returns, so these
				// wrapper calls run synchronously on this worker thread.
				jItems = getNotificationsType.getjItems();
				String typeOfNotification = "";
				for (int i=0;i< jItems.length();i++) {
					try {
						// Builds a comma-separated list of the Ids whose RequiresLogin is true.
						// For example, items (2,true), (5,false), (7,true) give "2,7". Items that
						// cannot be parsed are skipped.
						if (jItems.getJSONObject(i).getBoolean("RequiresLogin"))
							typeOfNotification = typeOfNotification + (typeOfNotification.length()>0?"," + jItems.getJSONObject(i).getString("Id"):jItems.getJSONObject(i).getString("Id"));
					} catch (JSONException e) { }
				}

				UnregisterForPushNotifications unregisterForPushNotifications = new UnregisterForPushNotifications();
				unregisterForPushNotifications.setApplicationKey(getString(R.string.ws_applicationKey));
				unregisterForPushNotifications.setLanguage(getString(R.string.ws_language));
				unregisterForPushNotifications.setUserToken(Homepage.userToken);
				unregisterForPushNotifications.setIdPlataform("1");
				unregisterForPushNotifications.setDeviceToken(Homepage.deviceToken);
				// Only the login-bound notification types collected above are unregistered for
				// this device.
				unregisterForPushNotifications.setTypeOfNotification(typeOfNotification);
				unregisterForPushNotifications.setUserRegistrationId(Homepage.registrationId);
				unregisterForPushNotifications.execute();
    			logout_ws.execute();
    		}
    		return null;
    	}

    	@Override
    	protected void onPreExecute() {
    		progressDialog.setMessage(getString(R.string.loading_wait));
    		progressDialog.show();
    		progressDialog.setCancelable(true);
    	}
    
    	@Override
    	protected void onPostExecute(Object result) {
    		progressDialog.dismiss();
    		// The token is cleared whether or not the server calls ran or succeeded.
    		Homepage.userToken = "";
			Intent itemintent = new Intent(getString(R.string.str_package) + ".LOGIN");
			startActivity(itemintent);
			finish();
    	}
    }
	
    /**
     * Loads the contacts received for the user and opens the received-contacts screen, passing the
     * list through ContactsReceived.contacts.
     */
    private class GetContactsReceivedTask extends AsyncTask<Object, Object, Object> {
    	private ProgressDialog progressDialog = new ProgressDialog(MyAds.this);
    	private Boolean noConnection = false, showAlerta = false;

    	@Override
    	protected Object doInBackground(Object... params) {
    		if (Utils.checkConnection(MyAds.this)) {
    			getContactsReceived = new GetContactsReceived(MyAds.this);
    			getContactsReceived.setApplicationKey(getString(R.string.ws_applicationKey));
    			getContactsReceived.setUserToken(Homepage.userToken);
    			getContactsReceived.setAdPublicKey("");
    			getContactsReceived.execute();
    			showAlerta = getContactsReceived.getShowAlerta();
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
    		// Resets the flag on each run before the background work starts.
    		noConnection = false;
    	}
    
    	@Override
    	protected void onPostExecute(Object result) {
    		progressDialog.dismiss();
    		// The checks run in order: no connection, then the wrapper's alert flag, then the
    		// call's own success flag.
    		if (noConnection) {
        		connectionDialog.setMessage(getString(R.string.error_connection));
        		connectionDialog.show();
        	} else if (showAlerta) {
        		alertDialog.setTitle(R.string.contacts_received);
        		alertDialog.setMessage(getString(R.string.erro_webservices));
        		alertDialog.show();
    		} else {
    			if (getContactsReceived.getSuccess()) {
    				// The empty list is replaced at once by the next line, so the screen sees
    				// exactly what getContacts returns.
    				ContactsReceived.contacts = new ArrayList<>();
    				ContactsReceived.contacts = getContactsReceived.getContacts();
    				// Refreshes the shared unread counter that this screen's badge shows on
    				// resume.
    				to_read = getContactsReceived.getToRead();
    				Intent itemintent = new Intent(getString(R.string.str_package) + ".CONTACTSRECEIVED");
    				Bundle b = new Bundle();
    				b.putInt("goto", 67);
    				itemintent.putExtra(Intent.EXTRA_INTENT, b);
    				startActivity(itemintent);
    			} else {
    				String error_msg = getString(R.string.erro_webservices);
					try { 
	    				// Looks up a string resource by name from the error code, so code 12 reads
	    				// R.string.error_code_12. The field is static, so the getInt argument is
	    				// ignored. If no such field exists, the exception is swallowed and the
	    				// generic message stays.
	    				int id = R.string.class.getField("error_code_"+getContactsReceived.getErrorCode()).getInt(new Integer(0));
	    				error_msg = getString(id);
	    			} catch (Exception k) { }
					alertDialog.setTitle(R.string.contacts_received);
					alertDialog.setMessage(error_msg);
					alertDialog.show();
    			}
			}
    	}
    }

    /**
     * Mirrors GetContactsReceivedTask with the sent-contacts wrapper. It does not touch to_read
     * and starts CONTACTSSENT without extras.
     */
    private class GetContactsSentTask extends AsyncTask<Object, Object, Object> {
    	private ProgressDialog progressDialog = new ProgressDialog(MyAds.this);
    	private Boolean noConnection = false, showAlerta = false;

    	@Override
    	protected Object doInBackground(Object... params) {
    		if (Utils.checkConnection(MyAds.this)) {
    			getContactsSent = new GetContactsSent(MyAds.this);
    			getContactsSent.setApplicationKey(getString(R.string.ws_applicationKey));
    			getContactsSent.setAdPublicKey("");
    			getContactsSent.execute();
    			showAlerta = getContactsSent.getShowAlerta();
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
        	} else if (showAlerta) {
        		alertDialog.setTitle(R.string.contacts_sent);
        		alertDialog.setMessage(getString(R.string.erro_webservices));
        		alertDialog.show();
    		} else {
    			if (getContactsSent.getSuccess()) {
    				ContactsSent.contacts = new ArrayList<>();
    				ContactsSent.contacts = getContactsSent.getContacts();
    				Intent itemintent = new Intent(getString(R.string.str_package) + ".CONTACTSSENT");
    				startActivity(itemintent);
    			} else {
    				String error_msg = getString(R.string.erro_webservices);
					try { 
	    				int id = R.string.class.getField("error_code_"+getContactsSent.getErrorCode()).getInt(new Integer(0));
	    				error_msg = getString(id);
	    			} catch (Exception k) { }
					alertDialog.setTitle(R.string.contacts_sent);
					alertDialog.setMessage(error_msg);
					alertDialog.show();
    			}
			}
    	}
    }
    
    /**
     * Fills MyClassifiedAds with one Estado per ad status and the first page of ads for the first
     * status that has any, then opens the ads screen.
     */
    private class GetMyAdsTask extends AsyncTask<Object, Object, Object> {
    	private ProgressDialog progressDialog = new ProgressDialog(MyAds.this);
    	/**
    	 * success starts true so that the no-connection path, which sets neither success nor
    	 * errorCode, never reaches the error-code branch.
    	 */
    	private Boolean noConnection = false, showAlerta = false, success = true;
    	private int errorCode=0;
    	private ArrayList<HashMap<String, String>> statuses;

    	@Override
    	protected Object doInBackground(Object... params) {
    		if (Utils.checkConnection(MyAds.this)) {
    			getMyAds = new GetMyAds(MyAds.this);
    			getMyAds.setApplicationKey(getString(R.string.ws_applicationKey));
    			getMyAds.setUserToken(Homepage.userToken);
    			getMyAds.setCategoryList("");
    			getMyAds.setIdOrderBy("");
    			getMyAds.setPage("1");
    			// Requests page 1 with 10 results. Estado pages advance from there when more are
    			// loaded.
    			getMyAds.setResultsPerPage("10");
    			getMyAds.setCreationDate("");
    			getMyAds.setExpirationDate("");
    			getMyAds.setAdReference("");
    			showAlerta = getMyAds.getShowAlerta();
    			success = getMyAds.getSuccess();
    			errorCode = getMyAds.getErrorCode();
    			
    			GetMyAdsStatusCount getMyAdsStatusCount = new GetMyAdsStatusCount(MyAds.this);
    			getMyAdsStatusCount.setApplicationKey(getString(R.string.ws_applicationKey));
    			getMyAdsStatusCount.execute();
    			// These values replace the ones read from getMyAds above, so only the status-count
    			// call decides whether the task continues.
    			showAlerta = getMyAdsStatusCount.getShowAlerta();
    			success = getMyAdsStatusCount.getSuccess();
    			errorCode = getMyAdsStatusCount.getErrorCode();
        		if (success && !showAlerta) {
        			statuses = getMyAdsStatusCount.getStatuses();
    			} else {
    				// The early return leaves estados empty. onPostExecute then reports the alert
    				// or the error code.
    				return null;
    			}
    			MyClassifiedAds.totalResultsFound = getMyAdsStatusCount.getTotalResultsFound();

    			// One Estado per status; the first status with ads gets its first page loaded
    			String[] all_status = getResources().getStringArray(R.array.status_array);
    			// Ids parallel to the entries of status_array, index by index. That array must not
    			// have more than seven entries, or all_ids[i] goes out of range.
    			String[] all_ids = {"0", "6", "1", "2", "3", "5", "4"};
    			Boolean seleccionado = true;
    			Boolean hasAds = false;
    			for (int i=0;i<all_status.length;i++) {
    				int numResultados = 0;
    				// A status missing from the response counts as 0. A ResultsFound value that is
    				// not numeric also leaves 0.
    				for (HashMap<String, String> status : statuses) {
    					if (status.get("IdStatus").equals(all_ids[i])) {
    						try {
    							numResultados = Integer.valueOf(status.get("ResultsFound"));
    						} catch (Exception e) { }
    						break;
    					}
    				}
    				// Only statuses before the last two add to num_resultados. For example, with 7
    				// statuses, indices 0 to 4 are summed. Indices 5 and 6 get seleccionado false,
    				// and because they come last the flag never returns to true.
    				if (i < all_status.length-2)
    					MyClassifiedAds.num_resultados += numResultados;
    				else
    					seleccionado = false;
    				Estado estado = new Estado(all_status[i], all_ids[i], numResultados, seleccionado);
    				MyClassifiedAds.estados.add(estado);
    				// Details are fetched for only the first status with results. Every other
    				// status gets an empty list, to be loaded later from its page.
    				if (numResultados>0 && !hasAds) {
    					getMyAds.setStatus(estado.getIdStatus());
    					getMyAds.setGetDetails(true);
    					getMyAds.execute();
    					// estados.get(i) is the Estado just added, since onPreExecute cleared the
    					// list and each loop pass adds exactly one entry.
    					MyClassifiedAds.estados.get(i).setAnuncios(getMyAds.getAnuncios());
    					// Moves the page past the one just loaded, so the next request asks for
    					// the following page.
    					MyClassifiedAds.estados.get(i).setPage(MyClassifiedAds.estados.get(i).getPage()+1);
    					hasAds = true;
    				} else {
    					MyClassifiedAds.estados.get(i).setAnuncios(new ArrayList<>());
    				}
    			}
        	} else {
    			noConnection = true;
    		}
    		return null;
    	}

    	@Override
    	protected void onPreExecute() {
    		// Resets the static results on the UI thread before the background work starts, so a
    		// repeated press does not append to the previous run's statuses or total.
    		MyClassifiedAds.estados = new ArrayList<Estado>();
    		MyClassifiedAds.num_resultados = 0;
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
        	} else if (showAlerta) {
        		alertDialog.setTitle(R.string.my_ads);
        		alertDialog.setMessage(getString(R.string.erro_webservices));
        		alertDialog.show();
    		} else {
				// MYCLASSIFIEDADS reads the static estados, num_resultados and totalResultsFound
				// filled in doInBackground.
				if (success) {
					Intent itemintent = new Intent(getString(R.string.str_package) + ".MYCLASSIFIEDADS");
					startActivity(itemintent);
				} else {
					String error_msg = getString(R.string.erro_webservices);
					try { 
	    				// Same resource lookup as the contact tasks, using the error code saved
	    				// from the status-count call.
	    				int id = R.string.class.getField("error_code_"+errorCode).getInt(new Integer(0));
	    				error_msg = getString(id);
	    			} catch (Exception e) { }
					alertDialog.setTitle(R.string.my_ads);
		    		alertDialog.setMessage(error_msg);
		    		alertDialog.show();
				}
    		}
    	}
    	
    }
    
}
