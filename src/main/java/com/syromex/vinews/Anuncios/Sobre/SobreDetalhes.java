/*
 * Shows details for one of two parties, the publisher or AdClip, chosen by the from value that
 * Sobre puts in a bundle under EXTRA_INTENT. onCreate reads that value and lets fromPublisher or
 * fromAdClip fill the header, logo, description and three link URLs. It then connects the website,
 * Facebook and Twitter rows to goWeb with those URLs, and the version button to the version
 * screen.
 */
package com.syromex.vinews.Anuncios.Sobre;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

public class SobreDetalhes extends MainActivity {

	/**
	 * Link targets set by fromPublisher or fromAdClip and read by the row listeners when a row is
	 * clicked.
	 */
	private String url_facebook,url_twitter,url;

	/**
	 * Defaults to 0, so a missing intent or bundle shows the publisher.
	 */
	private int from = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sobre_detalhes);

		Intent startingIntent = getIntent();
		if(startingIntent != null){
			Bundle b = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
			if(b != null) {
				from = b.getInt("from");
			}
		}

		// Fills the URL fields before the listeners below are attached; those listeners read the
		// fields at click time.
		switch(from){
		case 0:
			fromPublisher();
			break;
		case 1:
			fromAdClip();
			break;
		}

		LinearLayout bt_web = (LinearLayout) findViewById(R.id.sobre_detalhes_bt_web);
		ImageView iconWeb = (ImageView) bt_web.findViewById(R.id.row_partilhar_icon);
		iconWeb.setImageResource(R.drawable.icone_website);
		TextView tagWeb = (TextView) bt_web.findViewById(R.id.row_partilhar_tag);
		tagWeb.setText(R.string.web_site);
		bt_web.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goWeb(url);
			}
		});

		LinearLayout bt_facebook = (LinearLayout) findViewById(R.id.sobre_detalhes_bt_facebook);
		bt_facebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goWeb(url_facebook);
			}
		});

		LinearLayout bt_twitter = (LinearLayout) findViewById(R.id.sobre_detalhes_bt_twitter);
		ImageView iconTwitter = (ImageView) bt_twitter.findViewById(R.id.row_partilhar_icon);
		iconTwitter.setImageResource(R.drawable.icon_twitter);
		TextView tagTwitter = (TextView) bt_twitter.findViewById(R.id.row_partilhar_tag);
		tagTwitter.setText(R.string.twitter);
		bt_twitter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goWeb(url_twitter);
			}
		});

		Button bt_versao = (Button) findViewById(R.id.sobre_detalhes_bt_versao);
		bt_versao.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goVersao();
			}
		});

		// Sets up the inherited level menu buttons for this screen.
		configBotaoLevelMenu();
	}

	/**
	 * Marks the About entry in the inherited level menu each time this screen resumes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setLevelMenuSelected(A_SOBRE);
	}

	private void fromPublisher(){
		url_facebook = getString(R.string.facebook_publisher);
		url_twitter = getString(R.string.twitter_publisher);
		url = getString(R.string.link_publisher);

		((TextView) findViewById(R.id.sobre_detalhes_tag_partilhar)).setText(R.string.publisher);
		((ImageView) findViewById(R.id.sobre_detalhes_field_logo)).setImageResource(R.drawable.logo_publisher);
		((TextView) findViewById(R.id.sobre_detalhes_field_desc)).setText(R.string.desc_publisher);


		// An empty Facebook or Twitter resource hides that row and its divider line, so the
		// publisher view shows only the links it has.
		if(getString(R.string.facebook_publisher).length() == 0){
			findViewById(R.id.sobre_detalhes_bt_facebook).setVisibility(View.GONE);
			findViewById(R.id.sobre_detalhes_line_facebook).setVisibility(View.GONE);
		}

		if(getString(R.string.twitter_publisher).length() == 0){
			findViewById(R.id.sobre_detalhes_bt_twitter).setVisibility(View.GONE);
			findViewById(R.id.sobre_detalhes_line_twitter).setVisibility(View.GONE);
		}
	}

	private void fromAdClip(){
		url_facebook = getString(R.string.facebook_adclip);
		url_twitter = getString(R.string.twitter_adclip);
		url = getString(R.string.link_adclip);

		((TextView) findViewById(R.id.sobre_detalhes_tag_partilhar)).setText(R.string.adclip);
		((ImageView) findViewById(R.id.sobre_detalhes_field_logo)).setImageResource(R.drawable.logo_adclip);
		((TextView) findViewById(R.id.sobre_detalhes_field_desc)).setText(R.string.desc_adclip);
	}

	private void goWeb(String url){
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://" + url;

		try {  
			Intent intent = new Intent(Intent.ACTION_VIEW);

			intent.setData(Uri.parse(url));

			startActivity(intent);
		}
		catch (Exception ex){ 

			// Any exception while starting the viewer, for example no app able to handle the URI,
			// ends in a toast.
			Toast.makeText(getApplicationContext(), "Problem opening url.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens the version screen with the same package-based action string that Sobre uses.
	 */
	private void goVersao(){
		Intent itemintent = new Intent(getString(R.string.str_package)+".SOBREVERSAO");
		startActivity(itemintent);
	}
}
