/*
 * Runs the news splash screen: when started with init true, it loads saved favourites and the
 * stored news config, then starts CheckUpdatesTask. That task asks a web service for the config
 * version and, on a new version, downloads config values, translations and images. Meanwhile it
 * refreshes news sections from remote XML feeds into the database, then opens the menu or shows an
 * error dialog. fetchConfigs runs on its own thread while the task thread refreshes the news.
 * Worker threads share the configs map and the volatile counters and flags, which the waiting
 * threads poll in busy loops.
 */
package com.syromex.vinews.Noticias;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Noticias.Favorites.FavoritesNews;
import com.syromex.vinews.Noticias.Highlights.Highlights;
import com.syromex.vinews.Noticias.Objects.ConfigNoticiasHandler;
import com.syromex.vinews.Noticias.Objects.DataBaseHandler;
import com.syromex.vinews.Noticias.Objects.NoticiasHandler;
import com.syromex.vinews.Noticias.Objects.SettingsHandler;
import com.syromex.vinews.Noticias.Objects.VersionHandler;
import com.syromex.vinews.Noticias.Webservices.GetConfigValues;
import com.syromex.vinews.Noticias.Webservices.GetResources;
import com.syromex.vinews.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MainNoticias extends MainActivityNoticias {
	
	/**
	 * Created in onCreate on the main thread, so loadNoticias can post splash text to it from the
	 * background task and updateSplashInfo still runs on the UI thread.
	 */
	private Handler actualizaSplash;
	/**
	 * Set to true by CheckUpdatesTask when the remote version differs from configVersion. It makes
	 * fetchConfigs clear the image folder, use the downloaded keys and start the download threads.
	 * It is reset to false before the empty-config retry.
	 */
	private Boolean new_configVersion = false;
	/**
	 * Polled by doInBackground in a busy loop, so volatile makes the write from the fetchConfigs
	 * thread visible to it.
	 */
	private volatile Boolean configs_ready = false;
	/**
	 * Incremented once per getTranslation or saveImage thread, on success or failure, inside a
	 * lock on this activity. fetchConfigs spins until each counter reaches the number of threads
	 * it started.
	 */
	private volatile int numTextResource_ready = 0;
	private volatile int numImage_ready = 0;
	
	private int idMenu;
	/**
	 * Defaults to true, so a launch without the extra bundle runs the full load and update
	 * sequence.
	 */
	private Boolean init = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.splash);
		
		Intent startingIntent = getIntent();
		if( startingIntent != null )
		{ 
			// Both values come from a Bundle stored under EXTRA_INTENT. Without it, init stays
			// true and idMenu stays 0.
			Bundle b = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
			if( b != null)
			{
				init = b.getBoolean("init");
				idMenu = b.getInt("idMenu");
			}
			
		}
		
		configSplash();
		
			// Shared by later error paths. onPostExecute replaces its OK button so that dismissing
			// an error still opens the menu.
			alertDialog = new AlertDialog.Builder(this).create();
	        alertDialog.setTitle(R.string.adclip);
	        alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {} });
        
        connectionDialog = new AlertDialog.Builder(this).create();
        connectionDialog.setTitle(R.string.ooopsss);
        connectionDialog.setMessage(getString(R.string.error_connection));
        connectionDialog.setButton(getString(R.string.definicoes),
        		new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						 try {
					        	Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
					        	startActivity(intent);
					         } catch (Exception e) {}
					}});
        connectionDialog.setButton2(getString(R.string.cancel),
        		new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) { }});
        
		
        // A message without data shows an empty string. loadNoticias always sends its text under
        // the key "msg".
        actualizaSplash = new Handler() {
    		public void handleMessage(Message msg) 
    		{
  	         	String mensagem = "";
  	         	Bundle b = msg.getData();
  	         	if(b!= null)
  	     			mensagem = b.getString("msg");
  	         	updateSplashInfo(mensagem);
  	        }
  		};
		
		// readConfigNoticias must run before checkUpdates, because the task compares against the
		// configVersion and newsVersion that it sets.
		if(init)
		{
			readFavorites();
			
			readConfigNoticias();
			checkUpdates();
	        
		}
		Highlights.viewMode = 0;
		configBotaoLevelMenu();
	}

	@Override
    protected void animationEnd(RelativeLayout main_layout,	LinearLayout level_menu_layout, int xInic, int xFin) {
		// Moving toward a larger x means the level menu is opening, so it is raised above the
		// splash. Any other direction goes straight to the chosen menu.
		if(xFin>xInic)
        	main_layout.bringChildToFront(level_menu_layout);
	    else goMenu(idMenu);
	}
	
	@Override
    protected void onStop(){
    	super.onStop();  
    	// The splash finishes as soon as it stops being visible, so it does not stay on the back
    	// stack.
    	finish();
    }
	
	private void configSplash(){
		 	analytics = getString(R.string.analytics_language)
					+getString(R.string.analytics_news)+getString(R.string.analytics_splash);
	        ((TextView)findViewById(R.id.splash_powered)).setText(getString(R.string.news_powered));
		    // After the first splash, the downloaded ATNCNImage.png becomes the background when it
		    // exists and is non-empty. An empty file keeps the layout's own background, and a
		    // missing file uses the switch_to_ads drawable.
		    if(!firstSplash){
				String imgPath = getFilesDir()+"/imgs/ATNCNImage.png";
				if(new File(imgPath).exists())
				{
					if(new File(imgPath).length()>0)
					{
						try{
							findViewById(R.id.splash_layout_splash).setBackgroundDrawable(new BitmapDrawable(getResources(),
									BitmapFactory.decodeFile(imgPath)));
						}
						catch(Exception e){}
					}
				}else findViewById(R.id.splash_layout_splash).setBackgroundResource(R.drawable.switch_to_ads);
			}
	}
	
	private void updateSplashInfo(String info)
	{
		((TextView)findViewById(R.id.splash_field_loading)).setText(info);
	}
	
  	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes only the first press of the menu key. Repeats and all other keys get the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
 	
	private void checkUpdates(){
		// The task is started first. The label is then set at once on the UI thread, before any
		// message from the task can arrive.
		new CheckUpdatesTask().execute();
    	updateSplashInfo(getString(R.string.loading_configs));
		
	}
	
	/**
	 * Writes the array as one compact JSON line on its own thread, because fetchConfigs reads the
	 * saved copy back with a single readLine.
	 */
	private void saveConfigValuesNoticias(final JSONArray keysArray){
		new Thread() {
	        public void run() {
	        	try{
	                FileOutputStream fOut = openFileOutput("configsnoticias.json", Context.MODE_PRIVATE);
	                OutputStreamWriter osw = new OutputStreamWriter(fOut); 
	                osw.write(keysArray.toString());
	                osw.flush();
	                osw.close();
	        	}catch(Exception e){}
	        }
	      }.start();	
	
	}
	
	/**
	 * With a new version, the passed array is used and the old images are deleted so that they can
	 * be downloaded again. Otherwise the passed array is replaced by the saved
	 * configsnoticias.json, or by the bundled raw resource when no saved file exists. If that read
	 * fails, the passed array is kept. Each key with a non-empty value goes into configs. With a
	 * new version, ImageUrl entries start a saveImage thread and non-empty TextResource entries
	 * start a getTranslation thread.
	 */
	public void fetchConfigs(JSONArray keysArray){
		if(new_configVersion)
			Utils.deleteDirectory(new File(getFilesDir()+"/imgs"));
		else
		{
			try{
				InputStream orifile;
				if(new File(getFilesDir()+"/configsnoticias.json").exists())
					orifile = openFileInput("configsnoticias.json");
				else orifile = getResources().openRawResource(R.raw.configsnoticias);
				InputStreamReader in = new InputStreamReader(orifile, "UTF-8");	 
				BufferedReader br = new BufferedReader(in, 4096);    
				String response = br.readLine();
				keysArray = new JSONArray(response);
			}catch(Exception e){
				e.printStackTrace();
			}	
		}
		int numTextResource = 0;
		int numImage = 0;
		
		if(keysArray != null)
		{
			try{
				// For example, a new version with one ImageUrl and two TextResource entries gives
				// numImage 1 and numTextResource 2. The loops below then spin until the worker
				// threads raise the counters to those numbers.
				for(int i=0;i<keysArray.length();i++){
					String key = keysArray.getJSONObject(i).getString("Key");
					String value = keysArray.getJSONObject(i).getString("Value");
					// before its translation starts, which replaces it (the threads share configs)
					if(key.length()>0 && value.length()>0)
						synchronized (this) { configs.put(key, value); }
					if(new_configVersion)
					{
						if(keysArray.getJSONObject(i).getString("Type").equalsIgnoreCase("ImageUrl")){
							numImage++;
							saveImage(value, key+".png");
						}else if(keysArray.getJSONObject(i).getString("Type").equalsIgnoreCase("TextResource")
								 && value.length()>0){
							
							numTextResource++;
							getTranslation(key,value,i,keysArray);
						}
					}
				}
				
				// wait until every translation and image thread has finished
				while(numTextResource> numTextResource_ready){}
				while(numImage> numImage_ready){}
				// Only runs after the workers finish, so the image files and translated texts read
				// here are the new ones. A missing icon becomes null.
				MainActivityNoticias.bmp_highlights = getIcon("NHMImage");
				MainActivityNoticias.str_highlights = getConfigValue("NHMText");
				MainActivityNoticias.bmp_latest = getIcon("NLMImage");
				MainActivityNoticias.str_latest = getConfigValue("NLMText");
				MainActivityNoticias.bmp_favorites = getIcon("FAVNFIconMenu");
				MainActivityNoticias.str_favorites = getConfigValue("FAVNFIconMenuText");
				MainActivityNoticias.bmp_search = getIcon("SEARCHIconMenu");
				MainActivityNoticias.str_search = getConfigValue("SEARCHIconMenuText");
				
				initLevelMenu();
				if(new File(getFilesDir()+"/imgs/NMTLImage.png").exists()
						&& new File(getFilesDir()+"/imgs/NMTLImage.png").length()>0)
				{
					try{
						ic_level_menu = new BitmapDrawable(getResources(),
								BitmapFactory.decodeFile(getFilesDir()+"/imgs/NMTLImage.png"));
					}catch(Exception e){}
					
				}
				// Saved only after the translation threads have written their results back into
				// keysArray, so the file holds translated values.
				if(new_configVersion)
					saveConfigValuesNoticias(keysArray);
			 }catch(Exception e){
				e.printStackTrace();
			}
		}
		
		System.gc();
		// The flag is set before the empty-config check, so the waiting task can continue while
		// the retry below runs.
		configs_ready = true;
		// With no usable configs, the saved file is deleted and the flag is cleared. The retry
		// therefore takes the else branch, finds no saved file and reads the bundled raw resource.
		if(configs.size()==0){
			new File(getFilesDir(), "configsnoticias.json").delete();
			new_configVersion = false;
			 this.fetchConfigs(new JSONArray());
		}
	}
	
  	/**
  	 * Runs the GetResources request synchronously on a new thread and takes the Translation of the
  	 * first result. On failure or an empty result, an empty string is still written into both the
  	 * JSON entry and configs, replacing the untranslated value. The counter is always incremented
  	 * so that fetchConfigs stops waiting.
  	 */
  	private void getTranslation(final String key, final String value, final int pos, final JSONArray keysArray){
  		new Thread() {
	        public void run() {
	        	String result = "";
	        	GetResources getResources = new GetResources(MainNoticias.this);
		        getResources.setApplicationKey(getString(R.string.ws_applicationKey));
		        getResources.setResourceKey(value);
		        getResources.setResourceType("app");
		        getResources.execute();
		        if(getResources.getSuccess() && getResources.getResources().size()>0){
					result = getResources.getResources().get(0).get("Translation");
				}
	        	try {
	        		keysArray.getJSONObject(pos).put("Value", result);
	        	  } catch (JSONException e) {}
	    		  // Locks on the activity, the same lock fetchConfigs uses for its own configs.put
	    		  // calls.
	    		  synchronized (MainNoticias.this) { configs.put(key, result); numTextResource_ready++; }
	        }
	      }.start();
  	}
  	
  	/**
  	 * Returns null when the file is missing or empty, when decoding fails, or when decodeFile
  	 * cannot decode it.
  	 */
  	private Bitmap getIcon(String keyIcon)
	{
		String imgPath = getFilesDir()+"/imgs/"+keyIcon+".png";
		if(new File(imgPath).exists()&& new File(imgPath).length()>0)
		{
			try{
				return BitmapFactory.decodeFile(imgPath);
			}catch(Exception e){}
		}
		return null;
	    		
	}
  	
  	private void saveImage(final String value, final String fileName)
	{
		new Thread() {
	        public void run() {
	        	try{
	        		DisplayMetrics displayMetrics = new DisplayMetrics();
    				((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
    				.getMetrics(displayMetrics);
					
					// Low density maps to "l" and high density to "h". Every other density,
					// including medium and above high, uses "m".
					String size = "m";
					if (displayMetrics.densityDpi==DisplayMetrics.DENSITY_LOW)
						size = "l";
					else if (displayMetrics.densityDpi==DisplayMetrics.DENSITY_HIGH)
						size = "h";
					
					// For example, the value "img/{size}/logo.png" on a high-density screen
					// becomes ambiente + "/img/h/logo.png".
					String str_url = Homepage.ambiente+"/"+value;
					
					str_url=str_url.replace("{size}", size);
					
					URL url = new URL(str_url);
                    URLConnection ucon = url.openConnection();
                    InputStream is = ucon.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is,8190);

                    ByteArrayBuffer baf = new ByteArrayBuffer(50);
                    int current = 0;
                    // Reads the whole response one byte at a time into a growing buffer before
                    // decoding.
                    while ((current = bis.read()) != -1) {
                            baf.append((byte) current);
                    }
                    byte [] imageData = baf.toByteArray();
                	File dir = new File (getFilesDir()+"/imgs");
					if(dir.exists()==false || dir.isDirectory()==false)
						dir.mkdirs ();
                        
                	File sdImageMainDirectory = new File(dir, fileName);
                	FileOutputStream fileOutputStream = null;
                	int quality = 90;
                        
					// The image is decoded and then re-encoded as PNG under the key's name. PNG is
					// lossless, so the quality value is ignored.
					Bitmap myImage = BitmapFactory.decodeByteArray(imageData, 0,imageData.length); 
					try{
						fileOutputStream = new FileOutputStream(sdImageMainDirectory);
		                BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream,8190);
	                    myImage.compress(Bitmap.CompressFormat.PNG, quality, bos); 
	                    bos.flush();
	                    bos.close(); 
		            } catch(Exception e){}
		            
		            imageData=null;
		            myImage.recycle();
	                
	        	}catch(Exception e){}
	        	System.gc();
	        	// Runs after both try blocks, so every thread counts as ready even if the download
	        	// or write failed.
	        	synchronized (MainNoticias.this) { numImage_ready++; }
                
	        }
	     }.start();
	}
  	
 	private void gereNoticias(final String url){
		// The news database is rebuilt only when the remote version.xml differs from newsVersion.
		// Otherwise the sections are marked ready at once and the stored news is kept.
		if(this.checkSettingsVersion(url)){
			try{
				dataBaseHandler  = new DataBaseHandler(this);
				// Stored news files are removed before the settings and feeds are fetched again.
				Utils.deleteDirectory(new File(path+"/noticias"));
				fetchSettings(url);
				this.loadNoticias();
			}catch(Exception e){}
		}else all_sections_ready =true;
	}
	
	// keeps remote XML from pulling in external entities
	private static void disableExternalEntities(XMLReader xr)
	{
		try{
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		}catch(Exception e){}
		try{
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}catch(Exception e){}
	}
	
	private Boolean checkSettingsVersion(String feedsURL)
	{
	    URL url;
		try{
		    	String strUrl = feedsURL+"version.xml";
		    	if(!(strUrl.startsWith("http://") || strUrl.startsWith("https://")))
		    		strUrl = "http://"+strUrl;
		    	url = new URL(strUrl);
		    	SAXParserFactory spf = SAXParserFactory.newInstance();
		    	spf.setNamespaceAware(true);
	    	    SAXParser sp = spf.newSAXParser();
	    	    XMLReader xr = sp.getXMLReader();
	    	    disableExternalEntities(xr);
	    	    VersionHandler versionHandler = new VersionHandler();
	    	    xr.setContentHandler(versionHandler);
	    	    InputSource is = new InputSource( url.openStream() );
	    	    is.setEncoding("UTF-8");
	    	    xr.parse(is);
	    	    
	    	    // Any difference counts as new, including the fallback "-1" from
	    	    // readConfigNoticias, and the remote version is stored in newsVersion. A parse or
	    	    // network error returns false.
	    	    if(!versionHandler.getVersion().equals(newsVersion)){
						newsVersion = versionHandler.getVersion();
						return true;
	    	    }
		 	} catch (Exception e) {  return false; }
	    	return false;
	}
	
	private void fetchSettings(String feedsURL)
	{
	    URL url;
		try{
		    	SAXParserFactory spf = SAXParserFactory.newInstance();
		    	spf.setNamespaceAware(true);
	    	    SAXParser sp = spf.newSAXParser();
	    	    XMLReader xr = sp.getXMLReader();
	    	    disableExternalEntities(xr);
	    	    // SettingsHandler receives the freshly created dataBaseHandler, which gereNoticias
	    	    // assigns before calling this method.
	    	    SettingsHandler settingsHandler = new SettingsHandler();
	    	    settingsHandler.setDataBaseHandler(dataBaseHandler);
	    	    xr.setContentHandler(settingsHandler);
	    	    
		    	String strUrl = feedsURL+"settings.xml";
		    	if(!(strUrl.startsWith("http://") || strUrl.startsWith("https://")))
		    		strUrl = "http://"+strUrl;
		    	url = new URL(strUrl);
		    	InputSource is = new InputSource( url.openStream() );
	    	    is.setEncoding("UTF-8");
	    	    xr.parse(is);
		 		
		 } catch (Exception e) {  return; }
	}
	
	private void loadNoticias() {
		Message msg = new Message();
		Bundle b = new Bundle();
		// Uses the configured loading text when present, otherwise the bundled string.
		String loading_news = getConfigValue("SLoadingNews");
		if(loading_news.length()<=0)
			loading_news =getString(R.string.loading_news);
		b.putString("msg",loading_news); 
		msg.setData(b);
		actualizaSplash.sendMessage(msg);
		try {
  			int id = -1;
			dataBaseHandler.openDataBase();
		
  			// Keeps sections for which the subquery finds a module named Highlight joined on
  			// id_modulo.
  			Cursor c = dataBaseHandler.getData("SELECT _id, url" + 
					" FROM seccoes WHERE (SELECT id_modulo" + 
					" FROM modulos WHERE seccoes.id_modulo = modulos._id AND modulos.name = 'Highlight')", null);
			if(c != null && c.moveToFirst()){
				do{
						id = c.getInt(c.getColumnIndex("_id"));
						fetchRss(id,c.getString(c.getColumnIndex("url")));
						// Stops after the first matching row, so only one highlight section is
						// fetched synchronously, before the splash continues.
						break;
	        	} while(c.moveToNext());
	         }
			c.close();
			try{dataBaseHandler.close();} catch (Exception ex) {}
			// Stays -1 when no highlight section exists. The background query then excludes no
			// real id and fetches every section.
			final int first_id = id;
			new Thread() {
		        public void run() {
					String url = "";
					// The same dataBaseHandler, closed above, is reopened on this thread for the
					// remaining sections.
					dataBaseHandler.openDataBase();
		  			Cursor c = dataBaseHandler.getData("SELECT _id, url FROM seccoes WHERE _id != '"+first_id+"'", null);
					if(c != null && c.moveToFirst()){
						do{
								url = c.getString(c.getColumnIndex("url"));
								fetchRss(c.getInt(c.getColumnIndex("_id")),url);
			        	} while(c.moveToNext());
			         }
					c.close();
					// Set only after every remaining feed has been fetched.
					all_sections_ready =true;
					try{dataBaseHandler.close();}catch(Exception ex){}
                }
            }.start();
	         
     	} catch (Exception e) {}
		
	}
		
	private void fetchRss(int id_seccao, String strUrl) {
		   URL url;
			try {
			     	SAXParserFactory spf = SAXParserFactory.newInstance();
			     	spf.setNamespaceAware(true);
		    	    SAXParser sp = spf.newSAXParser();
		    	    XMLReader xr = sp.getXMLReader();
		    	    disableExternalEntities(xr);
		    	    // NoticiasHandler stores parsed items in the database under this section's id.
		    	    // Any network or parse failure skips the section silently.
		    	    NoticiasHandler noticiasHandler = new NoticiasHandler();
		    	    noticiasHandler.setDataBaseHandler(dataBaseHandler);
		    	    noticiasHandler.setId_seccao(id_seccao);
		    	    xr.setContentHandler(noticiasHandler);
		    	    
			    	if(!(strUrl.startsWith("http://") || strUrl.startsWith("https://")))
			    		strUrl = "http://"+strUrl;
			     	url = new URL(strUrl);
			    	InputSource is = new InputSource( url.openStream() );
		    	    is.setEncoding("UTF-8");
		    	    xr.parse(is);
		    	    System.gc();
			 	} catch (Exception e) {
			 		return;
			 	}

	} 

	public void readConfigNoticias() {
		
	    try {
	    	// Reads the stored news config from private app storage.
	    	FileInputStream orifile = openFileInput("configNoticias.xml");
			InputStreamReader in = new InputStreamReader(orifile, "UTF-8");
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
	        SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        ConfigNoticiasHandler configNoticiasHandler = new ConfigNoticiasHandler();
	        xr.setContentHandler(configNoticiasHandler);
	        InputSource is = new InputSource( in);
	        is.setEncoding("UTF-8");
	        xr.parse(is);
		} catch (Exception e) {
			// When the file is missing or unreadable, the bundled config version is used.
			// newsVersion "-1" then makes checkSettingsVersion treat any remote version as new.
			configVersion = getString(R.string.config_version);
			newsVersion ="-1";
		}
	    System.gc();
	    
	}
	
	private void readFavorites(){
		// The shared favourites list is rebuilt from the database. If the query fails, it keeps
		// whatever ids were added before the failure.
		FavoritesNews.ids_favorites = new ArrayList<String>();
		try {
			dataBaseHandler = new DataBaseHandler(this);
			dataBaseHandler.openDataBase();
			Cursor c = dataBaseHandler.getData("SELECT id_noticia FROM favoritos", null);
			if(c != null && c.moveToFirst()){
	           do{
	        	   FavoritesNews.ids_favorites.add(c.getString(c.getColumnIndex("id_noticia")));
	           } while(c.moveToNext());
	        }
			c.close();
			dataBaseHandler.close();
		} catch (Exception ex) {}
	}
	
	private class CheckUpdatesTask extends AsyncTask<Object, Object, Object>{
    	private GetConfigValues getConfigValues;
    	private Boolean noConnection = false;
    	private Boolean success = false;
    	private Boolean showAlerta = false;
    	private int error_code = -1;
    	
    	@Override
		protected Object doInBackground(Object... params) {
    		getConfigValues = new GetConfigValues();
			if(Utils.checkConnection( MainNoticias.this )){
				getConfigValues.setApplicationKey(getString(R.string.ws_applicationKey));
				getConfigValues.setLanguage(getString(R.string.ws_language));
				
				String version = getConfigValues.getVersion();
				success = getConfigValues.getSuccess();
				showAlerta = getConfigValues.getShowAlerta();
				
				if(success && !showAlerta && !version.equals(configVersion)){
					configVersion = version;
					new_configVersion = true;
					getConfigValues.getConfigs();
					success = getConfigValues.getSuccess();
					showAlerta = getConfigValues.getShowAlerta();
				}
			}else noConnection = true;
			
			// the keys read now: the FUrl request below replaces them in getConfigValues
			final JSONArray keysArray = getConfigValues.getKeysArray();
			new Thread() {
		        public void run() {
		        	fetchConfigs(keysArray);
		        }
		    }.start();
			
			// Runs on this task thread while fetchConfigs runs in parallel on its own thread.
			gereNoticias(getConfigValues.getConfigValue("$Modules$News$Behaviour$","FUrl"));
			
			// wait for the configs thread to finish
			while(!configs_ready){};
    		// Called only after the configs thread has finished.
    		initPublicity();
			return null;
		}

    	@Override
    	protected void onPreExecute() {  
    		// Resets the result flags before each run, because doInBackground only assigns some of
    		// them on certain paths.
    		success = false;
    		noConnection = false;
    		showAlerta = false;
    		error_code = -1;
    	}

    	@Override
    	protected void onPostExecute(Object result) {
    		// Every error dialog shown below therefore leads to the menu once dismissed.
    		alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
	        		goMenu(idMenu);
	        	} });
    		// The checks run in order, so success wins over the other flags. The connection error
    		// is shown before the web-service alert.
    		if(success){
    			saveConfigNoticias();
    			goMenu(idMenu); 
    		}else if(noConnection)
    		{
    			alertDialog.setTitle(getString(R.string.ooopsss));
    			alertDialog.setMessage(getString(R.string.news_no_internet));
    			alertDialog.show();
    		}else if(showAlerta){
    			alertDialog.setMessage(getString(R.string.erro_webservices));
    			alertDialog.show();
    		}else{
    			String error_msg = getString(R.string.erro_webservices);
    			try{
    		        // Looks up a string field named error_code_ followed by error_code. The field
    		        // is static, so the instance argument is ignored. If no such field exists, the
    		        // generic web-service message stays.
    		        error_msg = getString(R.string.class.getField("error_code_"+error_code).getInt(new Integer(0)));
    		    }catch(Exception e){}
    			
    			alertDialog.setMessage(error_msg);
    			alertDialog.show();
    		}
    		System.gc();
    	}
    }
}
