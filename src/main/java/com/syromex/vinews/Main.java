/*
 * Launch activity that resets shared static state, loads the saved configuration, and prepares
 * intents for the main screens. It then starts device registration on a background thread, opens
 * the news screen or the homepage, and finishes itself. Defaults are set before readConfiguracoes
 * so values parsed from config.xml overwrite them. Homepage.name is chosen before the intent that
 * is actually launched is built. registerDevice depends on Homepage.deviceToken, which comes from
 * the config file or from the fallback in readConfiguracoes.
 */
package com.syromex.vinews;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Anunciar.NewAd_Step1;
import com.syromex.vinews.Anuncios.Favoritos.Favoritos;
import com.syromex.vinews.Anuncios.Historico.Historico;
import com.syromex.vinews.Anuncios.Objects.Localizacao;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Noticias.LevelMenu.ExpandableListAdapter_LevelMenu;
import com.syromex.vinews.Noticias.MainActivityNoticias;
import com.syromex.vinews.PushNotifications.C2DMRegistrationReceiver;
import com.syromex.vinews.PushNotifications.Webservices.RegisterDevice;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Main extends Activity {

	public static final String AUTH = "authentication";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Base folder on external storage; Adapter_Foto reads cached photos from its anuncios
		// subfolder.
		MainActivity.path = Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.folder);
		MainActivity.firstSplash = true;
		
		// Placeholders that readConfiguracoes replaces when config.xml parses.
		Homepage.localizacao = new Localizacao("", "", "","");
		Homepage.currency = new HashMap<String, String>();
		Homepage.updateFavoritos = false;
		Homepage.ambiente = getString(R.string.ambiente_production);
		Homepage.last_appVersion = "1.0";
		
		
		//inicializacoes NOTICIAS
		if(Boolean.parseBoolean(getString(R.string.has_noticias))){
			MainActivity.str_highlights = "";
			MainActivity.str_latest = "";
			MainActivity.str_search = "";
			MainActivity.str_favorites = "";
			MainActivity.bmp_highlights = null;
			MainActivity.bmp_latest = null;
			MainActivity.bmp_favorites = null;
			MainActivity.bmp_search = null;
			MainActivityNoticias.newsVersion = "-1";
			MainActivityNoticias.configVersion = "-1";
			MainActivityNoticias.lastUpdate = "";
			MainActivityNoticias.all_sections_ready = false;
			MainActivityNoticias.configs = new HashMap<String, String>();
			ExpandableListAdapter_LevelMenu.selectedChildPos = 0;
			ExpandableListAdapter_LevelMenu.selectedGroupPos = 0;
		}
		//fim de inicializacoes NOTICIAS
		
		readConfiguracoes();

		setContentView(R.layout.splash);
		
		if(Boolean.parseBoolean(getString(R.string.has_noticias))){
			TextView splash_powered = (TextView)findViewById(R.id.splash_powered);
			splash_powered.setText(getString(R.string.news_powered));
		}
		else{		
			TextView splash_powered = (TextView)findViewById(R.id.splash_powered);
			splash_powered.setText(getString(R.string.powered_by) + " " + getString(R.string.adclip) + " - " + getString(R.string.anuncios_cla));
		}
		// New intent package
		Homepage.intent = new Intent(getString(R.string.str_package) + Homepage.name);
		NewAd_Step1.intent = new Intent(getString(R.string.str_package) + ".NEWADSTEP1");
		Favoritos.intent = new Intent(getString(R.string.str_package) + ".FAVORITOS");
		Historico.intent = new Intent(getString(R.string.str_package) + ".HISTORICO");

		// Picks which homepage action every later homepage intent uses.
		if (Boolean.parseBoolean(getString(R.string.show_aggregators))) {
			Homepage.name = ".HOMEPAGE";
		} else {
			Homepage.name = ".HOMEPAGEVERTICAL";
		}
		
		// Rebuilt here so it uses the name just chosen.
		Homepage.intent = new Intent(getString(R.string.str_package) + Homepage.name);

		Intent intent = null;
		//NOTICIAS
		if(Boolean.parseBoolean(getString(R.string.has_noticias))){
			// Default menu; a bundle under EXTRA_INTENT on the starting intent overrides it, and
			// getInt returns 0 if that bundle lacks idMenu.
			int idMenu = MainActivity.N_DESTAQUES;
			
			Intent startingIntent = getIntent();
        	if(startingIntent != null) {
        		Bundle b = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
        		if(b!=null) idMenu = b.getInt("idMenu");
        	} 
        	
			intent = new Intent(getString(R.string.str_package) + ".MAINNOTICIAS");
			
			Bundle packageBundle = new Bundle(); 
			packageBundle.putBoolean("init", true);
			packageBundle.putInt("idMenu", idMenu);
			// The news screen gets its options in a bundle under the same EXTRA_INTENT key this
			// activity reads them from.
			intent.putExtra(Intent.EXTRA_INTENT, packageBundle);
		}
		else{
			intent = new Intent(getString(R.string.str_package) + Homepage.name);
		}
		
		// REGISTER DEVICE & C2DM
		registerDevice();

		
		startActivity(intent);
		// Finishing removes the splash from the back stack.
		finish();
	}

	// -------------------- CONFIG ---------------------//
	public void readConfiguracoes() {
		try {

			// Reads the app-private file; if it is missing, openFileInput throws and the catch
			// applies the defaults.
			FileInputStream orifile = openFileInput("config.xml");
			InputStreamReader in = new InputStreamReader(orifile, "UTF-8");

			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			ConfiguracoesHandler configuracoesHandler = new ConfiguracoesHandler();
			xr.setContentHandler(configuracoesHandler);
			InputSource is = new InputSource(in);
			is.setEncoding("UTF-8");
			xr.parse(is);

		} catch (Exception e) {
			// Fallback values from string resources; a parse error partway also lands here,
			// leaving fields such as ambiente or updateFavoritos as the handler already set them.
			Homepage.localizacao = new Localizacao(getString(R.string.default_id_loc),
					getString(R.string.default_nome_loc), getString(R.string.default_filhos_loc), getString(R.string.default_id_loc));
			Homepage.localizacao.setIdPais(getString(R.string.default_id_father_loc));
			
			Homepage.currency = new HashMap<String, String>();
			Homepage.currency.put("IdCurrency", getString(R.string.default_id_moeda));
			Homepage.currency.put("Symbol", getString(R.string.default_symbol_moeda));
			Homepage.currency.put("Name", getString(R.string.default_moeda));
			Homepage.deviceToken = "";
			Homepage.registrationId = "";
			Favoritos.lastUpdate = "0";
		}
		// When environment choice is hidden, production is forced whatever the file said.
		if ((!Boolean.parseBoolean(getString(R.string.show_ambientes)))){
			Homepage.ambiente = getString(R.string.ambiente_production);
		}
	}

	// ----------------- C2DM Registration ---------------
	private void registerDevice() {
		// Registration runs only when no token is stored; the fallback sets an empty token, so a
		// missing config file always triggers it.
		if (Homepage.deviceToken.length() == 0) {
			
			new Thread() {
			    @Override
			    public void run() {
			    	RegisterDevice registerDevice = new RegisterDevice();
					registerDevice.setApplicationKey(getString(R.string.ws_applicationKey));
					registerDevice.setDeviceId(Settings.Secure.getString(
							getContentResolver(), Settings.Secure.ANDROID_ID));
					// A blocking call; the token is copied only when the call succeeds and the
					// device is allowed.
					registerDevice.execute();

					if (registerDevice.getSuccess()) {
						if (registerDevice.isDeviceAllowed()) {
							C2DMRegistrationReceiver.deviceToken = registerDevice.getDeviceToken();
						}
					}
			        // C2DM registration is requested whether or not the token request succeeded.
			        registerForC2DM();
			    }
			}.start();
			
		}
	}

	// ----------------- C2DM Registration ---------------
	private void registerForC2DM() {
		Intent registrationIntent = new Intent(
				"com.google.android.c2dm.intent.REGISTER");
		// The C2DM protocol uses the PendingIntent to identify the app and the sender extra as the
		// registering account, and the request goes only to the Google services package.
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0,
				new Intent(), 0));
		registrationIntent.putExtra("sender", getString(R.string.c2dm_sender));
		registrationIntent.setPackage("com.google.android.gsf");
		startService(registrationIntent);

	}

}
