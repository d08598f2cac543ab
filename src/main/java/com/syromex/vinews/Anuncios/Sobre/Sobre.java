/*
 * Shows an About screen that switches between two states in one layout: a list of buttons, and a
 * second pane whose WebView displays the terms or privacy text loaded in the background. The
 * buttons open the publisher or AdClip detail screen and the version screen, start an email
 * chooser, run a Facebook login-then-post flow, or start the activity bound to the package string
 * plus .TWITTER with a prepared message. TaskTerms and TaskPolicy get their text through GetTerms
 * and GetPolicy, keep it in static fields and then switch to the second pane. The visibility of
 * the version button records which state is showing, and goBack and onStop read it to return to
 * the list. onResume reports the outcome the Twitter flow left in Twitter.stateTwitter.
 */
package com.syromex.vinews.Anuncios.Sobre;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.syromex.vinews.Anuncios.Configuracoes.Config;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Pesquisar.Twitter;
import com.syromex.vinews.Anuncios.Webservices.GetPolicy;
import com.syromex.vinews.Anuncios.Webservices.GetTerms;
import com.syromex.vinews.Anuncios.Webservices.ShortenLink;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

public class Sobre extends MainActivity {

	/**
	 * Cached terms HTML, shared by every instance of this screen; TaskTerms fetches again only
	 * while it is empty or one character long, because the check is length > 1.
	 */
	public static String terms = "";
	/**
	 * Cached privacy policy HTML, reused by TaskPolicy under the same length > 1 rule as terms.
	 */
	private static String	policy = "";

	private WebView 	webview;

	/**
	 * Created once in onCreate and reused by every TaskTerms and TaskPolicy run; after a load,
	 * their getShowAlerta result decides whether the alert dialog appears instead of the text.
	 */
	private GetTerms	getTerms;
	private GetPolicy	getPolicy;

	//FACEBOOK
	private Facebook 	facebook;
	/**
	 * Permission list passed to Facebook.authorize in goFacebook.
	 */
	private static final String[] PERMISSIONS = new String[] {"publish_stream",  "read_stream", "offline_access",};

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sobre);
		
		TextView field_desc = (TextView) findViewById(R.id.sobre_field_desc);
		// The description joins five string resources with single spaces.
		field_desc.setText(getString(R.string.about_desc1)+" "+getString(R.string.publisher)+" "+getString(R.string.about_desc2)+" "+
				getString(R.string.adclip)+" "+getString(R.string.anuncios_cla));

		getTerms = new GetTerms(this);
		getPolicy = new GetPolicy(this);

		webview = (WebView) findViewById(R.id.sobre_field_terms);

		//PUBLISHER
		LinearLayout bt_publisher = (LinearLayout) findViewById(R.id.sobre_bt_publisher);
		ImageView publisherIcon = (ImageView) bt_publisher.findViewById(R.id.row_partilhar_icon);
		// The publisher, AdClip, terms and privacy rows hide the shared row icon and keep only the
		// text label, while the Twitter and email rows set their own icon.
		publisherIcon.setVisibility(View.GONE);
		TextView publisherTag = (TextView) bt_publisher.findViewById(R.id.row_partilhar_tag);
		publisherTag.setText(getString(R.string.about_tag)+" "+getString(R.string.publisher));
		bt_publisher.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goDetalhes(0);
			}
		});

		//ADCLIP
		LinearLayout bt_adclip = (LinearLayout) findViewById(R.id.sobre_bt_adclip);
		ImageView adclipIcon = (ImageView) bt_adclip.findViewById(R.id.row_partilhar_icon);
		adclipIcon.setVisibility(View.GONE);
		TextView adclipTag = (TextView) bt_adclip.findViewById(R.id.row_partilhar_tag);
		adclipTag.setText(getString(R.string.about_tag)+" "+getString(R.string.adclip));
		bt_adclip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goDetalhes(1);
			}
		});

		//TERMOS
		LinearLayout bt_termos = (LinearLayout) findViewById(R.id.sobre_bt_termos);
		ImageView termosIcon = (ImageView) bt_termos.findViewById(R.id.row_partilhar_icon);
		termosIcon.setVisibility(View.GONE);
		TextView termosTag = (TextView) bt_termos.findViewById(R.id.row_partilhar_tag);
		termosTag.setText(R.string.about_termos);
		bt_termos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goTerms();
			}
		});

		//PRIVACIDADE
		LinearLayout bt_politica = (LinearLayout) findViewById(R.id.sobre_bt_politica);
		ImageView politicaIcon = (ImageView) bt_politica.findViewById(R.id.row_partilhar_icon);
		politicaIcon.setVisibility(View.GONE);
		TextView politicaTag = (TextView) bt_politica.findViewById(R.id.row_partilhar_tag);
		politicaTag.setText(R.string.about_privacidade);
		bt_politica.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goPrivacidade();
			}
		});
		
		//FACEBOOK
		LinearLayout bt_facebook = (LinearLayout) findViewById(R.id.sobre_bt_facebook);
		bt_facebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareFace();
			}
		});
		
		//TWITTER
		LinearLayout bt_twitter = (LinearLayout) findViewById(R.id.sobre_bt_twitter);
		ImageView twitterIcon = (ImageView) bt_twitter.findViewById(R.id.row_partilhar_icon);
		twitterIcon.setImageResource(R.drawable.icon_twitter);
		TextView twitterTag = (TextView) bt_twitter.findViewById(R.id.row_partilhar_tag);
		twitterTag.setText(R.string.twitter);
		bt_twitter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareTwitter();
			}
		});
		
		//EMAIL
		LinearLayout bt_email = (LinearLayout) findViewById(R.id.sobre_bt_email);
		ImageView iconEmail = (ImageView) bt_email.findViewById(R.id.row_partilhar_icon);
		iconEmail.setImageResource(R.drawable.icone_enviar_amigo);
		TextView tagEmail = (TextView) bt_email.findViewById(R.id.row_partilhar_tag);
		tagEmail.setText(R.string.enviar_amigo);
		bt_email.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareEmail();
			}
		});

		//VERSAO
		Button bt_versao = (Button) findViewById(R.id.sobre_bt_versao);
		bt_versao.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goVersao();
			}
		});
		
		// Title of the inherited alertDialog; shareFace and shareTwitter replace it with their own
		// title and icon before they use the dialog.
		alertDialog.setTitle(R.string.about);

		configBotaoLevelMenu();

		// Analytics label for this screen, made by joining three string resources with no
		// separator.
		analytics = getString(R.string.analytics_language)+getString(R.string.analytics_ads)+getString(R.string.analytics_about);
	}

	/**
	 * Handles only the first back event (repeat count 0) through goBack; repeats from a held key
	 * and all other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) { 
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void goBack(){
		// Only showSecondScreen sets the version button to INVISIBLE, so this state means a
		// document is showing; back then returns to the list instead of closing the activity.
		if(findViewById(R.id.sobre_bt_versao).getVisibility()==View.INVISIBLE){
			showFirstScreen();
		} else {
			finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Leaving the activity while a document is showing resets the layout, so the user comes
		// back to the button list.
		if(findViewById(R.id.sobre_bt_versao).getVisibility()==View.INVISIBLE){
			showFirstScreen();
		}
	}

	/**
	 * from is 0 for the publisher and 1 for AdClip; SobreDetalhes reads it from the bundle stored
	 * under EXTRA_INTENT.
	 */
	private void goDetalhes(int from){
		Intent itemintent = new Intent(getString(R.string.str_package)+".SOBREDETALHES");
		Bundle b = new Bundle();
		b.putInt("from", from);
		itemintent.putExtra(Intent.EXTRA_INTENT,b);
		startActivity(itemintent);
	}

	private void goTerms(){
		// Empties the WebView before the new load starts.
		webview.loadData("", "text/html", "utf_8");
		final TaskTerms task_terms=new TaskTerms();
		task_terms.execute();
		// execute() runs onPreExecute on this thread before it returns, so the progress dialog is
		// already shown and cancelable when this listener is attached; cancelling the dialog
		// requests cancellation of the task and closes the dialog.
		task_terms.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				task_terms.cancel(true);
				task_terms.progressDialog.dismiss();
			}
		});
	}

	/**
	 * Same flow as goTerms, but loads the privacy policy through TaskPolicy.
	 */
	private void goPrivacidade(){
		webview.loadData("", "text/html", "utf_8");
		final TaskPolicy task_policy=new TaskPolicy();
		task_policy.execute();
		task_policy.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				task_policy.cancel(true);
				task_policy.progressDialog.dismiss();
			}
		});
	}

	private void goVersao(){
		Intent itemintent = new Intent(getString(R.string.str_package)+".SOBREVERSAO");
		startActivity(itemintent);
	}

	//EMAIL
	private void shareEmail(){
		// The body lists both store links; the Android link is the share_app_android prefix
		// followed directly by the package string.
		String emailBody = getString(R.string.about_email_body) + "\nAndroid: "+getString(R.string.share_app_android)+getString(R.string.str_package)+"\niPhone: "+getString(R.string.share_app_iphone);
		try {
			Intent mail = new Intent(Intent.ACTION_SEND);
			// The type message/rfc822 limits the chooser to apps that handle email messages.
			mail.setType("message/rfc822");
			mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.about_email_subject)+" "+getString(R.string.publisher));
			mail.putExtra(Intent.EXTRA_TEXT, emailBody);
			startActivity(Intent.createChooser(mail, getString(R.string.about_email_chooser)));     
		} catch (Exception ex){
			// Any failure to start the chooser shows a toast instead of ending the activity.
			Toast.makeText(getApplicationContext(), "Problem sending email.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Restores the button list and the About title; the VISIBLE version button is the state that
	 * goBack and onStop read as the first screen.
	 */
	private void showFirstScreen(){
		((TextView) findViewById(R.id.sobre_text_tag)).setText(getString(R.string.about));
		findViewById(R.id.sobre_scroll_inicial).setVisibility(View.VISIBLE);
		findViewById(R.id.sobre_scroll_terms).setVisibility(View.GONE);
		findViewById(R.id.sobre_bt_versao).setVisibility(View.VISIBLE);
		findViewById(R.id.sobre_bt_versao).setClickable(true);
	}

	/**
	 * Hiding the version button with INVISIBLE, not GONE, is the marker that goBack and onStop
	 * check; callers overwrite the header text after this call.
	 */
	private void showSecondScreen(){
		findViewById(R.id.sobre_scroll_inicial).setVisibility(View.GONE);
		findViewById(R.id.sobre_scroll_terms).setVisibility(View.VISIBLE);
		findViewById(R.id.sobre_bt_versao).setVisibility(View.INVISIBLE);
		findViewById(R.id.sobre_bt_versao).setClickable(false);
		((TextView) findViewById(R.id.sobre_text_tag)).setText(getString(R.string.versao));
	}

	/**
	 * Loads the terms: doInBackground takes the cached text or fetches it, and onPostExecute on
	 * the UI thread shows the no-connection dialog, the alert dialog, or the text. An AsyncTask
	 * instance can run only once, so goTerms builds a new one for each click.
	 */
	private class TaskTerms extends AsyncTask<Object,Object,Object>{

		/**
		 * Written by doInBackground, read by onPostExecute, and reset in onPreExecute.
		 */
		private String response = "";
		private ProgressDialog progressDialog=new ProgressDialog(Sobre.this);
		private Boolean noConnection = false;

		protected Object doInBackground(Object... args0) {

			// With no connection nothing is fetched, and noConnection makes onPostExecute show
			// connectionDialog.
			if(Utils.checkConnection(Sobre.this)){
				// A cached value longer than one character is reused without a call to GetTerms.
				if(terms.length() > 1) {
					response = terms;
				} else {
					response = getTerms.execute();
				}
			}else {
				noConnection = true;
			}
			return(null);
		}

		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
			noConnection = false;
			response = "";
		}

		protected void onPostExecute(Object result) {
			progressDialog.dismiss();

			if(noConnection){
				connectionDialog.show();
			} else if(getTerms.getShowAlerta()){
				alertDialog.show();
			} else {
				// Only this branch stores the response in the static cache, so a load with no
				// connection or an alert leaves the cache unchanged.
				terms = response;
				WebView webview = (WebView) findViewById(R.id.sobre_field_terms);
				webview.loadDataWithBaseURL(null, terms, "text/html", "utf_8", null);
				// Colour 0 is fully transparent, so the layout background shows behind the text.
				webview.setBackgroundColor(0);
				showSecondScreen();
				((TextView) findViewById(R.id.sobre_text_tag)).setText(getString(R.string.about_termos));
			}
		}
	}

	/**
	 * Same structure as TaskTerms, but uses GetPolicy and the static policy cache.
	 */
	private class TaskPolicy extends AsyncTask<Object,Object,Object>{

		private String response = "";
		private ProgressDialog progressDialog=new ProgressDialog(Sobre.this);
		private Boolean noConnection = false;
		
		protected Object doInBackground(Object... args0) {

			if(Utils.checkConnection(Sobre.this)){
				if(policy.length() > 1) {
					response = policy;
				} else {
					response = getPolicy.execute();
				}
			}else {
				noConnection = true;
			}
			return(null);
		}

		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
			noConnection = false;
			response = "";
		}

		protected void onPostExecute(Object result) {
			progressDialog.dismiss();

			if(noConnection){
				connectionDialog.show();
			} else if(getPolicy.getShowAlerta()){
				alertDialog.show();
			} else {
				// The policy is cached only on success, as TaskTerms does for terms.
				policy = response; 
				WebView webview = (WebView) findViewById(R.id.sobre_field_terms);
				webview.loadDataWithBaseURL(null, policy, "text/html", "utf_8", null);
				webview.setBackgroundColor(0);
				((ScrollView) findViewById(R.id.sobre_scroll_terms)).scrollTo(0, 0);
				// The scroll pane was reset to the top just before this, so the policy opens at
				// its start.
				showSecondScreen();
				((TextView) findViewById(R.id.sobre_text_tag)).setText(getString(R.string.about_privacidade));
			}
		}
	}

	/**
	 * Empty override of the inherited goAbout, so that call does nothing while this screen is
	 * active.
	 */
	@Override
	public void goAbout() {}

	//FACEBOOK
	private void shareFace(){
		// Sets the Facebook title and icon on the shared alertDialog that showError and showSucess
		// later show, then creates a new Facebook object from the app key on every click.
		alertDialog.setTitle("Facebook");
		alertDialog.setIcon(R.drawable.icon_facebook);
		facebook = new Facebook(getString(R.string.facebook_key));

		// Without a connection the login is skipped and connectionDialog shows the Facebook
		// network message.
		if(Utils.checkConnection(this)){
			goFacebook();
		}else {
			connectionDialog.setMessage(getString(R.string.face_error_net_app));
			connectionDialog.show();
		}
	}

	private void goFacebook(){
		// TestLoginListener continues the flow when the login dialog completes.
		facebook.authorize(this, PERMISSIONS, new TestLoginListener());
	}

	public class TestLoginListener implements Facebook.DialogListener{	

		public void onComplete(Bundle values){
			// A post starts only if the session is valid after login; Config.sessaoFace stores the
			// result in the shared config.
			if(testAuthenticatedApi()){
				Config.sessaoFace = true;
				showDialogPost();
			}else {
				Config.sessaoFace = false;
				showError();
			}
		}

		/**
		 * Login errors and cancellation are ignored, so the user sees no message for them.
		 */
		public void onFacebookError(FacebookError error){}
		public void onError(DialogError e) {}
		public void onCancel() {}
	}

	private void showError(){
		alertDialog.setMessage(getString(R.string.face_error));
		alertDialog.show();
	}
	
	private void showSucess(){
		alertDialog.setMessage(getString(R.string.face_success_app));
		alertDialog.show();
	}
	
	/**
	 * Builds the stream.publish parameters (picture, link, name, description and caption) from
	 * string resources, with the same subject and body as the email.
	 */
	private void showDialogPost(){
		Bundle parameters = new Bundle();
		String urlLogo = getString(R.string.default_img);
		if (!urlLogo.startsWith("http://") && !urlLogo.startsWith("https://")) {
			urlLogo = "http://" + urlLogo;
		}
		
		String link = getString(R.string.share_app_android)+getString(R.string.str_package);
		String nome = getString(R.string.about_email_subject)+" "+getString(R.string.publisher);
		String desc = getString(R.string.about_email_body) + "\nAndroid: "+getString(R.string.share_app_android)+getString(R.string.str_package)+"\niPhone: "+getString(R.string.share_app_iphone);
		String pub = getString(R.string.publisher);
		
		parameters.putString("picture",urlLogo); 
		parameters.putString("link",link); 
		parameters.putString("name",nome);
		parameters.putString("description",desc);
		parameters.putString("caption",pub); 
		facebook.dialog(this, "stream.publish", parameters,
				new WallPostDialogListener());
	}
	
	public class WallPostDialogListener implements Facebook.DialogListener{

		public void onComplete(Bundle values) {
			// Success depends only on a post_id in the result; a completed dialog without one is
			// reported as an error.
			String postId = values.getString("post_id"); 
			if(postId!=null){    
				showSucess();
			}else{
				showError();
			}
		}

		/**
		 * Cancelling the post dialog shows nothing.
		 */
		public void onCancel() {}
		public void onError(DialogError e) {
			showError();
		}
		public void onFacebookError(FacebookError e) {
			showError();
		}
	}
	
	/**
	 * True when the Facebook object holds a valid session after login.
	 */
	public boolean testAuthenticatedApi(){
		return facebook.isSessionValid();
	}
	
	//TWITTER
	private void shareTwitter(){
		// The title and icon set here are used by the result alerts that onResume shows later.
		alertDialog.setTitle("Twitter");
		alertDialog.setIcon(R.drawable.icon_twitter);
		
		if(Utils.checkConnection(this)){
			sartTwitter();
		}else {
			connectionDialog.setMessage(getString(R.string.twitter_error_net_app));
			connectionDialog.show();
		}
	}
	
	private void sartTwitter(){
		ShortenLink shortenLink = new ShortenLink();
		// Both store links go through ShortenLink.execute, and the returned strings are joined as
		// subject, publisher, " Android: " plus the first result, then " iPhone: " plus the
		// second.
		String msg = getString(R.string.about_email_subject)+" "+getString(R.string.publisher)+
				" Android: "+shortenLink.execute(getString(R.string.share_app_android)+
						getString(R.string.str_package))+" iPhone: "+
						shortenLink.execute(getString(R.string.share_app_iphone)); 

		// The message goes into a bundle under EXTRA_INTENT with the key message, for the activity
		// bound to the package string plus .TWITTER.
		Intent itemintent = new Intent(getString(R.string.str_package)+".TWITTER");
		Bundle b = new Bundle();
		b.putString("message", msg);
		itemintent.putExtra(Intent.EXTRA_INTENT,b);
		startActivity(itemintent);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Twitter.stateTwitter is a static outcome code: 0 and 2 show the error alert, 1 shows the
		// success alert, and any other value, including the -1 reset, shows nothing.
		switch(Twitter.stateTwitter){
		
		case 0:
			alertDialog.setMessage(getString(R.string.twitter_error));
			alertDialog.show();
			// Resetting to -1 stops the same alert from appearing again on the next resume.
			Twitter.stateTwitter = -1;
			break;
		case 1:
			alertDialog.setMessage(getString(R.string.twitter_success_app));
			alertDialog.show();
			Twitter.stateTwitter = -1;
			break;
		case 2:
			alertDialog.setMessage(getString(R.string.twitter_error));
			alertDialog.show();
			Twitter.stateTwitter = -1;
			break;
		}
		
		// Marks the About entry in the inherited level menu each time the screen resumes.
		setLevelMenuSelected(A_SOBRE);
	}
}
