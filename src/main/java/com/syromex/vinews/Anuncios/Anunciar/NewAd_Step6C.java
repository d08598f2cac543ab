/*
 * Final screen of the ad-creation flow, which activates the ad identified by the static
 * adPublicKey and then lets the user view, share or restart it. onCreate sends an "Play" status
 * change in the background, shows the step subtitle and wires four buttons. The Details, Facebook
 * and Twitter buttons run GetAdTask, which fetches the ad once, stores it in the static anuncio
 * and then opens the details screen, a Facebook wall-post dialog or the Twitter activity. The New
 * button and the Back key both send a broadcast that this activity's own receiver catches to
 * reopen step 1 and finish. Twitter results come back through Twitter.stateTwitter, which onResume
 * reads.
 */
package com.syromex.vinews.Anuncios.Anunciar;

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
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.syromex.vinews.Anuncios.Configuracoes.Config;
import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Objects.Photo;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Pesquisar.Twitter;
import com.syromex.vinews.Anuncios.Webservices.ChangeAdStatus;
import com.syromex.vinews.Anuncios.Webservices.GetAd;
import com.syromex.vinews.Anuncios.Webservices.ShortenLink;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewAd_Step6C extends MainActivity{

	// Pass this perms.
    private static final String[] PERMISSIONS = new String[] {
            "publish_stream", "read_stream", "offline_access" };
    
    //Properties
    private TextView subtitle;
    /**
     * Static so the previous step can set it; it must hold the key before onCreate runs, since
     * both activateAd and getAd read it there.
     */
    public static String adPublicKey = "";
    /**
     * Base step number; onCreate shows 5 in horizontal mode and 4 when Homepage.isVertical is
     * true.
     */
    private int step = 5;
    /**
     * Replaced by the fetched ad after a successful GetAdTask; the Facebook post and the Twitter
     * message both read their fields from it.
     */
    public static Anuncio anuncio = new Anuncio();
    private GetAd getAd;
    /**
     * Stays true until the first successful fetch, after which GetAdTask skips the web call and
     * reuses the ad already held by getAd.
     */
    private Boolean newAd = true;
    private Facebook facebook;

    // GOTO
    private final int DETAILS = 0;
    /**
     * Route codes stored in GetAdTask.goTo to choose what happens once the ad is loaded.
     */
    private final int FACEBOOK = 1;
    private final int TWITTER = 2;
    
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	        
		setContentView(R.layout.new_ad_step6c);
		
		//Broadcast to next step
        NewAd_Step1.intent = new Intent(super.getString(R.string.str_package)+".NEWADSTEP6C");
        
        //ActivateAds
        activateAd();
        
        //getAd
        this.getAd = new GetAd(this);
        // getAd is built once per activity and reused by every GetAdTask, so its result and error
        // flag persist between taps.
        this.getAd.setApplicationKey(getString(R.string.ws_applicationKey));
        this.getAd.setAdPublickey(adPublicKey);
        
        //Subtitle
		subtitle = (TextView) findViewById(R.id.new_ad_step6c_text_step);
		// Example: with step 5 and a vertical layout the subtitle reads "5 - 1", so step 4.
		this.step = !Homepage.isVertical ? step : step-1;
        String msg = getString(R.string.step)+" "+this.step+" - "+getString(R.string.step6c);
        
        //Set Subtitle
        subtitle.setText(msg);
        
        //Bt. Facebook
		findViewById(R.id.new_ad_step6c_bt_facebook).setOnClickListener(new View.OnClickListener() {	

			public void onClick(View v) {
				//Building the Detalhe Anuncio
	        	getDetalhesAnuncio(FACEBOOK);
			}
			
		});
		
		//Bt. Twitter
		findViewById(R.id.new_ad_step6c_bt_twitter).setOnClickListener(new View.OnClickListener() {	

			public void onClick(View v) {
				//Building the Detalhe Anuncio
	        	getDetalhesAnuncio(TWITTER);
			}
			
		});
		
		//Bt. Details
		findViewById(R.id.new_ad_step6c_bt_details).setOnClickListener(new View.OnClickListener() {	

			public void onClick(View v) {
				//Building the Detalhe Anuncio
	        	getDetalhesAnuncio(DETAILS);
			}
			
		});
		
		//Bt. New
		findViewById(R.id.new_ad_step6c_bt_new).setOnClickListener(new View.OnClickListener() {	

			public void onClick(View v) {
				//Go New Ad
				goNewAd();
			}
			
		});
		
		//BroadcastReceiver to BACK
        IntentFilter intentFilter = new IntentFilter();	
		
	 	// goNewAd sends this same action, so the New button and Back key reach goBack through this
	 	// receiver instead of directly.
	 	intentFilter.addAction("com.wow.AdClip.GOANUNCIAR");
        bReceiver = new BroadcastReceiver() {			
			@Override
			public void onReceive(Context context, Intent intent) {
				goBack();
			}
		};
		
		//Register BroadcastReceiver
	 	registerReceiver(bReceiver, intentFilter);
		
		//Config. no botão do menu, colocar o nivel como seleccionado
		configBotaoLevelMenu();
    }
    
    //Back to Step1
    public boolean onKeyDown(int keyCode, KeyEvent event){		 
       	
        // Only the first back event (repeat count 0) is handled, and it is consumed so the default
        // back handling does not also finish the activity.
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            goNewAd();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
   }
    
 /**
  * Reopens step 1 and closes this screen; the receiver is unregistered here because this is where
  * the broadcast loop ends.
  */
 private void goBack(){
    	
    	//Ini newAd as true
    	NewAd_Step1.newAd = true;
		 
		//Send a intent to Step1
    	Intent itemintent = new Intent(super.getString(R.string.str_package)+".NEWADSTEP1");
		// REORDER_TO_FRONT brings an existing step 1 instance forward rather than stacking a new
		// one.
		itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(itemintent);

		//Unregister Receiver
		try{
			// unregisterReceiver throws IllegalArgumentException if the receiver is no longer
			// registered, which the empty catch absorbs.
			unregisterReceiver(bReceiver);
		}catch (Exception e) {
		}
		
		finish();
	}
    
    private void getDetalhesAnuncio(final int goTo){
    	
    	 //Building the Detalhe Anuncio
    	final GetAdTask getAdTask = new GetAdTask();
    	getAdTask.goTo = goTo;
		// execute runs onPreExecute on the calling UI thread before returning, so the progress
		// dialog already exists and is showing when the cancel listener is attached below.
		getAdTask.execute();
		
    	//OnCancel
    	getAdTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no
				// navigation or sharing follows.
				getAdTask.cancel(true);
				getAdTask.progressDialog.dismiss();
			}
		});
    }

    //Facebook
    private void shareFace(){

		//Set the Dialog
		alertDialog.setTitle("Facebook");
		// The title and icon set here are reused by the later showError and showSucess messages,
		// which only change the text.
		alertDialog.setIcon(R.drawable.icon_facebook);

		//Init Facebook 
	    facebook = new Facebook(getString(R.string.facebook_key));
	    
	    //See if exists connection
	    if(Utils.checkConnection(this))
	    	goFacebook();
	    else{
	    	// No Facebook object is authorized when offline; the user only sees the network
	    	// message.
	    	connectionDialog.setMessage(getString(R.string.face_error_net));
	    	connectionDialog.show();
	    }
	}

    private void goFacebook(){
    
    	//net
	    facebook.authorize(NewAd_Step6C.this, PERMISSIONS, new TestLoginListener());
	}
    
	public class TestLoginListener implements Facebook.DialogListener{

		/**
		 * Marks the shared Config.sessaoFace flag from the session state and posts only when the
		 * session is valid.
		 */
		public void onComplete(Bundle values) {
				
				//Testing the Authenticated API
				if (testAuthenticatedApi()){
					
					//We are connect
					Config.sessaoFace = true;
					
					//Facebook Post
					showDialogPost();
				}
				else{
					
					//Not Connected
				    Config.sessaoFace = false;
					showError();
				}
		}
		/**
		 * Login cancel and errors show no message.
		 */
		public void onCancel() { }
		public void onError(DialogError e) { }
		public void onFacebookError(FacebookError e) { }
	}
	
	private void showError(){
		
		//Show the Error
		alertDialog.setMessage(getString(R.string.face_error));
		alertDialog.show();
	}

	private void showSucess(){
		
		//Show the Sucess
		alertDialog.setMessage(getString(R.string.face_success));
		alertDialog.show();
	}
	
	public class WallPostDialogListener implements Facebook.DialogListener {

		/**
		 * Success is shown only when Facebook returns a post_id; a dialog that completes without
		 * one shows nothing.
		 */
		public void onComplete(Bundle values) {
			final String postId = values.getString("post_id");

		    if (postId != null) {
		    	showSucess();
		    }
		}
		public void onCancel() { }
		public void onError(DialogError e) { 
			showError();
		}
		public void onFacebookError(FacebookError e) { 
			showError();
		}
	}
	
	private void showDialogPost(){
		
		//Parameters to post
		Bundle parameters = new Bundle();
		String imgMedium = "";
		String clickUrl = "";
		String title = "";
		String contentDescription = "";
		String caption = getString(R.string.publisher);
		//Go see if it has photos
		if(anuncio.getPhotos().size() > 0){
			
			// The photo URL comes from a template: "{Size}" becomes "m" and "{ImageID}" the first
			// photo's id, so "{Size}_{ImageID}.jpg" with id 42 gives "m_42.jpg".
			imgMedium = anuncio.getPhotosUrlTemplate().replace("{Size}", "m");
				
            //Select the First Photo
            imgMedium = imgMedium.replace("{ImageID}", anuncio.getPhotos().get(0).getImageId());
		}else{
			imgMedium = getString(R.string.default_img);
		}
			
		if(!imgMedium.startsWith("http://") && !imgMedium.startsWith("https://"))
			imgMedium = "http://"+imgMedium;
		
		
		clickUrl = anuncio.getAdUrl();
		title = anuncio.getShortTitle();
		contentDescription = anuncio.getDescription();
		 			
		//Parameters to Post
		parameters.putString("picture", imgMedium);
		parameters.putString("link", clickUrl);
		parameters.putString("name", title);
		parameters.putString("description", contentDescription);
		parameters.putString("caption", caption);
      
		// Opens the stream.publish feed dialog; its outcome is handled by WallPostDialogListener.
		facebook.dialog(NewAd_Step6C.this, "stream.publish", parameters, new WallPostDialogListener());
	}
	
	public boolean testAuthenticatedApi() {
        // Valid means the authorize call left the Facebook object with a usable session.
        if (facebook.isSessionValid()) {
        	return true;
        } else {
        	return false;
        }
    }
	
	//Twitter
	private void shareTwitter(){

		//Set the Dialog
		alertDialog.setTitle("Twitter");
		alertDialog.setIcon(R.drawable.icon_twitter);

		//See if exists connection
	    if(Utils.checkConnection(this))
	    	sartTwitter();
	    else{
	    	connectionDialog.setMessage(getString(R.string.twitter_error_net));
	    	connectionDialog.show();
	    }
	}
	
	private void sartTwitter(){
    	
		//Send a intent
		Intent itemintent = new Intent(super.getString(R.string.str_package)+".TWITTER");
		Bundle bundle = new Bundle();
		    	
		ShortenLink shortenLink = new ShortenLink();
		// The message is the short title, " - ", then the value ShortenLink.execute returns for
		// the ad URL, passed inside a Bundle under Intent.EXTRA_INTENT.
		bundle.putString("message", anuncio.getShortTitle()+" - "+shortenLink.execute(anuncio.getAdUrl()));
		itemintent.putExtra(Intent.EXTRA_INTENT, bundle);
		startActivity(itemintent);
	}
	
	//onResume
	public void onResume(){
    	// Twitter.stateTwitter carries the result back from the Twitter activity: 0 and 2 show the
    	// error, 1 the success, and each resets it to -1 so the message appears only once; other
    	// values show nothing.
    	super.onResume();
		
		//Twitter Verify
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
		
		setLevelMenuSelected(A_ANUNCIAR);
    }
	
	//ASYNC TASKS
	private class GetAdTask extends AsyncTask<Object, Object, Object>{

		/**
		 * Created with the task so getDetalhesAnuncio can attach a cancel listener right after
		 * execute.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(NewAd_Step6C.this);
		private Boolean noConnection = false;
		private int goTo = DETAILS;

		@Override
		protected Object doInBackground(Object... params) {
			
			//If exists connection
			if(Utils.checkConnection(NewAd_Step6C.this)){
					 
				//GetAd if not exists
				if(newAd)
					getAd.execute();
			
			}else{
				noConnection = true;
			}
			
			return null;
		}

		@Override
		protected void onPreExecute() {
	
			//Progress Dialog
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
			noConnection = false;
		}

		@Override
		protected void onPostExecute(Object result) {
		    
			progressDialog.dismiss();
			
			//Show the Error
			if(noConnection){
				connectionDialog.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
			}else if(getAd.getShowAlerta()){
				alertDialog.setMessage(getString(R.string.erro_webservices));
				alertDialog.show();
			}else{
				//Populate the Object to show the Details of Anuncio
				anuncio = getAd.getAnuncio();
							
				//Ini newAd as false
				newAd = false;
					
				//GO To DETAILS
				if(goTo == DETAILS){
					
					Intent itemintent = new Intent(getString(R.string.str_package)+".MYCLASSIFIEDADDETAILS");
					Bundle bundle = new Bundle();
					// The bundle is wrapped in EXTRA_INTENT, the same way sartTwitter passes its
					// message.
					bundle.putInt("from", 56);
					itemintent.putExtra(Intent.EXTRA_INTENT, bundle);
					startActivity(itemintent);
					
				}else if(goTo == FACEBOOK){//GO FACEBOOK
					shareFace();
				}else if(goTo == TWITTER){//GO TWITTER
					shareTwitter();
				}
			}
		}
	}
	
	/**
	 * Fire-and-forget status change: without a connection nothing is sent, and neither outcome is
	 * reported to the user.
	 */
	private class ChangeAdStatusTask extends AsyncTask<Object, Object, Object>{

		private ChangeAdStatus changeAdStatus;
		/**
		 * Must be assigned before execute, as activateAd does.
		 */
		private JSONObject adPublicKeysOperations;

		@Override
		protected Object doInBackground(Object... params) {
			
			if(Utils.checkConnection(NewAd_Step6C.this)){
			
				//Ws Changes Ad Status				
				changeAdStatus = new ChangeAdStatus();		
			    changeAdStatus.setApplicationKey(getString(R.string.ws_applicationKey));
			    changeAdStatus.setAdPublicKeysOperations(adPublicKeysOperations);
			    changeAdStatus.execute();
			}
			
			return null;
		}

		@Override
		protected void onPreExecute() {	}

		@Override
		protected void onPostExecute(Object result) {
	    }
	}
	
	//Activate current Ad
	private void activateAd(){
		
		// params to Change Status Ad				
		JSONObject adPublicKeysOperations = new JSONObject();
				
		//JSON Objects to Change Status Ad
		try {
				 	
			// Builds {"AdsOperationList":[{"AdPublicKey":key,"Action":"Play"}]} for the single
			// current ad; a JSON exception is ignored and the task still runs.
			JSONArray adsOperationList = new JSONArray();
			JSONObject currentAdStatus = new JSONObject();
							
			currentAdStatus.put("AdPublicKey", adPublicKey);
			currentAdStatus.put("Action", "Play");
					
			adsOperationList.put(currentAdStatus);
			adPublicKeysOperations.put("AdsOperationList", adsOperationList);
		} catch (Exception e) {	}
		
		//Changes Ad Status				
		final ChangeAdStatusTask changeAdStatusTask = new ChangeAdStatusTask();		
	    changeAdStatusTask.adPublicKeysOperations = adPublicKeysOperations;
	    changeAdStatusTask.execute();
	}
	
	//Go New Ad
	public void goNewAd(){
		
		//Ini newAd as true
		NewAd_Step1.newAd = true;
		
		// The receiver registered in onCreate handles this action and performs the actual
		// navigation through goBack.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.wow.AdClip.GOANUNCIAR");
		this.sendBroadcast(broadcastIntent);
	}
}
