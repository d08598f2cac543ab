package com.syromex.vinews.Noticias.Highlights;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.syromex.vinews.Anuncios.Configuracoes.Config;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Webservices.ShortenLink;
import com.syromex.vinews.Noticias.MainActivityNoticias;
import com.syromex.vinews.Noticias.Objects.Noticia;
import com.syromex.vinews.R;

/**
 * A share menu for one news item, opened over an Activity. The caller must call setNoticia before
 * any button is pressed, because every share path reads that item. Email and SMS fill a
 * configurable text template and hand it to other apps. Facebook first authorises a session, then
 * opens a wall-post dialog whose result feeds alertDialog. Twitter starts an app-internal activity
 * with a message built from the title and the value ShortenLink.execute returns for the link.
 * alertDialog is shared by Facebook and Twitter, and each sets its own title and icon before use.
 */
public class DialogShare extends Dialog  {
	public AlertDialog alertDialog;
	public AlertDialog connectionDialog;
	private Activity activity;
	private Facebook facebook;
	private Noticia noticia;

	public DialogShare(Activity a) {
		super(a);
		activity = a;
		
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_share);
        
        // The width is 80% of the screen width, the same as the picture options dialog.
        int layout_width = (int)((double)a.getWindowManager().getDefaultDisplay().getWidth() * 0.8);
        getWindow().setLayout(layout_width, LayoutParams.WRAP_CONTENT);
        
     // ADCLIP
        alertDialog = new AlertDialog.Builder(a).create();
        alertDialog.setTitle(R.string.adclip);
        alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        
        // CONNECTION
        connectionDialog = new AlertDialog.Builder(a).create();
		connectionDialog.setTitle(R.string.ooopsss);
		connectionDialog.setMessage(a.getString(R.string.error_connection));
		connectionDialog.setButton(a.getString(R.string.definicoes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					a.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				} catch (Exception ex) {}
			}
		});
		connectionDialog.setButton2(a.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
        
		// Listener Botões
		findViewById(R.id.dialog_share_bt_facebook).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				shareFace();
				dismiss();
			}
		});
		
		findViewById(R.id.dialog_share_bt_twitter).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				shareTwitter();
				dismiss();
			}
		});
		
		findViewById(R.id.dialog_share_bt_email).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				shareEmail();
				dismiss();
			}
		});
		
		findViewById(R.id.dialog_share_bt_sms).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				shareSMS();
				dismiss();
			}
		});
		
		findViewById(R.id.dialog_share_bt_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dismiss();
			}
		});
		
		
	}
	
	//EMAIL
	private void shareEmail(){
		// The template comes from remote config and has three placeholders filled here:
		// {ArticleLink} with the item link, {AppName} with the app name and {Os} with "Android".
		String NSE = MainActivityNoticias.getConfigValue("NSEMAILText");
		NSE = NSE.replace("{ArticleLink}", noticia.getLink());
		NSE = NSE.replace("{AppName}",activity.getString(R.string.app_name)).replace("{Os}", "Android");
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, noticia.getTitle());
		// The body is HTML, so fromHtml turns it into styled text, while the subject is the plain
		// item title.
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(NSE));
		activity.startActivity(Intent.createChooser(emailIntent,  activity.getString(R.string.chooser)));
	}
	
	//SMS
	private void shareSMS(){
		String NSE = MainActivityNoticias.getConfigValue("NSSMSText");
		NSE = NSE.replace("{ArticleLink}", noticia.getLink());
		NSE = NSE.replace("{AppName}",activity.getString(R.string.app_name)).replace("{Os}", "Android");
		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setData(Uri.parse("sms:"));
        // SMS bodies are plain text, so each exact lowercase "<br>" becomes a newline. Other tags
        // and other spellings of br are left as they are.
        NSE = NSE.replace("<br>", "\n");
        smsIntent.putExtra("sms_body", NSE) ; 
        activity.startActivity(smsIntent);
	}
	
	/**
	 * The title and icon are set before the connection check, so a later success or error message
	 * appears under the Facebook branding. A new Facebook object, and so a new session, is created
	 * on every tap.
	 */
	private void shareFace(){
		alertDialog.setTitle("Facebook");
		alertDialog.setIcon(R.drawable.icon_facebook);
		
		facebook = new Facebook(activity.getString(R.string.facebook_key));
		
		if(Utils.checkConnection(activity)){
			goFacebook();
		}else{
			connectionDialog.setMessage(activity.getString(R.string.face_error_net));
			connectionDialog.show();
		}
	}
	
	/**
	 * These permissions are passed to authorize in goFacebook.
	 */
	private static final String[] PERMISSIONS =
		      new String[] {"publish_stream", "read_stream", "offline_access"};
	

    private void goFacebook(){
        facebook.authorize(activity, PERMISSIONS, new TestLoginListener());
    }
    
    /**
     * When login completes, a valid session sets Config.sessaoFace and opens the post dialog, and
     * an invalid one clears it and shows the error. Errors and cancel during login are ignored.
     */
    public class TestLoginListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {
            if(testAuthenticatedApi()){
            	Config.sessaoFace = true;
            	showDialogPost();
            }else{
            	Config.sessaoFace = false;
            	showError();
            }
        }
        public void onFacebookError(FacebookError error) {}
        public void onError(DialogError e) {}
        public void onCancel() {}
    }
    
    private void showError(){
		alertDialog.setMessage(activity.getString(R.string.face_error));
		alertDialog.show();
    }
    
    private void showSucess(){
		alertDialog.setMessage(activity.getString(R.string.face_success));
		alertDialog.show();
    }
    
    /**
     * Builds the wall-post fields from the item: the picture, link, title as name, encoded text as
     * description and the publisher as caption.
     */
    private void showDialogPost(){
    	
    	Bundle params = new Bundle();
    	
    	
    	String picture = "";
    	// An empty content URL falls back to the default image resource.
    	if(noticia.getContent_url().length() > 0){
    		picture = noticia.getContent_url();
        }else{
        	picture = activity.getString(R.string.default_img);
        }
    	
    	if(!picture.startsWith("http://") && !picture.startsWith("https://"))
    	  picture = "http://" + picture;
    	
    	
    	String link = noticia.getLink();
    	String name = noticia.getTitle();
    	String description = noticia.getEncoded();
    	String caption = activity.getString(R.string.publisher);
    
    	
    	
        params = new Bundle();
        params.putString("picture", picture);
        params.putString("link", link);
        params.putString("name", name);
        params.putString("description", description);
        params.putString("caption", caption);
        
        // Opens the stream.publish dialog, and WallPostDialogListener reports its result.
        facebook.dialog(activity, "stream.publish", params, new WallPostDialogListener());
    }
    
    public class WallPostDialogListener implements Facebook.DialogListener {
        /** Called when dialog completes. */
        public void onComplete(Bundle values) {
            // Success is shown only when a post_id comes back. Otherwise nothing is shown, for
            // example when the dialog closes without posting.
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
	 * As with Facebook, the shared alertDialog gets the Twitter title and icon, and without a
	 * connection the connection dialog shows the Twitter-specific message.
	 */
	private void shareTwitter(){
		
		alertDialog.setTitle("Twitter");
		alertDialog.setIcon(R.drawable.icon_twitter);
		
		if(Utils.checkConnection(activity)){
			sartTwitter();
		}else{
			connectionDialog.setMessage(activity.getString(R.string.twitter_error_net));
			connectionDialog.show();
		}
	}
	
	private void sartTwitter(){
		
            // The action is the str_package resource plus ".TWITTER", so the target activity must
            // declare that exact action.
            final Intent itemintent = new Intent(activity.getString(R.string.str_package)+".TWITTER");
            Bundle extras = new Bundle();
            ShortenLink link = new ShortenLink();
            // The message is "<title> - " followed by whatever link.execute returns for the item
            // link.
            extras.putString("message", noticia.getTitle() + " - " + link.execute(noticia.getLink()));
            // The extras go under EXTRA_INTENT, the same bundle key the receiving screens read
            // with getBundleExtra.
            itemintent.putExtra(android.content.Intent.EXTRA_INTENT, extras);
            activity.startActivity(itemintent);
	
	}
	
	
	
	/* Getter & Setter
	 --------------------------------------------------------------*/
	public void setNoticia(Noticia noticia) {
		this.noticia = noticia;
	}
	
}
