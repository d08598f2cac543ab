/*
 * Runs the home screen of the classified-ads section: it shows a splash, loads aggregator
 * counters, categories and per-category counts on a background thread, then fills a grid of
 * aggregator groups that leads to category lists or search results. The `ready`, `showAlerta` and
 * `noConnection` flags carry the outcome of background work to the UI thread, which polls `ready`
 * and shows the matching dialog. The location button offers manual choice through child regions or
 * automatic lookup from a GPS or network position, and a location change reloads the counters.
 * Favourites, history and stored emails are read from local JSON files into static fields that
 * other screens read.
 */
package com.syromex.vinews.Anuncios.Pesquisar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.syromex.vinews.Anuncios.Adapters.Adapter_Categories;
import com.syromex.vinews.Anuncios.Adapters.Adapter_HomePage;
import com.syromex.vinews.Anuncios.Adapters.Adapter_Locations;
import com.syromex.vinews.Anuncios.Anunciar.NewAd_Step1;
import com.syromex.vinews.Anuncios.Favoritos.Favoritos;
import com.syromex.vinews.Anuncios.Historico.Historico;
import com.syromex.vinews.Anuncios.Login.Login;
import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Objects.Localizacao;
import com.syromex.vinews.Anuncios.Objects.Owner;
import com.syromex.vinews.Anuncios.Objects.Photo;
import com.syromex.vinews.Anuncios.Objects.Propriedade;
import com.syromex.vinews.Anuncios.Objects.RestClient;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Webservices.GetAds;
import com.syromex.vinews.Anuncios.Webservices.GetCategories;
import com.syromex.vinews.Anuncios.Webservices.GetChildRegions;
import com.syromex.vinews.Anuncios.Webservices.GetCounters;
import com.syromex.vinews.Anuncios.Webservices.GetFromCoords;
import com.syromex.vinews.Anuncios.Webservices.GetSearchCategoryCount;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Much of the state is static so other screens can read and replace it; onCreate resets most of it
 * because static fields outlive a single activity instance in the same process.
 */
public class Homepage extends MainActivity {

	/**
	 * Array of aggregator objects, each with an IdAggregator and a Categories array of objects
	 * carrying Name and IdCategory; searched by trataCategorias and CategoryTask.
	 */
	public static JSONArray arrayCategories = new JSONArray();
	/**
	 * Parallel to ids, quantidades and imagens: index i in each list describes grid cell i.
	 */
	public static ArrayList<String> titulos;
	public static ArrayList<String> ids;
	/**
	 * Current location; compared by id with prevLocalizacao to decide whether counters must be
	 * reloaded.
	 */
	public static Localizacao localizacao = new Localizacao("", "", "", "");
	/**
	 * Read only through the "IdCurrency" key; HashMap.get yields null when that key is absent.
	 */
	public static HashMap<String,String> currency = new HashMap<String,String>();
	/**
	 * Replaced in onCreate by a handler that refreshes idCurrency and saves the configuration on
	 * any message.
	 */
	public static Handler handlerConfig = new Handler();
	/**
	 * When true, the next saveConfiguracoes call restarts the app; restartApp clears it first.
	 */
	public static Boolean restart = false;
	public static String idCurrency = "32";
	public static String emailUserOwnerAds = "";
	public static String categoryList = "";
	public static String userToken = "";
	/**
	 * Each map holds an idCategory with its resultsFound count; CategoriesTask treats an empty
	 * list as counts not yet loaded.
	 */
	public static ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String,String>>();
	public static Intent intent = new Intent();
	/**
	 * width always holds the longer display side and height the shorter, whatever the orientation.
	 */
	public static int width = 0;
	public static int height = 0;
	/**
	 * AdPubKey of every favourite read from favoritos.json, refilled by loadIdsFavoritos.
	 */
	public static ArrayList<String> idsFavoritos = new ArrayList<String>();
	public static Boolean updateFavoritos = false;
	public static Boolean isVertical = false;
	public static String currentGroup = "";
	public static String ambiente = "http://publishers-apirest.classifieds.example";
	public static String deviceToken;
	public static Boolean go_login = false;
	public static String registrationId;
	public static ArrayList<String> emails = new ArrayList<String>();
	public static String last_appVersion = "1.0";
	/**
	 * Suffix appended to the package string to build this screen's intent action.
	 */
	public static String name = ".HOMEPAGE";
	public static Typeface face_normal = Typeface.create(Typeface.DEFAULT,Typeface.NORMAL);
	public static Typeface face_bold = Typeface.create(Typeface.DEFAULT,Typeface.BOLD);
	public static Handler handlerCloseClassificados = new Handler();

	/**
	 * Formatted ad counts per grid cell; a single space marks a cell whose count is being
	 * reloaded.
	 */
	protected ArrayList<String> quantidades;
	protected Adapter_HomePage adapter_HomePage;
	protected GetAds getAds;
	protected GetCategories getCategories;
	protected GetSearchCategoryCount getSearchCategoryCount;
	protected ArrayList<Bitmap> imagens;
	protected Bitmap bmp;
	protected ArrayList<Anuncio> anuncios;
	/**
	 * Set by background work and reset on the UI thread once the matching dialog has been shown.
	 */
	protected boolean showAlerta = false;
	protected boolean noConnection = false;
	protected Handler handler = new Handler();
	protected boolean firstTime = true;
	/**
	 * Set when fetchData finishes or fails; the splash runnable waits for it and the menu key is
	 * swallowed until it is true.
	 */
	protected boolean ready = false;
	protected Button btLocation;
	protected ArrayList<HashMap<String,String>> agregators = new ArrayList<HashMap<String,String>>();
	protected GetCounters getCounters;
	protected LocationDialog locationDialog;
	protected String searchExpression = "";
	protected int num_anuncios = 0;
	/**
	 * Last location applied; lets onResume and LocationAutomaticTask skip a reload when the id has
	 * not changed.
	 */
	protected Localizacao prevLocalizacao;
	protected AlertDialog deadEndRegionDialog;
	protected AlertDialog gpsDialog;
	/**
	 * Thirty-second timeout for automatic location; kept in a field so a successful lookup, a
	 * cancel or closeApp can remove it from handlerGps.
	 */
	protected Runnable runnableGPS;
	protected Handler handlerGps = new Handler();
	/**
	 * Set once endUpdateDisplay has run, so onStop only runs it when the splash path never reached
	 * it.
	 */
	protected Boolean end_config_display = false;

	public static String urlTemplateCategories;
	public static String urlTemplateSubCategories;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresh lists and defaults here keep a new instance from seeing data left in the static
        // fields by a previous one.
        titulos = new ArrayList<String>();
        ids = new ArrayList<String>();
        arrayCategories = new JSONArray();
		handlerConfig = new Handler();
		restart = false;
		idCurrency = "32";
		emailUserOwnerAds = "";
		categoryList = "";
		results = new ArrayList<HashMap<String,String>>();
		intent = new Intent();
		width = 0;
		height = 0;
		idsFavoritos = new ArrayList<String>();
		isVertical = false;
		currentGroup = "";
		emails = new ArrayList<String>();
		appClosed = false;
		name = ".HOMEPAGE";
        // The layout must be set before configSplash and the findViewById calls below.
        setContentView(R.layout.homepage);

        face_normal = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
        face_bold = Typeface.createFromAsset(getAssets(), "fonts/arialbd.ttf");

        // Actions are the package string plus a suffix, e.g. package plus ".HOMEPAGE" for this
        // screen.
        intent = new Intent(getString(R.string.str_package)+name);

        // A stored user token sends the account entry point to the MYADS screen instead of LOGIN.
        if (userToken.length() > 0)
        	Login.intent = new Intent(getString(R.string.str_package)+".MYADS");
        else
        	Login.intent = new Intent(getString(R.string.str_package)+".LOGIN");

        NewAd_Step1.intent = new Intent(getString(R.string.str_package)+".NEWADSTEP1");

        Favoritos.intent = new Intent(getString(R.string.str_package)+".FAVORITOS");

        Historico.intent = new Intent(getString(R.string.str_package)+".HISTORICO");

        // Get references to the views
        configSplash();
        btLocation = (Button)findViewById(R.id.homepage_bt_location);
        btLocation.setText(localizacao.getNome());
        prevLocalizacao = localizacao;

        // Taken from the currency map filled elsewhere; stays null if the map has no "IdCurrency"
        // entry.
        idCurrency = currency.get("IdCurrency");

        getAds = new GetAds(this);
        getSearchCategoryCount = new GetSearchCategoryCount(this);
        imagens = new ArrayList<Bitmap>();
        titulos = new ArrayList<String>();
        quantidades = new ArrayList<String>();
        ids = new ArrayList<String>();
        bmp = Utils.getImage(this, "ic_menu_info_details");
        Adapter_HomePage.bmp = bmp;

        final EditText field_search = (EditText)findViewById(R.id.homepage_edit_search);
        // Returning true consumes every editor action, but only the search action starts the
        // category lookup followed by the ad search.
        field_search.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	selectCategory();
		        	search(0);
		        }
				return true;
			}
		          
		});
        ImageButton btProcurar = (ImageButton)findViewById(R.id.homepage_bt_procurar);
        btProcurar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            	// The keyboard is hidden before the search starts so the progress dialog is not
            	// covered.
            	InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            	in.hideSoftInputFromWindow(field_search.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            	
            	selectCategory();
            	search(0);
			}
        });
        locationDialog = new LocationDialog(this);
        btLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				locationDialog.show();
			}
        });

        // The shared alert dialog is used for web-service errors flagged by background work.
        alertDialog.setTitle(R.string.search);
        
        // Shown by UpdateCountersTask when a location has no ads; Yes reopens the location dialog
        // so another region can be picked.
        deadEndRegionDialog = new AlertDialog.Builder(this).create();
        deadEndRegionDialog.setTitle(R.string.ooopsss);
        deadEndRegionDialog.setButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		locationDialog.show();
        	}
        });
        deadEndRegionDialog.setButton2(getString(R.string.no), new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        	}
        });

        // Opens wireless settings with request code 69; onActivityResult restarts the app when
        // that request returns RESULT_CANCELED.
        connectionDialog.setButton(getString(R.string.definicoes), new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		try {
	        		Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
	        		startActivityForResult(intent, 69);
        		} catch (Exception e) {
        		}
        	}
        });
        connectionDialog.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        	}
        });

    	// Shown when GPS is not among the enabled providers; request code 645 makes
    	// onActivityResult retry goLocationAutomatic on return.
    	gpsDialog = new AlertDialog.Builder(this).create();
    	gpsDialog.setTitle(R.string.ooopsss);
    	gpsDialog.setMessage(getString(R.string.error_gps));
        gpsDialog.setButton(getString(R.string.definicoes), new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		try {
	        		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	        		startActivityForResult(intent, 645);
        		} catch (Exception e) {
        		}
        	}
        });
        gpsDialog.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        	}
        });
        
        adapter_HomePage = new Adapter_HomePage(this);
        // Any message re-reads the currency id and saves, which may restart the app if restart is
        // set.
        handlerConfig = new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
            	idCurrency = currency.get("IdCurrency");
        		saveConfiguracoes();
            }
        };

		// Example: a 480x800 portrait display gives width 800 and height 480; a landscape 800x480
		// one gives the same pair.
		Display display = getWindowManager().getDefaultDisplay();
		Homepage.width = Math.max(display.getWidth(), display.getHeight());
		Homepage.height = Math.min(display.getWidth(), display.getHeight());

		// The splash is shown first and polls `ready`, which the thread started by fetchData sets.
		splashScreen();
		fetchData();

        // Both loaders read files on their own threads, so their lists fill in while the splash is
        // showing.
        loadEmails();
        loadHistorico();
        
    	// Any message sent to this handler closes the section through closeApp.
    	handlerCloseClassificados = new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
            	closeApp();
            }
        };

		configBotaoLevelMenu();
    }

	/**
	 * Sets the splash analytics string and the powered-by label; when firstSplash is false, the
	 * background comes from a stored image file, or from the bundled drawable when that file does
	 * not exist.
	 */
	private void configSplash() {
        analytics = getString(R.string.analytics_language) + getString(R.string.analytics_ads) + getString(R.string.analytics_splash);

        // desenhar splash screen
		TextView powered = (TextView)findViewById(R.id.homepage_powered);
		powered.setText(getString(R.string.powered_by) + " " + getString(R.string.adclip) + " - " + getString(R.string.anuncios_cla));
		if (!firstSplash) {
			String imgPath = getFilesDir() + "/imgs/ATNNCImage.png";
			// A file that exists but is empty leaves the background as the layout set it, and
			// decoding errors are ignored.
			if (new File(imgPath).exists()) {
				if (new File(imgPath).length() > 0) {
					try {
						findViewById(R.id.homepage_layout_splash).setBackgroundDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeFile(imgPath)));
					} catch (Exception e) {
						// ignore
					}
				}
			} else
				findViewById(R.id.homepage_layout_splash).setBackgroundResource(R.drawable.switch_to_ads);
		}
	}

	/**
	 * Request codes match the settings screens started from the connection and GPS dialogs in
	 * onCreate.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	    if (requestCode == 69) {
		    if (resultCode == RESULT_CANCELED) {
		    	// restart
		    	restartApp();
		    }
	    }
	    if (requestCode == 645) {
		    if (resultCode == RESULT_CANCELED) {
		    	goLocationAutomatic();
		    }
	    }
	}        
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Recomputed on every focus change so width and height follow the current display.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		Homepage.width = Math.max(display.getWidth(), display.getHeight());
		Homepage.height = Math.min(display.getWidth(), display.getHeight());
	}

	/* ***********************************************
	 * Called when a hardware key is pressed
	 *************************************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// open local menu
		if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
			// Before loading ends the menu key is consumed with no menu; the back key always
			// closes the section and returns true.
			if (ready)
				return super.onKeyDown(keyCode, event);
			else
				return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			closeApp();
		} else
			return super.onKeyDown(keyCode, event);
		return true;
	}

    @Override
	protected void onResume() {
    	// Leaving and re-entering this screen clears the selected group and rebuilds this screen's
    	// intent.
    	currentGroup = "";
		intent = new Intent(getString(R.string.str_package)+name);
    	Order.lastChecked = -1;
    	// A location whose id differs from the last applied one is applied and counters reloaded;
    	// with an equal id the previous object is restored in place of the new one.
    	if (!localizacao.getId().equals(prevLocalizacao.getId())) { 
			updateLocalizacao();
    	} else
    		localizacao = prevLocalizacao;
    	super.onResume();
    	setLevelMenuSelected(A_PESQUISAR);
    }
	
    @Override
   	protected void onDestroy() {
    	// Removes the ads folder under the inherited path when the activity is destroyed.
    	Utils.deleteDirectory(new File(path+"/anuncios"));
        super.onDestroy();        
    }

    public void updateLocalizacao() {
    	// Dismissed first so that a fresh zero-count result from the reload can show it again with
    	// the new location name.
    	if (deadEndRegionDialog.isShowing())
    		deadEndRegionDialog.dismiss();
    	// Updates the button text, records the location as applied, saves the configuration, and
    	// reloads the counters.
    	if (localizacao != null) {
    		btLocation.setText(localizacao.getNome());
    		prevLocalizacao = localizacao;
    		saveConfiguracoes();
    		updateCounters();
    	}
    }

    public void updateCounters() {
    	// A new task object each time, since an AsyncTask instance runs only once.
    	UpdateCountersTask updateCountersTask = new UpdateCountersTask();
 	   	updateCountersTask.execute();
    }

    public void fetchData() {
		// Network work runs off the UI thread; with no connection it sets noConnection and ready
		// so the splash ends and the connection dialog appears.
		new Thread(){
			public void run(){
				if (Utils.checkConnection(Homepage.this)) {
					loadIdsFavoritos();
					getAgregators();
				}else{
					noConnection = true;
					ready = true;
				}
			}
		}.start();
    }

    /**
     * Runs on the fetchData thread; each service is called with execute and its results are read
     * right after, so each call must have finished by then.
     */
    public void getAgregators() {
 		getCounters = new GetCounters(this);
 		getCounters.setApplicationKey(getString(R.string.ws_applicationKey));
 		getCounters.execute();
 		
     	// On a counters error the alert is flagged and agregators keeps its previous list, but
     	// categories are still requested.
     	if (!getCounters.getShowAlerta())
    		agregators = getCounters.getAgregators();
    	else {
    		alertDialog.setMessage(getString(R.string.erro_webservices));
    		showAlerta = true;
    		ready = true;
    	}

     	getCategories = new GetCategories(this);
     	getCategories.setApplicationKey(getString(R.string.ws_applicationKey));
     	getCategories.setBmp(bmp);
     	getCategories.setAgregators(agregators);
     	getCategories.setImage_number(getString(R.string.hcilibrary));
     	getCategories.setCachePath(getCacheDir().toString());
     	getCategories.execute();

     	// ready becomes true here, before the per-category counts below are requested, so the grid
     	// may appear while results is still empty; CategoriesTask waits for it.
     	if (!getCategories.getShowAlerta()) {
     		arrayCategories = getCategories.getArrayCategories();
     		ids = getCategories.getIds();
     		imagens = getCategories.getImagens();
     		quantidades = getCategories.getQuantidades();
     		titulos = getCategories.getTitulos();
     		urlTemplateSubCategories = getCategories.getUrlTemplateSubCategories();
     	
     		ready = true;
     	} else {
			alertDialog.setMessage(getString(R.string.erro_webservices));
    		showAlerta = true;
    		ready = true;
     	}

     	// Counts for every category in the current location with no search text; trataCategorias
     	// matches them by idCategory.
     	getSearchCategoryCount.setLocalizacao(localizacao.getId());
     	getSearchCategoryCount.setApplicationKey(getString(R.string.ws_applicationKey));
     	getSearchCategoryCount.setSearchExpression("");
     	getSearchCategoryCount.setEmailUserOwnerAds(emailUserOwnerAds);
     	results = new ArrayList<HashMap<String,String>>();
     	results = getSearchCategoryCount.execute();
    }
    
    /**
     * The adapter's static fields get the same list objects, so later quantidades.set calls show
     * once notifyDataSetChanged runs.
     */
    public void initAgregators() {
    	// Preencher adapter
    	Adapter_HomePage.images = imagens;
    	Adapter_HomePage.quantities = quantidades;
    	Adapter_HomePage.titles = titulos;
    	Adapter_HomePage.ids = ids;

    	GridView gridview = (GridView) findViewById(R.id.homepage_grid);
 		gridview.setAdapter(adapter_HomePage);
 		gridview.setOnItemClickListener(new OnItemClickListener() {
 			@Override
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
 				// Opening a cell goes through CategoriesTask, which waits for the counts before
 				// choosing the next screen.
 				prepareCategorias(position);
 			}
 		});
    }

    public void prepareCategorias(int pos) {
    	// Cancelling the progress dialog cancels the task, which also ends its wait loop through
    	// isCancelled.
    	final CategoriesTask categoriesTask = new CategoriesTask();
    	categoriesTask.position = pos;
 	   categoriesTask.execute();

 	  categoriesTask.progressDialog.setOnCancelListener(new OnCancelListener() {            
 		   @Override           
 	       public void onCancel(DialogInterface dialog) {
 	    	  categoriesTask.cancel(true);
 	    	  categoriesTask.progressDialog.dismiss();
 	       }
 	   });
    }

    /**
     * Finds the aggregator whose IdAggregator equals ids[position] and fills the category names,
     * ids and formatted counts in parallel lists. Example: categories with ids 5 and 7 and a
     * results entry of idCategory 5 with resultsFound "12" give counts format(12) and format(0).
     */
    public void trataCategorias(int position) {
    	Adapter_Categories.categorias = new ArrayList<String>();
    	Adapter_Categories.quantidades = new ArrayList<String>();
    	Adapter_Categories.idsCategorias = new ArrayList<String>();
    	CategoryList.idsCategorias = new ArrayList<String>();
		// Only the first matching aggregator is used; an exception on an entry skips it and the
		// loop goes on.
		for (int i = 0; i < arrayCategories.length(); i++) {
			try {
				if (arrayCategories.getJSONObject(i).getString("IdAggregator").contentEquals(ids.get(position))) {
			    	JSONArray arrayCategorias = arrayCategories.getJSONObject(i).getJSONArray("Categories");

			    	for (int j = 0; j < arrayCategorias.length(); j++) {
	    				Adapter_Categories.categorias.add(arrayCategorias.getJSONObject(j).getString("Name"));
				    	String IdCategory = arrayCategorias.getJSONObject(j).getString("IdCategory");
				    	CategoryList.idsCategorias.add(IdCategory);
				    	Adapter_Categories.idsCategorias.add(IdCategory);
			    		// Categories absent from results count as zero.
			    		String quant = "0";
				    	for (HashMap<String,String> res : results) {
				    		if (IdCategory.equals(res.get("idCategory"))) {
					    		quant = res.get("resultsFound");
				    			break;
				    		}
				    	}
				    	Adapter_Categories.quantidades.add(Utils.customFormat(this, Double.valueOf(Double.parseDouble(quant))));
			    	}
			    	break;
				}
			} catch (Exception e) {}
		}
    }
    
    /**
     * from 0 takes the text typed in the search field; any other value searches with an empty
     * expression. from is passed on to the results screen.
     */
    public void search(int from) {

    	if (from == 0) {
			EditText edit_search = (EditText)findViewById(R.id.homepage_edit_search);
			searchExpression = edit_search.getText().toString();
    	} else
    		searchExpression = "";

		// The request always asks for page 1 with 10 results, no category, order or filters, in
		// the current location.
		getAds.setSearchExpression(searchExpression);
    	getAds.setCategoryList("");
    	getAds.setIdOrderBy("");
    	getAds.setPage("1");
    	getAds.setResultsPerPage("10");
    	getAds.setEmailUserOwnerAds(emailUserOwnerAds);
    	getAds.setJsonFilters("");
    	getAds.setLocalizacao(localizacao.getId());
    	getAds.setApplicationKey(getString(R.string.ws_applicationKey));
    	// Results are reset here and SearchTask appends to this list.
    	num_anuncios = 0;
    	anuncios = new ArrayList<Anuncio>();

    	final SearchTask searchTask = new SearchTask();
    	searchTask.from = from;
 	   	searchTask.execute();
 	   
 	   	searchTask.progressDialog.setOnCancelListener(new OnCancelListener() {            
 	   		@Override           
 	   		public void onCancel(DialogInterface dialog) {
 	    	  searchTask.cancel(true);
 	    	  searchTask.progressDialog.dismiss();
 	   		}
 	   	});
    }

    public void goLocationManual() {
    	// The dialog is closed and the location list emptied before new child regions are
    	// requested.
    	locationDialog.dismiss();
    	Adapter_Locations.localizacoes.clear();

    	final LocationManualTask locManualTask = new LocationManualTask();
 	   	locManualTask.execute();

 	  	locManualTask.progressDialog.setOnCancelListener(new OnCancelListener() {            
 		   @Override           
 	       public void onCancel(DialogInterface dialog) {
 	    	   locManualTask.cancel(true);
 	    	   locManualTask.progressDialog.dismiss();
 	       }
 	   });
    }

    /**
     * Runs a GET and parses the body as a JSON object; both failures flag the web-service alert
     * and set ready.
     */
    public JSONObject getDataFromWebService(String url) {
		RestClient client = new RestClient(url);
        try {
        	client.Execute(RestClient.RequestMethod.GET);
        } catch (Exception e) {
    		alertDialog.setMessage(getString(R.string.erro_webservices));
    		showAlerta = true;
    		ready = true;
        }

        String response = "";

        // Concatenating a null response gives the text "null", which then fails to parse as an
        // object, so the method returns null and callers must check for it.
        response += client.getResponse();

        JSONObject jObject = null;

        try {
            jObject = new JSONObject(response);
        } catch (Exception e) {
    		alertDialog.setMessage(getString(R.string.erro_webservices));
    		showAlerta = true;
    		ready = true;
        }
       	return jObject;
    }

    public void goLocationAutomatic() {
    	locationDialog.dismiss();
   	   	final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Only enabled providers are listed, so gpsOn is true only when GPS is switched on.
		List<String> providers = locationManager.getProviders(true);
    	Boolean gpsOn = false;
    	for (int i=0; i<providers.size(); i++)
    		if (providers.get(i).equals(LocationManager.GPS_PROVIDER)) {
    			gpsOn = true;
    			break;
    		}
       	if (gpsOn) {
			final LocationAutomaticTask locAutTask = new LocationAutomaticTask();

			// The first position from either provider fills the task and sets its ready flag;
			// removeUpdates unregisters the listener from both providers.
			final LocationListener locationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
		    	      locAutTask.latitude = location.getLatitude();
		    	      locAutTask.longitude = location.getLongitude();
		    	      locAutTask.ready = true;
		    	      locationManager.removeUpdates(this);
		    	    }

		    	    public void onStatusChanged(String provider, int status, Bundle extras) {}

		    	    public void onProviderEnabled(String provider) {}

		    	    public void onProviderDisabled(String provider) {}
		    	  };
		    	  
		    	  // Both providers are requested with zero time and distance so the first
		    	  // available position is delivered as soon as possible.
		    	  locationManager.requestLocationUpdates(
		    			  LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

		    	  locationManager.requestLocationUpdates(
		    			  LocationManager.GPS_PROVIDER, 0, 0, locationListener);

	 	   	// The listener is registered before the task starts, and the task's background loop
	 	   	// waits for its ready flag.
	 	   	locAutTask.execute();

	 	   	// Cancelling sets ready too, so the background loop stops waiting, and removes the
	 	   	// listener and the timeout.
	 	   	locAutTask.progressDialog.setOnCancelListener(new OnCancelListener() {            
	 	   		@Override           
	 	   		public void onCancel(DialogInterface dialog) {
	 	   			locAutTask.cancel(true);
	 	   			locAutTask.progressDialog.dismiss();
	  	    	  	locAutTask.ready = true;
			    	locationManager.removeUpdates(locationListener);
	 	    	  	handlerGps.removeCallbacks(runnableGPS);
	 	   		}
	 	   	});

            // give up on the location fix after 30 seconds
            runnableGPS = new Runnable() {
                @Override
                public void run() {
      	    	  	locAutTask.cancel(true);
		    	  	locAutTask.progressDialog.dismiss();
  	    	  		locAutTask.ready = true;
					locationManager.removeUpdates(locationListener);
					alertDialog.setMessage(getString(R.string.indesponivel_gps));
					alertDialog.show();
                }
            };

            // If no position arrives within 30000 ms the timeout cancels the task and shows the
            // GPS-unavailable message.
            handlerGps.postDelayed(runnableGPS, 30000);

       	} else {
       		// With GPS off the user is offered location settings; request 645 retries on return.
       		gpsDialog.show();
       	}
    }
    
    /**
     * First check after 2500 ms, then every 500 ms until ready. Example: ready at 3.2 s gives
     * checks at 2.5, 3.0 and 3.5 s, and the grid appears at 3.5 s.
     */
    public void splashScreen() {
    	findViewById(R.id.homepage_layout_splash).setVisibility(View.VISIBLE);

		long waitTime = 2500;
		Runnable runnableSplash = new Runnable() {
			public void run() {
				if (!ready)
					handler.postDelayed(this, 500);
				else {
					UpdateDisplay();

			    	// Preencher adapter
			    	initAgregators();
				}
			}
		};
        handler.postDelayed(runnableSplash, waitTime);
    }
    
    /**
     * Does nothing once closeApp has run. A nonzero idMenu in the EXTRA_INTENT bundle jumps to
     * that menu and leaves endUpdateDisplay to onStop; otherwise the page view is tracked and the
     * splash closed.
     */
    public void UpdateDisplay() {
        analytics = getString(R.string.analytics_language) + getString(R.string.analytics_ads) + getString(R.string.analytics_categories);
    	int idMenu = 0;
    	if (!appClosed) {
    	Intent startingIntent = getIntent();
    	if (startingIntent != null) {     		
    		//Verifica se recebeu um Bundle    		
    		Bundle b = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
    		if (b != null)
    			idMenu = b.getInt("idMenu");
        }
    	if (idMenu != 0)
    		goMenu(idMenu);
    	else {
        trackPageView();
        endUpdateDisplay();
    }}}

    private void endUpdateDisplay() {
        // Hides the splash and shows one pending dialog: a missing connection takes precedence
        // over a web-service error, and each flag is reset after showing.
        findViewById(R.id.homepage_layout_splash).setVisibility(View.GONE);

		configBotaoLevelMenu();
		if (noConnection) {
			connectionDialog.show();
			noConnection = false;
		} else if (showAlerta) {
			alertDialog.show();
			showAlerta = false;
		}

		// A login requested elsewhere through go_login is opened once the home screen is visible.
		if (go_login) {
			goLogin();
			go_login = false;
		}
		end_config_display = true;
    }
    
    @Override
   	protected void onStop() {
    	super.onStop();
		// Covers leaving the screen through goMenu, where endUpdateDisplay has not run yet.
		if (!end_config_display)
			endUpdateDisplay();
    }

	public void saveConfiguracoes() {
		// Saves first, so the configuration is on disk before any restart.
		Utils.saveConfiguracoes(this);
		if (restart) {
			restartApp();
		}
	}
	
    public void closeApp() {
    	// appClosed makes a splash check that fires later skip UpdateDisplay.
    	appClosed = true;
    	// The GPS timeout is removed so it cannot show its dialog after the activity finishes.
    	handlerGps.removeCallbacks(runnableGPS);
    	Utils.deleteDirectory(new File(path+"/anuncios"));
		// Two broadcasts are sent before finish, one per action, for receivers registered
		// elsewhere.
		Intent broadcastIntent = new Intent(); 
	    broadcastIntent.setAction("com.wow.AdClip.GOHOMEPAGE");                  
		sendBroadcast(broadcastIntent);

		Intent broadcastIntent1 = new Intent();
		broadcastIntent1.setAction("com.wow.AdClip.RESTART");
		sendBroadcast(broadcastIntent1);

    	finish();
    }
    
    public void restartApp() {
    	// Cleared before closing so the next saveConfiguracoes does not restart again.
    	restart = false;
		closeApp();
		// Set so the favourites are reloaded after the MAIN screen starts.
		updateFavoritos = true;
		Intent itemintent = new Intent(getString(R.string.str_package)+".MAIN");
		startActivity(itemintent);
    }

    /**
     * Reads only the first line of favoritos.json as a JSON array; a missing file or bad JSON ends
     * silently, and the favourite groups are cleared only once the array has parsed.
     */
    public void loadIdsFavoritos() {
    	idsFavoritos = new ArrayList<String>();
		try {
	    	FileInputStream orifile = openFileInput("favoritos.json");
	        InputStreamReader in = new InputStreamReader(orifile, "UTF-8");
	        BufferedReader br = new BufferedReader(in, 4096);
	        String response = br.readLine();
	        JSONArray favoritosArray = new JSONArray(response);
	        Favoritos.groups.clear();
	        Favoritos.favoritos.clear();
			if (favoritosArray != null)
				for (int i=0;i<favoritosArray.length();i++)
					readDetalhesFavorito(favoritosArray.getJSONObject(i));
		} catch (Exception e) {
			
		}
    }
    
    /**
     * Builds an Anuncio from a stored JSON ad and files it under its subcategory name in
     * Favoritos.groups and Favoritos.favoritos, which stay parallel.
     */
    public void readDetalhesFavorito(JSONObject jAd) {
    	Anuncio anuncio = new Anuncio();
    	if (jAd != null) {
			// One try covers the header fields, so the first missing field stops the rest but the
			// ad is still grouped below.
			try {
    			anuncio.setjAd(jAd);
    			anuncio.setAdAge(jAd.getString("AdAge"));
    			anuncio.setAdPubKey(jAd.getString("AdPubKey"));
    			// The key is recorded before the later fields, so it is kept even when one of them
    			// is missing.
    			idsFavoritos.add(jAd.getString("AdPubKey"));
    			anuncio.setAdUrl(jAd.getString("AdUrl"));
    			try {
    				// AdRegions is optional and its absence does not stop the other fields.
    				anuncio.setAdRegions(jAd.getJSONArray("AdRegions"));
    			} catch (Exception e) {}
    			anuncio.setAdUserRef(jAd.getString("AdUserRef"));
    			anuncio.setCategory(jAd.getString("Category"));
    			anuncio.setCategoryName(jAd.getString("CategoryName"));
    			anuncio.setComments(jAd.getString("Comments"));
    			anuncio.setCurrency(jAd.getString("Currency"));
    			anuncio.setDescription(jAd.getString("Description"));
    			anuncio.setDisplayCurrency(jAd.getString("DisplayCurrency"));
    			anuncio.setDisplayPrice(jAd.getString("DisplayPrice"));
    			anuncio.setIsTrade(jAd.getBoolean("IsTrade"));
    			anuncio.setLanguage(jAd.getString("Language"));
    			anuncio.setModificationDateTime(jAd.getString("ModificationDateTime"));
    			anuncio.setOriginalPrice(jAd.getString("OriginalPrice"));
    			anuncio.setPrice(jAd.getString("Price"));
    			anuncio.setShortTitle(jAd.getString("ShortTitle"));
    			anuncio.setSubCategory(jAd.getString("SubCategory"));
    			anuncio.setSubCategoryName(jAd.getString("SubCategoryName"));
    			anuncio.setTemplateTitle(jAd.getString("TemplateTitle"));
    			anuncio.setTemplateLine1(jAd.getString("TemplateLine1"));
    			anuncio.setTemplateLine2(jAd.getString("TemplateLine2"));
    			anuncio.setTemplateLine3(jAd.getString("TemplateLine3"));
    			anuncio.setTemplateLine4(jAd.getString("TemplateLine4"));
    			anuncio.setTitle(jAd.getString("Title"));
    			anuncio.setPhotosUrlTemplate(jAd.getString("PhotosUrlTemplate"));
    			anuncio.setIdStatus(jAd.getString("IdStatus"));
            	anuncio.setStatus(jAd.getString("Status"));
            	anuncio.setExpirationDate(jAd.getString("ExpirationDate"));
            	anuncio.setDaysToExpire(Utils.daysBetween(jAd.getString("ExpirationDate")));
			} catch (Exception e) {}
    		try {
    			JSONArray photosArray = jAd.getJSONArray("Photos");
				if (photosArray != null)
    				for (int i=0;i<photosArray.length();i++) {
					// Each photo has its own try, so one bad photo entry does not drop the others.
					try {
	    				Photo photo = new Photo(photosArray.getJSONObject(i).getString("ImageId"),
	    						photosArray.getJSONObject(i).getString("Size"),
	    						photosArray.getJSONObject(i).getBoolean("IsMain"),
	    						photosArray.getJSONObject(i).getInt("Order"));
	    				// A photo whose IsMain text contains "true" becomes the thumbnail; with
	    				// several, the last one wins.
	    				if (photosArray.getJSONObject(i).getString("IsMain").contains("true"))
	    					anuncio.setImageThumbId(photosArray.getJSONObject(i).getString("ImageId"));
	    				anuncio.addPhoto(photo);
    				} catch (Exception e) {}
    			}
    		} catch (Exception e) {}
			try{
        		JSONArray propertiesArray = jAd.getJSONArray("Properties");
    			if (propertiesArray != null) {
       				for (int i=0;i<propertiesArray.length();i++) {
    					try {
	    					// Properties with PropertyID "10015" are left out; each property is
	    					// parsed on its own.
	    					if (!propertiesArray.getJSONObject(i).getString("PropertyID").equals("10015")) {
			    				Propriedade propriedade = new Propriedade(propertiesArray.getJSONObject(i).getString("Label"),
			    						propertiesArray.getJSONObject(i).getString("PropertyID"),
			    						propertiesArray.getJSONObject(i).getString("Value"),
			    						propertiesArray.getJSONObject(i).getString("ShortView"),
			    						propertiesArray.getJSONObject(i).getString("ShortViewOrder"));
			    				anuncio.addPropriedade(propriedade);
	    					}
    					} catch (Exception e) {}
    				}
    			}
			} catch (Exception e) {}
			try {
    			// Owner details are optional; a missing field drops the whole owner.
    			JSONObject jOwnerInfo = jAd.getJSONObject("OwnerInfo");
				if (jOwnerInfo != null) {
    				Owner owner = new Owner();
    				owner.setAddress(jOwnerInfo.getString("Address"));
    				owner.setAdvName(jOwnerInfo.getString("AdvName"));
    				owner.setCity(jOwnerInfo.getString("City"));
    				owner.setFax(jOwnerInfo.getString("Fax"));
    				owner.setIcon(jOwnerInfo.getString("Icon"));
    				owner.setMobile(jOwnerInfo.getString("Mobile"));
    				owner.setPhone(jOwnerInfo.getString("Phone"));
    				owner.setUrl(jOwnerInfo.getString("Url"));
    				owner.setZipCode(jOwnerInfo.getString("ZipCode"));
    				owner.setShowContactInfo(jOwnerInfo.getString("ShowContactInfo"));
    				anuncio.setOwner(owner);
				}
			} catch (Exception e) {}

			// Example: ads with subcategory names X, Y, X give groups [X, Y] and lists [[ad1,
			// ad3], [ad2]].
			if (Favoritos.groups.contains(anuncio.getSubCategoryName())) {
				int pos = Favoritos.groups.indexOf(anuncio.getSubCategoryName()); 
				Favoritos.favoritos.get(pos).add(anuncio);
			} else {
				Favoritos.groups.add(anuncio.getSubCategoryName());
				Favoritos.favoritos.add(new ArrayList<Anuncio>());
				Favoritos.favoritos.get(Favoritos.favoritos.size()-1).add(anuncio);
			}
    	}
    }
    
    /**
     * Opens a grid cell: waits for counts, then goes to empty search results when the cell's count
     * is "0" or to the category list otherwise.
     */
    private class CategoriesTask extends AsyncTask<Object,Object,Object> {
        protected ProgressDialog progressDialog = new ProgressDialog(Homepage.this);
        protected int position = 0;

        @Override
        protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(Homepage.this)) {
				// wait until the counters have been loaded
				while ((quantidades.get(position).equals(" ") || results.size() == 0) && !isCancelled()) {
				}
				// Compared with the formatted text, so only a count formatted as "0" takes the
				// empty-results path.
				if (quantidades.get(position).equals("0"))
					return 0;
		    	trataCategorias(position);
			} else
				noConnection = true;
        	// Returned also without a connection, but onPostExecute checks noConnection before
        	// looking at the result.
        	return 1;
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
			// Order of checks: connection error, then web-service error, then empty cell, then
			// category list.
			if (noConnection) {
				connectionDialog.show();
				noConnection = false;
			} else if (showAlerta) {
				alertDialog.show();
				showAlerta = false;
			} else if ((Integer)result == 0) {
	        	// An empty cell opens the results screen with an empty list instead of calling the
	        	// search service.
	        	num_anuncios = 0;
	        	anuncios = new ArrayList<Anuncio>();
	        	SearchResults.anuncios = anuncios;

				Intent itemintent = new Intent(getString(R.string.str_package)+".SEARCHRESULTS");
				
				Bundle b = new Bundle();
				b.putInt("from", 0);
				b.putString("pesquisa", "");
				b.putString("analytics", analytics);
				itemintent.putExtra(Intent.EXTRA_INTENT, b);          

				startActivity(itemintent);
			} else {
				Intent itemintent = new Intent(getString(R.string.str_package)+".CATEGORYLIST");

				Bundle b = new Bundle();
				// currentGroup records the opened aggregator for the screens that follow.
				currentGroup = ids.get(position);
				b.putString("categoria", titulos.get(position));
				b.putString("UrlTemplateSubCategories", urlTemplateSubCategories);
				itemintent.putExtra(Intent.EXTRA_INTENT, b);          

				startActivity(itemintent);
			}
        }
    }

	/**
	 * Counts matches of the current search text per category and, when they fall in a single
	 * aggregator and a single category, preselects that category for SearchResults.
	 */
	private class CategoryTask extends AsyncTask<Object,Object,Object> {
        protected ProgressDialog progressDialog = new ProgressDialog(Homepage.this);
        protected ArrayList<HashMap<String,String>> results_aux = new ArrayList<HashMap<String,String>>();
        protected ArrayList<String> grupos = new ArrayList<String>();
        protected ArrayList<String> categorias = new ArrayList<String>();
        protected ArrayList<String> idsCategorias = new ArrayList<String>();

        @Override
        protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(Homepage.this)) {
		     	getSearchCategoryCount.execute();

		     	results_aux = getSearchCategoryCount.getResults();

		     	// Aggregators are collected in grid order, each once, when any result carries its
		     	// idAggregator.
		     	for (int i=0; i<Adapter_HomePage.titles.size(); i++) {
			     	for (HashMap<String,String> res : results_aux) {
			     		if (Adapter_HomePage.ids.get(i).equals(res.get("idAggregator"))) {
			     			grupos.add(Adapter_HomePage.ids.get(i));
			     			break;
			     		}
			     	}
		     	}

		     	// Categories are listed only when exactly one aggregator has results; it also
		     	// becomes currentGroup.
		     	if (grupos.size() == 1) {
		     		currentGroup = grupos.get(0); 
		     		for (int i=0; i<arrayCategories.length(); i++) {
		     			try {
		     				if (arrayCategories.getJSONObject(i).getString("IdAggregator").contentEquals(grupos.get(0))) {
		     					JSONArray arrayCategorias = arrayCategories.getJSONObject(i).getJSONArray("Categories");
		     					for (int j=0; j<arrayCategorias.length(); j++) {
		     						String IdCategory = arrayCategorias.getJSONObject(j).getString("IdCategory");
		     						// A category of that aggregator is kept only if some result
		     						// carries its idCategory.
		     						for (HashMap<String,String> map : results_aux) {
		     							if (IdCategory.equals(map.get("idCategory"))) {
		     								categorias.add(arrayCategorias.getJSONObject(j).getString("Name"));
		     								idsCategorias.add(arrayCategorias.getJSONObject(j).getString("IdCategory"));
		     								break;
		     							}
		     						}
		     					}
		     					break;
		     				}
					     } catch (Exception e) {}
		     		}
		     	}
			}
       		return null;
     	}
         
         @Override
         protected void onPreExecute() {
          	grupos = new ArrayList<String>();
            categorias = new ArrayList<String>();
            idsCategorias = new ArrayList<String>();
         }
         
         @Override
         protected void onPostExecute(Object result) {
			// Exactly one matching category presets the results screen's title and category;
			// otherwise the whole result list goes to SelectCategory. Without a connection the
			// lists stay empty, so the else branch hands over an empty list.
			if (categorias.size() == 1) {
				SearchResults.title = categorias.get(0);
				SearchResults.hasCategoria = true;
				SearchResults.selectedCategoria = idsCategorias.get(0);
			} else {
				SelectCategory.results = new ArrayList<HashMap<String,String>>();
				SelectCategory.results = results_aux;
			}
         }
    }
    
    /**
     * Waits for a position from the listener in goLocationAutomatic, then turns it into a location
     * through GetFromCoords.
     */
    private class LocationAutomaticTask extends AsyncTask<Object,Object,Object> {
    	protected GetFromCoords getFromCoords;
        protected ProgressDialog progressDialog = new ProgressDialog(Homepage.this);
		protected double latitude, longitude;
		/**
		 * volatile so the background loop sees the write made by the listener and cancel code on
		 * the UI thread.
		 */
		protected volatile Boolean ready = false;

        @Override
        protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(Homepage.this)) {
				while (!ready) {
					// Nada..
				}
				getFromCoords = new GetFromCoords(Homepage.this);
				getFromCoords.setLatitude(latitude);
				getFromCoords.setLongitude(longitude);	
				getFromCoords.execute();
			} else
				noConnection = true;
        	return null;
        }
        
        @Override
        protected void onPreExecute() {
        	progressDialog.setMessage(getString(R.string.loading_gps));
            progressDialog.show();
            progressDialog.setCancelable(true);
        }

        @Override
        protected void onPostExecute(Object result) {
        	progressDialog.dismiss();
			if (noConnection) {
				connectionDialog.show();
				noConnection = false;
			} else if (!showAlerta && !getFromCoords.getShowAlerta()) {
				handlerGps.removeCallbacks(runnableGPS);
				if (getFromCoords.getNome().length() <= 0 || getFromCoords.getNome().equals("null")) {
					// localizacao default
					localizacao = new Localizacao(getString(R.string.default_id_loc),
							getString(R.string.default_nome_loc),
							getString(R.string.default_filhos_loc),
							getString(R.string.default_id_loc));
					localizacao.setIdPais(getString(R.string.default_id_father_loc));
				} else {
					localizacao = new Localizacao(getFromCoords.getId(), getFromCoords.getNome(), getFromCoords.getFilhos(), getFromCoords.getIdFather());
					localizacao.setIdPais(getFromCoords.getIdPais());
				}
				// The location is applied only when its id differs from the last applied one.
				if (!localizacao.getId().equals(prevLocalizacao.getId())) { 
					updateLocalizacao();
				} else
					localizacao = prevLocalizacao;
			} else {
	    		// Any error shows the alert; its message was set by whichever code flagged the
	    		// error.
	    		alertDialog.show();
				showAlerta = false;
			}
        }
    }


    /**
     * Loads the child regions to choose from and opens the manual location screen.
     */
    private class LocationManualTask extends AsyncTask<Object,Object,Object> {
        protected ProgressDialog progressDialog = new ProgressDialog(Homepage.this);
        private GetChildRegions getChildRegions;
        protected ArrayList<Localizacao> locs = new ArrayList<Localizacao>();
        protected ArrayList<String> nomes = new ArrayList<String>();
        protected ArrayList<Boolean> childrens = new ArrayList<Boolean>();
        protected ArrayList<Localizacao> parent_locs = new ArrayList<Localizacao>();
		/**
		 * Set when the task is created: the current location if it has children, otherwise its
		 * parent, so a leaf lists its siblings.
		 */
		String idLoc = localizacao.hasFilhos()?localizacao.getId():localizacao.getIdFather();

        @Override
        protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(Homepage.this)) {
				getChildRegions = new GetChildRegions(Homepage.this);
				getChildRegions.setIdLoc(idLoc);
				getChildRegions.execute();
			} else
				noConnection = true;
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
			if (noConnection) {
				connectionDialog.show();
				noConnection = false;
			} else if (showAlerta) {
				alertDialog.show();
				showAlerta = false;
			} else {
				nomes = getChildRegions.getNomes();
				childrens = getChildRegions.getChildrens();
				locs = getChildRegions.getLocs();
				parent_locs = getChildRegions.getParent_locs();
				// The nearest parent is put first, marked as having no children, so it can be
				// picked as a whole. Example: parents [Country, District] put District at index 0
				// ahead of the children.
				if (parent_locs.size() > 0) {
					nomes.add(0, parent_locs.get(parent_locs.size()-1).getNome());
					locs.add(0, new Localizacao(parent_locs.get(parent_locs.size()-1).getId(), parent_locs.get(parent_locs.size()-1).getNome(), "false", localizacao.getIdFather()));
					childrens.add(0, false);
				}

				// Results are handed over through static fields before the screen is started.
				ManualLocation.localizacoes.clear();
				ManualLocation.localizacoes.add(locs);
				ManualLocation.parent_locs = parent_locs;
				Adapter_Locations.localizacoes = nomes;
				Adapter_Locations.childrens = childrens;

				Intent itemintent = new Intent(getString(R.string.str_package)+".MANUALLOCATION");
				startActivity(itemintent);
			}
        }
    }

    /**
     * Runs the ad search prepared by search() and opens the results screen with the total count.
     */
    private class SearchTask extends AsyncTask<Object,Object,Object> {
    	protected ArrayList<Anuncio> arrayAnuncios = new ArrayList<Anuncio>();
        protected ProgressDialog progressDialog = new ProgressDialog(Homepage.this);
        int from = 0;

        @Override
        protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(Homepage.this)) {
				getAds.execute();
				arrayAnuncios = getAds.getAnuncios();
			} else
				noConnection = true;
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
			if (noConnection) {
				connectionDialog.show();
				noConnection = false;
			} else if (getAds.getShowAlerta())
	    		alertDialog.show();
			else {
				num_anuncios = getAds.getNumResultados();
				// Appends to the list that search() reset, and the results screen gets that same
				// list.
				anuncios.addAll(arrayAnuncios);
				SearchResults.anuncios = anuncios;

				Intent itemintent = new Intent(getString(R.string.str_package)+".SEARCHRESULTS");
				
				Bundle b = new Bundle();
				b.putInt("from", from);
				b.putInt("total", num_anuncios);
				b.putString("pesquisa", searchExpression);
				b.putString("analytics", analytics);
				itemintent.putExtra(Intent.EXTRA_INTENT, b);          

				startActivity(itemintent);
			}
        }
    }

    /**
     * Reloads aggregator and category counts after a location change, marking cells pending
     * meanwhile.
     */
    private class UpdateCountersTask extends AsyncTask<Object,Object,Object> {
    	
    	@Override
 		protected Object doInBackground(Object... arg0) {
			getCounters = new GetCounters(Homepage.this);
			getCounters.setApplicationKey(getString(R.string.ws_applicationKey));
			getCounters.execute();
			agregators = getCounters.getAgregators();

			getSearchCategoryCount.setLocalizacao(localizacao.getId());
			getSearchCategoryCount.setApplicationKey(getString(R.string.ws_applicationKey));
			getSearchCategoryCount.setSearchExpression("");
			getSearchCategoryCount.setEmailUserOwnerAds(emailUserOwnerAds);
			// Emptied before the call so a waiting CategoriesTask keeps waiting until new counts
			// arrive.
			results = new ArrayList<HashMap<String,String>>();
			results = getSearchCategoryCount.execute();
    		return null;
 		}

		@Override
		protected void onPreExecute() {
			// Every count becomes " " and the grid refreshes, so a CategoriesTask started now
			// waits for the new counts.
			agregators.clear();
			for (int i=0; i<quantidades.size(); i++)
				quantidades.set(i, " ");
			adapter_HomePage.notifyDataSetChanged();
		}      

		@Override
		protected void onPostExecute(Object empty) {
	    	// Each cell's count comes from the counter with the same id, "0" when none matches,
	    	// and the raw counts are summed. Example: counts 3 and 0 give total 3; no matches give
	    	// 0 and the dead-end dialog.
	    	int total = 0;
	    	for(int i=0; i<Homepage.ids.size(); i++) {
	    		String quantidade = "0";
	    		for(int k=0; k<agregators.size(); k++) {
	    			if(Homepage.ids.get(i).equals(agregators.get(k).get("IdAgregator"))) {
		    	    	quantidade = Utils.customFormat(Homepage.this, Double.parseDouble(agregators.get(k).get("NumberOfAds")));
	    	    		// The compound assignment converts the double sum back to int at each
	    	    		// step.
	    	    		total += Double.parseDouble(agregators.get(k).get("NumberOfAds"));
	    			}
	    		}
	        	quantidades.set(i, quantidade);
	        	adapter_HomePage.notifyDataSetChanged();
	    	}
	    	if (total == 0) {
	    		deadEndRegionDialog.setMessage(getString(R.string.dead_end_region1) + " " + localizacao.getNome() + getString(R.string.dead_end_region2));
	    		deadEndRegionDialog.show();
	    	}
		}
	}

    /**
     * Lets the user pick manual or automatic location, or cancel.
     */
    public class LocationDialog extends Dialog {
		Button btManual, btAutomatic;

		public LocationDialog(Context context)
    	{
    		super(context);
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
    		setContentView(R.layout.dialog_location);

    		// Width is 80% of the display width; e.g. 480 pixels gives 384.
    		int w = (int)(0.8*(double)getWindowManager().getDefaultDisplay().getWidth());
    		getWindow().setLayout(w, LinearLayout.LayoutParams.WRAP_CONTENT);
            
			Button btManual = (Button) findViewById(R.id.dialog_location_bt_manual);
			btManual.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				goLocationManual();
    			}
			});           

			Button btAutomatic = (Button) findViewById(R.id.dialog_location_bt_automatico);
			btAutomatic.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				goLocationAutomatic();
    			}
			});           

			Button btCancelar = (Button) findViewById(R.id.dialog_location_bt_cancel);
	        btCancelar.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				dismiss();
    			}
	        });
    	}
    }

	/**
	 * Overrides the inherited search hook with an empty body on this screen.
	 */
	@Override
	public void goSearch() {
	}

	/**
	 * Sets the typed text on the shared category-count service and starts CategoryTask, which
	 * reads the counts with that text.
	 */
	public void selectCategory() {
		EditText edit_search = (EditText)findViewById(R.id.homepage_edit_search);
		searchExpression = edit_search.getText().toString();

		getSearchCategoryCount.setLocalizacao(localizacao.getId());
		getSearchCategoryCount.setApplicationKey(getString(R.string.ws_applicationKey));
		getSearchCategoryCount.setSearchExpression(searchExpression);
		getSearchCategoryCount.setEmailUserOwnerAds(emailUserOwnerAds);

		final CategoryTask categoryTask = new CategoryTask();
		categoryTask.execute();

	  	categoryTask.progressDialog.setOnCancelListener(new OnCancelListener() {            
	  	    @Override           
	  	    public void onCancel(DialogInterface dialog) {
	  	    	categoryTask.cancel(true);
	  	    	categoryTask.progressDialog.dismiss();
	  	    }
	  	});
	}

    /**
     * readingHistoric stays true while the file is read and becomes false afterwards, even when
     * reading fails.
     */
    public void loadHistorico() {
    	Historico.readingHistoric = true;
    	// Fresh lists are assigned before the thread starts, so readers never see the previous
    	// contents.
    	Historico.historico = new ArrayList<HashMap<String,String>>();
    	Historico.idsHistorico = new ArrayList<String>();
	      Historico.anuncios = new ArrayList<Anuncio>();
		new Thread(){
			public void run(){
				try {
					FileInputStream orifile = openFileInput("historico.json");
					InputStreamReader in = new InputStreamReader(orifile, "UTF-8");
					BufferedReader br = new BufferedReader(in, 4096);
					String response = br.readLine();
					JSONArray historicoArray = new JSONArray(response);
					if (historicoArray != null)
						for (int i=0;i<historicoArray.length();i++)
							readIdsHistorico(historicoArray.getJSONObject(i));
				} catch (Exception e) {
				}
				Historico.readingHistoric = false;
			}
		}.start();
    }
    
    /**
     * Keeps only AdPubKey and Data; an entry missing either field is skipped.
     */
    public void readIdsHistorico(JSONObject jAd) {
    	if (jAd != null) {
    		try {
    			Map<String, String> registo = new HashMap<String, String>();
    			registo.put("AdPubKey", jAd.getString("AdPubKey"));
    			registo.put("Data", jAd.getString("Data"));
    			Historico.idsHistorico.add(jAd.getString("AdPubKey"));
    			Historico.historico.add((HashMap<String, String>) registo);
			} catch (Exception e) {}
    	}
    }

    /**
     * Reads the first line of emails.json as an array of objects with an Email field; an error
     * stops reading and keeps the emails already added.
     */
    public void loadEmails() {
    	emails = new ArrayList<String>();
    	new Thread(){
    		public void run(){
    	    	try {
    		    	FileInputStream orifile = openFileInput("emails.json");
    		        InputStreamReader in = new InputStreamReader(orifile, "UTF-8");
    		        BufferedReader br = new BufferedReader(in, 4096);
    		        String response;
    				response = br.readLine();
    		        JSONArray emailsArray = new JSONArray(response);
    				if (emailsArray != null) {
    					for (int i=0;i<emailsArray.length();i++) {
    						emails.add(emailsArray.getJSONObject(i).getString("Email"));
    					}
    				}
    			} catch (Exception e) {}
	    	}
    	}.start();
    }
}
