/*
 * Posts a status message to Twitter after an OAuth sign-in shown inside an embedded WebView, then
 * finishes with a result. onCreate reads the message, builds a vertical layout with a title bar
 * and calls doOauth, which gets a request token and loads the authorize page. When the WebView
 * reaches the callback URL, handleRedirect trades the verifier for an access token, sets up a
 * twitter4j client and posts the message. Each outcome stores a code in stateTwitter and returns
 * it in the result Intent under "stateTwitter".
 */
package com.syromex.vinews.Anuncios.Pesquisar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syromex.vinews.R;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;

public class Twitter extends Activity {

	private OAuthProvider httpOauthprovider;

	private CommonsHttpOAuthConsumer httpOauthConsumer;

	private twitter4j.Twitter twitter;

	/**
	 * Callback handed to the provider; handleRedirect treats any URL starting with it as the end
	 * of sign-in.
	 */
	private final String CALLBACKURL = "myapp://twitter";
	
	private WebView webview;

	private LinearLayout mContent;
	private TextView mTitle;
	
	/**
	 * Text posted as the status, appended in onCreate from the nested bundle's "message" entry.
	 */
	private String message = "";
	/**
	 * Result code: -1 until set, 0 when the request token fails, 1 after posting, 2 when the
	 * exchange or posting fails; being static it is shared by all instances.
	 */
	public static int stateTwitter = -1;
	static final int MARGIN = 4;
	static final int PADDING = 2;
	static final int FB_BLUE = 0xFF6D84B4;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twitter);
		Intent i = getIntent();
		if(i != null){
			// The message comes from a Bundle stored under EXTRA_INTENT, not from the Intent's
			// plain extras.
			Bundle b = i.getBundleExtra(Intent.EXTRA_INTENT);
			if(b != null){
				this.message += b.getString("message");
			}
		}
		mContent = new LinearLayout(this);
	    mContent.setOrientation(LinearLayout.VERTICAL);
	    // The title is added before doOauth so the WebView is placed below it in mContent.
	    setUpTitle();
		
		doOauth();
		
		// Content takes 97% of the display; a 480 px wide screen gives (int) 465.6 = 465.
		int w = (int)(getWindowManager().getDefaultDisplay().getWidth() * 0.97);
		int h = (int)(getWindowManager().getDefaultDisplay().getHeight() * 0.97);
		addContentView(mContent, new FrameLayout.LayoutParams(w,h));
	}
	
	private void setUpTitle() {
	    Drawable icon = getResources().getDrawable(R.drawable.mini_twitter);
	    mTitle = new TextView(this);
	    mTitle.setText("Twitter");
	    mTitle.setTextColor(Color.WHITE);
	    mTitle.setTypeface(Typeface.DEFAULT_BOLD);
	    mTitle.setBackgroundColor(FB_BLUE);
	    mTitle.setPadding(MARGIN + PADDING, MARGIN, MARGIN, MARGIN);
	    mTitle.setCompoundDrawablePadding(MARGIN + PADDING);
	    mTitle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	    mContent.addView(mTitle);
	}

	private void doOauth(){
		try {
			
			httpOauthConsumer = new CommonsHttpOAuthConsumer(
					getString(R.string.twitter_key),
					getString(R.string.twitter_secret));

			httpOauthprovider = new DefaultOAuthProvider(
					"https://twitter.com/oauth/request_token",
					"https://twitter.com/oauth/access_token",
					"https://twitter.com/oauth/authorize");

			// Contacts the request-token endpoint and returns the authorize URL; any failure here
			// lands in the catch, which finishes with code 0.
			String authUrl = httpOauthprovider.retrieveRequestToken(
					httpOauthConsumer, CALLBACKURL);
			
			webview = new WebView(this);
			webview.setWebViewClient(new WebViewClient(){
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String  url){
					view.loadUrl(url);
	    			handleRedirect(Uri.parse(url));
	    			return true;
				}
				
			});
			mContent.addView(webview);
			webview.loadUrl(authUrl);
		} catch (Exception e) {
			stateTwitter = 0;
			Intent intent=new Intent();
			Bundle b=new Bundle();
			b.putInt("stateTwitter", stateTwitter);
			intent.putExtras(b);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private void handleRedirect(Uri uri) {
		
		if (uri != null && uri.toString().startsWith(CALLBACKURL)) {

			String verifier = uri.getQueryParameter(oauth.signpost.OAuth.OAUTH_VERIFIER);

			try {
				// Relies on the request token held in httpOauthConsumer; afterwards the consumer
				// holds the access token and secret read just below.
				httpOauthprovider.retrieveAccessToken(httpOauthConsumer,verifier);

				AccessToken a = new AccessToken(httpOauthConsumer.getToken(),
						httpOauthConsumer.getTokenSecret());

				twitter = new TwitterFactory().getInstance();

				twitter.setOAuthConsumer(getString(R.string.twitter_key), getString(R.string.twitter_secret));
				twitter.setOAuthAccessToken(a);

				
				twitter.updateStatus(message);
				stateTwitter = 1;
				Intent intent=new Intent();
				Bundle b=new Bundle();
				b.putInt("stateTwitter", stateTwitter);
				intent.putExtras(b);
				setResult(RESULT_OK, intent);
				finish();
				
			} catch (Exception e) {
				// Code 2 covers a failed exchange and a failed updateStatus alike; RESULT_OK is
				// still returned, so callers tell outcomes apart only by stateTwitter.
				stateTwitter = 2;
				Intent intent=new Intent();
				Bundle b=new Bundle();
				b.putInt("stateTwitter", stateTwitter);
				intent.putExtras(b);
				setResult(RESULT_OK, intent);
				finish();
			}

		}
	}
}
