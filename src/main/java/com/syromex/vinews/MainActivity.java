/*
 * Provides the base screen behaviour shared by the app's activities. It builds a slide-out menu
 * with two groups, news and classified ads, and routes menu and options-menu choices to other
 * screens through intents. It also runs a login chain of web-service calls followed by a
 * favourites merge, and cycles MoPub banner and interstitial ads. Menu contents, the open flag,
 * the scroll position and the ad settings are static, so every screen that extends this class
 * shares them. onCreate must run first, and configLevelMenu must run before showLevelMenu or
 * hideLevelMenu. initPublicity fills the ad lists that setBanner, getOption and the interstitial
 * methods read.
 */
package com.syromex.vinews;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Adapters.Adapter_ContactsReceived;
import com.syromex.vinews.Anuncios.Anunciar.NewAd_Step1;
import com.syromex.vinews.Anuncios.Favoritos.Favoritos;
import com.syromex.vinews.Anuncios.Historico.Historico;
import com.syromex.vinews.Anuncios.Login.Login;
import com.syromex.vinews.Anuncios.Login.MyAds.ContactsReceived;
import com.syromex.vinews.Anuncios.Login.MyAds.EditPersonalDetails;
import com.syromex.vinews.Anuncios.Login.MyAds.MyAds;
import com.syromex.vinews.Anuncios.Login.MyAds.PersonalDetails;
import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Webservices.GetAd;
import com.syromex.vinews.Anuncios.Webservices.GetAds;
import com.syromex.vinews.Anuncios.Webservices.GetContactsReceived;
import com.syromex.vinews.Anuncios.Webservices.GetFavorites;
import com.syromex.vinews.Anuncios.Webservices.GetMyAds;
import com.syromex.vinews.Anuncios.Webservices.GetPersonalDetails;
import com.syromex.vinews.Anuncios.Webservices.Login_ws;
import com.syromex.vinews.Anuncios.Webservices.SaveFavorites;
import com.syromex.vinews.Noticias.LevelMenu.ExpandableListAdapter_LevelMenu;
import com.syromex.vinews.Noticias.MainActivityNoticias;
import com.syromex.vinews.Noticias.Objects.UtilsNews;
import com.syromex.vinews.PushNotifications.Webservices.GetNotificationsType;
import com.syromex.vinews.PushNotifications.Webservices.RegisterForPushNotifications;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends TrackedActivity implements MoPubInterstitial.MoPubInterstitialListener {
	/**********************************************************************************************************************************************************************
	************************************************************************MENU******************************************************************************
	**********************************************************************************************************************************************************************/
	protected final int timeAnim = 300;
	/**
	 * Optional receiver used by subclasses; onDestroy tries to unregister it and ignores the
	 * failure when it was never registered.
	 */
	protected BroadcastReceiver bReceiver;
	/**
	 * Shared error dialog; its message is set just before each show.
	 */
	public AlertDialog alertDialog;
	/**
	 * Dialog shown when there is no network; its first button opens the wireless settings.
	 */
	public AlertDialog connectionDialog;
	
	/**
	 * Parent layout holding both screen_layout and level_menu; the menu methods reorder these two
	 * children in it.
	 */
	protected RelativeLayout main_layout; 
	protected RelativeLayout screen_layout;
	protected LinearLayout level_menu;
	
	/**
	 * Static, so the same Configuration object is shared by every instance.
	 */
	public static Configuration config = new Configuration();
	
	/**
	 * Ids 0 to 7 are the classified-ads menu entries, and goMenu handles each of them directly.
	 */
	public static final int A_PESQUISAR = 0;
	public static final int A_FAVORITOS = 1;
	public static final int A_ANUNCIAR = 2;
	public static final int A_LOGIN = 3;
	public static final int A_HISTORICO = 4;
	public static final int A_CONFIGURACOES = 5;
	public static final int A_FEEDBACK = 6;
	public static final int A_SOBRE = 7;
	
	/**
	 * Ids 8 to 11 are the news entries; goMenu's default branch passes them on to the news
	 * activity.
	 */
	public static final int N_DESTAQUES = 8;
	public static final int N_ULTIMAS = 9;
	public static final int N_FAVORITOS = 10;
	public static final int N_PESQUISAR = 11;
	
	/**
	 * Per-instance flag: true while this screen's menu is slid open. onStop reads it.
	 */
	protected Boolean levelMenu_visible = false;
	
	/**
	 * Static flag; nothing in this class reads or writes it.
	 */
	public static Boolean appClosed = false;
	
	/**
	 * Intent most recently launched by a navigation method; it is overwritten on each call.
	 */
	public Intent itemintent;
	
	/**
	 * Both defaults are replaced in onCreate by localised patterns from resources.
	 */
	public static String formato_data = "dd/MM/yyyy HH:mm:ss";
	public static String formato_data_hora = "dd/MM/yyyy";
	
	/**
	 * Fixed notification id, so each login notification replaces the previous one instead of
	 * stacking.
	 */
	private static final int HELLO_ID = 1;
	
	/**
	 * Folder path built once at class load from external storage.
	 */
	public static String path = Environment.getExternalStorageDirectory().toString()+"/.syromex";
	
	/**
	 * Optional custom icon for the menu button; configLevelMenu applies it only when it is
	 * non-null.
	 */
	protected static Drawable ic_level_menu = null;
	
	/**
	 * Cleared by switchToNoticias when the user moves to the news side.
	 */
	public static Boolean firstSplash = true;
	
	/**
	 * Optional label overrides for the four news entries; initLevelMenu uses an override only when
	 * it is non-empty.
	 */
	public static String str_highlights = "";
	public static String str_latest = "";
	public static String str_favorites = "";
	public static String str_search = "";
	
	public static Bitmap bmp_highlights = null;
	public static Bitmap bmp_latest = null;
	public static Bitmap bmp_favorites = null;
	public static Bitmap bmp_search = null;
	
	/**
	 * Menu children, indexed [group][child]. Each map holds an "id", a "label" and a drawable
	 * "resource". It is parallel to modulos, which holds the group titles.
	 */
	protected static ArrayList<ArrayList<HashMap<String, Object>>> menus = new ArrayList<ArrayList<HashMap<String,Object>>>();
	protected static ArrayList<String> modulos = new ArrayList<String>();
	
	protected ExpandableListAdapter_LevelMenu adapter_leve_menu;
	/**
	 * Static, so the flag carries over to the next screen. When a choice is made with the menu
	 * open, the new screen's onResume replays the close animation.
	 */
	protected static Boolean levelMenu_opened = false;
	protected ExpandableListView list_level_menu;
	/**
	 * First visible row of the menu list, saved on each child click and restored when the menu
	 * reopens with no animation.
	 */
	protected static int scroll = 0;
	
	/**
	 * Page name sent to analytics; trackPageView sends nothing while it is empty.
	 */
	protected String analytics = "";
	
	protected BroadcastReceiver bReceiverKillAll;
	
	/**
	 * Count of swipes since the last interstitial; gerePublicidadeInterstitial compares it with
	 * numSwipBefPublicity.
	 */
	protected int numSwip = 0;
	
	/*********************Publicidade *************************/
	public static ArrayList<String> idsPubBanner;
	/**
	 * Ad unit ids for interstitials. Entries 0, 1 and 2 match the weights in ratios and are picked
	 * by getOption.
	 */
	public static ArrayList<String> idsPubInterstitial;
	/**
	 * Three integer weights used by getOption to choose index 0, 1 or 2 in the ad id lists.
	 */
	public static ArrayList<Integer> ratios;
	/**
	 * The defaults below are replaced by initPublicity. The times are in milliseconds.
	 */
	public static int numSwipBefPublicity = 5;
	public static int timeVisivelPub = 5000;
	public static int timeBetweenPub = 10000;
	final protected int timeAnimPub = 500;
	/**
	 * Vertical offset in pixels that moves the banner out of view.
	 */
	protected int posHidePub = 50;
	protected MoPubView mAdView;
	protected MoPubInterstitial interstitial;
	/**
	 * Runnables posted on handlerPub that slide the banner in and out; they are removed before
	 * each new post, so only one is pending at a time.
	 */
	protected Runnable runnableShowPub;
	protected Runnable runnableHidePub;
	protected Handler handlerPub;
	/*******************************************************/
	
	public void onCreate(Bundle savedInstanceState){
		// Two reusable dialogs are built here so background tasks can show them later by just
		// setting a message.
		super.onCreate(savedInstanceState);
		
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(R.string.adclip);
		alertDialog.setButton("Ok", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		connectionDialog = new AlertDialog.Builder(this).create();
		connectionDialog.setTitle(R.string.ooopsss);
		connectionDialog.setMessage(getString(R.string.error_connection));
		connectionDialog.setButton(getString(R.string.definicoes), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
				} catch (Exception e) {}
			}
		});
		connectionDialog.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		
		// Every instance registers for this action, so a single broadcast finishes every live
		// screen that extends this class.
		IntentFilter intentFilter =
				new IntentFilter();
				intentFilter.addAction("com.wow.AdClip.RESTART");
				bReceiverKillAll =
				new BroadcastReceiver() {@Override
					public void onReceive(Context context, Intent intent) {
						try
						{
						// The receiver unregisters itself before finishing. The later unregister
						// in onDestroy then throws, and that exception is swallowed there.
						unregisterReceiver(bReceiverKillAll);
						} catch (Exception e) {}
						finish();
					}
				};
				registerReceiver(bReceiverKillAll, intentFilter);
				
				// Date patterns come from resources, so each localisation can supply its own
				// format.
				formato_data = getString(R.string.formato_data);
				formato_data_hora = getString(R.string.formato_data_hora);
	}
	
	protected void switchToNoticias(int idMenu)
	{
		try{
			// Asks the classifieds home screen to close through its static handler; if that
			// handler is not set, the exception is ignored.
			Homepage.handlerCloseClassificados.sendEmptyMessage(0);
		} catch (Exception e){}
		
		firstSplash = false;
		// The news activity is started by action name. Its options travel in a Bundle stored under
		// the EXTRA_INTENT key: init is false, and idMenu is the news entry that was picked.
		itemintent = new Intent(getString(R.string.str_package) + ".MAINNOTICIAS");
		Bundle b = new Bundle();
		b.putBoolean("init", false);
		b.putInt("idMenu", idMenu);
		itemintent.putExtra(Intent.EXTRA_INTENT, b);
		startActivity(itemintent);
	}
	
	/**
	 * Chooses between the menu button and the publisher logo. Only when the has_noticias resource
	 * parses as true is the menu wired up.
	 */
	protected void configBotaoLevelMenu()
	{
		try
		{
		// Boolean.parseBoolean gives true only for the text "true" in any letter case; any other
		// value hides the menu button.
		if (Boolean.parseBoolean(getString(R.string.has_noticias)))
		{
			findViewById(R.id.bt_level_menu).setVisibility(View.VISIBLE);
			findViewById(R.id.image_publisher_logo).setVisibility(View.GONE);
			
			configLevelMenu();
		}
		else
		{
			findViewById(R.id.bt_level_menu).setVisibility(View.GONE);
			findViewById(R.id.image_publisher_logo).setVisibility(View.VISIBLE);
		}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Looks up the three layouts and the list, attaches listeners and the adapter, and starts with
	 * the menu hidden. Any exception leaves the menu partly configured with no error shown.
	 */
	protected void configLevelMenu()
	{
		try
		{
		if (Boolean.parseBoolean(getString(R.string.has_noticias)))
		{
			if (ic_level_menu != null)
				((ImageButton)findViewById(R.id.bt_level_menu)).setImageDrawable(ic_level_menu);
			
			main_layout = (RelativeLayout)findViewById(R.id.main_layout);
			screen_layout = (RelativeLayout)findViewById(R.id.screen_layout);
			level_menu = (LinearLayout)findViewById(R.id.level_menu);
			level_menu.setVisibility(View.GONE);
			
			findViewById(R.id.bt_level_menu).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					showLevelMenu(timeAnim);
					// The static flag is set after the open starts, so a choice made from this
					// point tells the next screen to replay the close.
					levelMenu_opened = true;
				}
			});
			
			findViewById(R.id.bt_hide_level_menu).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					hideLevelMenu(timeAnim);
					levelMenu_opened = false;
				}
			});
			findViewById(R.id.bt_hide_level_menu).setVisibility(View.GONE);
			
			list_level_menu = (ExpandableListView)level_menu.findViewById(R.id.level_menu_list);
			adapter_leve_menu = new ExpandableListAdapter_LevelMenu(this);
			list_level_menu.setAdapter(adapter_leve_menu);
			adapter_leve_menu.setChildren(menus);
			adapter_leve_menu.setGroups(modulos);
			
			// When the menu lists are still empty these groups do not exist yet, so failures here
			// are ignored.
			try
			{
			list_level_menu.expandGroup(0);
			list_level_menu.expandGroup(1);
			}catch(Exception e){}
			
			list_level_menu.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					// Stores the selection and the list scroll for the next screen, then
					// dispatches by the item's numeric id. Returning false leaves the default
					// click handling in place.
					setSelectedMenu(groupPosition, childPosition);
					
					scroll = list_level_menu.getFirstVisiblePosition();
					
					goMenu((Integer)menus.get(groupPosition).get(childPosition).get("id"));
					
					return false;
				}
			});
			
			adapter_leve_menu.notifyDataSetChanged();
		}
		}catch(Exception e){}
	}
	
	/**
	 * Called from onResume when the previous screen left the menu open. It shows the menu at once,
	 * then animates it closed, so the new screen appears to finish the close. Otherwise it hides
	 * the menu instantly.
	 */
	protected void updateLevelMenu(){
		try{
		if (menus.size() > 0)
		{
			if (levelMenu_opened)
			{
				showLevelMenu(0);
				hideLevelMenu(timeAnim);
			}
			else
			{
				hideLevelMenu(0);
			}
		}
		}catch(Exception e){}
		// Reset in every case, so the replay happens at most once per menu choice.
		levelMenu_opened = false;
	}
	
	/**
	 * Maps a menu id to a destination. Ids 0 to 7 open classified-ads screens, and any other id is
	 * passed to switchToNoticias.
	 */
	protected void goMenu(int idMenu)
	{
		itemintent = new Intent();
		switch(idMenu) {
		case A_FAVORITOS:
			goFavorites();
			break;
		case A_ANUNCIAR:
			goNewAd();
			break;
		case A_PESQUISAR:
			goSearch();
			break;
		case A_LOGIN:
			goLogin();
			break;
		case A_HISTORICO:
			// History opens straight away only when ads are already cached; otherwise
			// HistoricoTask loads them first and then opens the screen.
			if (Historico.anuncios.size() > 0)
				goHistory();
			else
				getAdsHistoric();
			break;
		case A_CONFIGURACOES:
			goConfig();
			break;
		case A_FEEDBACK:
			goFeedback();
			break;
		case A_SOBRE:
			goAbout();
			break;
		default:
			switchToNoticias(idMenu);
			break;
		}
	}
	

	
	/**
	 * Slides screen_layout horizontally from xInic to xFin over time milliseconds. With fillAfter
	 * the layout stays at its end position, and animationEnd then fixes the stacking or
	 * visibility.
	 */
	protected void gereLevelMenu(final RelativeLayout main_layout, final RelativeLayout screen_layout, final LinearLayout level_menu_layout, final int xInic, final int xFin, int time){
		AnimationSet animSet = new AnimationSet(true);
		animSet.setInterpolator(new AccelerateInterpolator());
		animSet.setFillAfter(true);
			
		TranslateAnimation transAnim = new TranslateAnimation(xInic, xFin, 0, 0);
		transAnim.setFillAfter(true);
		transAnim.setDuration(time);
		animSet.addAnimation(transAnim);
		
		screen_layout.setPadding(0,0,0,0);
		
		animSet.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationStart(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				animationEnd(main_layout, level_menu_layout, xInic, xFin);
			}
			public void onAnimationRepeat(Animation animation) {}});
		screen_layout.startAnimation(animSet);
	}
	
	/**
	 * Opening (xFin greater than xInic) brings the menu to the front so it receives touches.
	 * Closing hides the menu once the screen has slid back.
	 */
	protected void animationEnd(RelativeLayout main_layout, LinearLayout level_menu_layout, int xInic, int xFin)
	{
		if (xFin > xInic){
			main_layout.bringChildToFront(level_menu_layout);
		}
		else {
			level_menu.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Marks the child whose "id" matches. The break leaves only the inner loop, so the outer loop
	 * goes on to check the remaining groups.
	 */
	protected void setLevelMenuSelected(int id){
		for (int i = 0; i < menus.size(); i++){
			for (int j = 0; j < menus.get(i).size(); j++){
				if ((Integer)menus.get(i).get(j).get("id") == id){
					setSelectedMenu(i, j);
					break;
				}
			}
		}
	}
	
	/**
	 * The adapter reads these two positions to highlight the current entry. Failures, such as an
	 * adapter that was never created, are ignored.
	 */
	protected void setSelectedMenu(int groupPosition, int childPosition){
		try{
			adapter_leve_menu.selectedChildPos = childPosition;
			adapter_leve_menu.selectedGroupPos = groupPosition;
		
			adapter_leve_menu.notifyDataSetChanged();
		}catch(Exception e){}
	}
	
	/**
	 * Builds the menu lists on first use, makes the menu visible, positions the list, then slides
	 * the screen right. A time of 0 restores the saved scroll instead of jumping to the selected
	 * child.
	 */
	protected void showLevelMenu(int time){
		if (menus.size() == 0)
		{
			initLevelMenu();
			adapter_leve_menu.setChildren(menus);
			adapter_leve_menu.setGroups(modulos);
			adapter_leve_menu.notifyDataSetChanged();
		}
		
		level_menu.setVisibility(View.VISIBLE);
		
		if (time == 0)
		{
			list_level_menu.setSelection(scroll);
		
		}
		else
			list_level_menu.setSelectedChild(adapter_leve_menu.selectedGroupPos, adapter_leve_menu.selectedChildPos, true);
		
		// The screen slides by 83% of the display width, truncated; on a 480-pixel-wide display
		// that is 398 pixels.
		final int x = (int)(0.83 * getWindowManager().getDefaultDisplay().getWidth());
		gereLevelMenu(main_layout, screen_layout, level_menu, 0, x, time);
		
		findViewById(R.id.bt_hide_level_menu).setVisibility(View.VISIBLE);
		// The open button is disabled while the menu is open, so it cannot start a second open
		// animation.
		findViewById(R.id.bt_level_menu).setClickable(false);
		
		levelMenu_visible = true;
	}
	
	protected void hideLevelMenu(int time){
		// The screen layout is brought forward before sliding back, so it covers the menu during
		// the close.
		main_layout.bringChildToFront(screen_layout);
		
		final int x = (int)(0.83 * getWindowManager().getDefaultDisplay().getWidth());
		gereLevelMenu(main_layout, screen_layout, level_menu, x, 0, time);
		
		findViewById(R.id.bt_hide_level_menu).setVisibility(View.GONE);
		findViewById(R.id.bt_level_menu).setClickable(true);
		
		levelMenu_visible = false;
	}
	
	/**
	 * Replaces both static lists with new ones. Group 0 holds the news entries with ids 8 to 11;
	 * group 1 holds the ads entries with ids 0 to 7, in the order of modulos.
	 */
	protected void initLevelMenu(){
		Thread t = new Thread(){
			public void run(){
				modulos = new ArrayList<String>();
				menus = new ArrayList<ArrayList<HashMap<String, Object>>>();
				
				modulos.add(getString(R.string.news));
				modulos.add(getString(R.string.anuncios_cla));
				
				ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String,Object>>();
				HashMap<String, Object> item;
				item = new HashMap<String, Object>();
				item.put("id", N_DESTAQUES);
				item.put("label", str_highlights.length() > 0 ?  str_highlights : getString(R.string.highlights));
				item.put("resource", R.drawable.menu_destaques);
				items.add(item);
				item = new HashMap<String, Object>();
				item.put("id", N_ULTIMAS);
				item.put("label", str_latest.length() > 0 ?  str_latest : getString(R.string.latest));
				item.put("resource", R.drawable.menu_ultimas);
				items.add(item);
				item = new HashMap<String, Object>();
				item.put("id", N_FAVORITOS);
				item.put("label", str_favorites.length() > 0 ?  str_favorites : getString(R.string.favorites));
				item.put("resource", R.drawable.menu_favorites);
				items.add(item);
				item = new HashMap<String, Object>();
				item.put("id", N_PESQUISAR);
				item.put("label", str_search.length() > 0 ?  str_search : getString(R.string.search));
				item.put("resource", R.drawable.menu_pesquisar);
				items.add(item);
				menus.add(items);
				
				items = new ArrayList<HashMap<String,Object>>();
				item = new HashMap<String, Object>();
				item.put("id", A_PESQUISAR);
				item.put("label", getString(R.string.search));
				item.put("resource", R.drawable.menu_pesquisar);
				items.add(item);
				item = new HashMap<String, Object>();
				item.put("id", A_FAVORITOS);
				item.put("label", getString(R.string.favorites));
				item.put("resource", R.drawable.menu_favorites);
				items.add(item);
				item = new HashMap<String, Object>();
				item.put("id", A_ANUNCIAR);
				item.put("label", getString(R.string.new_ad));
				item.put("resource", R.drawable.menu_anunciar);
				items.add(item);
				item = new HashMap<String, Object>();
				item.put("id", A_LOGIN);
				item.put("label", getString(R.string.login));
				item.put("resource", R.drawable.menu_login);
				items.add(item);
				item = new HashMap<String, Object>();
				item.put("id", A_HISTORICO);
				item.put("label", getString(R.string.history));
				item.put("resource", R.drawable.menu_historico);
				items.add(item);
				item = new HashMap<String, Object>();
				item.put("id", A_CONFIGURACOES);
				item.put("label", getString(R.string.config));
				item.put("resource", R.drawable.menu_configuracoes);
				items.add(item);
				item = new HashMap<String, Object>();
				item.put("id", A_FEEDBACK);
				item.put("label", getString(R.string.feedback));
				item.put("resource", R.drawable.menu_feedback);
				items.add(item);
				item = new HashMap<String, Object>();
				item.put("id", A_SOBRE);
				item.put("label", getString(R.string.about));
				item.put("resource", R.drawable.menu_sobre);
				items.add(item);
				menus.add(items);
			}
		};
		// run() is called directly rather than start(), so the lists are fully built on the
		// calling thread before showLevelMenu hands them to the adapter.
		t.run();
		System.gc();
	}
	
	/**
	 * Styles the menu header and body from configuration keys read by UtilsNews.
	 */
	protected void customizeLevelMenu(){
		UtilsNews.setFont("MSBTitleCellType", "MSBTitleCellStyle", "MSBTitleCellColor", "", "MSBTitleCellSize", (TextView)findViewById(R.id.level_menu_field_publisher));
		UtilsNews.setStateListDrawable("", "", "", "MSBTitleCellImage", "MSBTitleCellTopColor", "MSBTitleCellBottomColor", "", findViewById(R.id.level_menu_layout_publisher), this);
		UtilsNews.setStateListDrawable("", "", "", "MSBImage", "MSBTopColor", "MSBBottomColor", "", findViewById(R.id.level_menu_layout_principal), this);
	}
	
	protected void setAnalyticsString(){
		trackPageView();
	}
	
	protected void trackPageView(){
		if (analytics.length() > 0)
			EasyTracker.getTracker().trackPageView(analytics);
	}
	
	/**
	 * The menu state is updated before analytics and before the superclass resume.
	 */
	protected void onResume(){
		if (levelMenu_opened){
			updateLevelMenu();
		}
		
		setAnalyticsString();
		super.onResume();
	}
	
	protected void onStop(){
		super.onStop();
		
		// Closes the menu without animation when leaving, so this screen is not shown with the
		// menu still open when it returns.
		if (levelMenu_visible){
			hideLevelMenu(0);
		}
	}
	
	/**
	 * Each release is wrapped separately, so a receiver or ad view that was never created does not
	 * stop the rest.
	 */
	protected void onDestroy()
	{
		super.onDestroy();
		try{
		unregisterReceiver(bReceiverKillAll);
		}catch(Exception e){}
		try{
		unregisterReceiver(bReceiver);
		}catch(Exception e){}
		
		try{
		mAdView.destroy();
		}catch(Exception e){}
		try{
		interstitial.destroy();
		}catch(Exception e){}
		
		numSwip = 0;
	}

	/**********************************************************************************************************************************************************************
	************************************************************************ACTION BAR******************************************************************************
	**********************************************************************************************************************************************************************/
	 public boolean onCreateOptionsMenu(Menu menu) { 
	        getMenuInflater().inflate(R.menu.menu, menu);
	        return true;
	    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (Homepage.userToken.length() > 0)
			menu.findItem(R.id.bt_login).setTitle(Login.user_name);
		else
			menu.findItem(R.id.bt_login).setTitle(R.string.login);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		itemintent = new Intent();
		switch (item.getItemId()) {case R.id.bt_search:
			goSearch();
		break;
		case R.id.bt_favorites: 
			goFavorites();
			break;
		case R.id.bt_new_ad: 
			goNewAd();
			break;
		case R.id.bt_login: 
			goLogin();
			break;
		case R.id.bt_history: 
			if (Historico.anuncios.size() > 0)
				goHistory();
			else
				getAdsHistoric();
			break;
		case R.id.bt_config: 
			goConfig();
			break;
		case R.id.bt_help:
			goHelp();
			break;
		case R.id.bt_feedback:
			goFeedback();
			break;
		case R.id.bt_about:
			goAbout();
			break;
		}
		return true;
	}
	
	public void goSearch(){
		// The search screen's intent is a static field owned by Homepage; the methods below follow
		// the same pattern with their own classes.
		itemintent = Homepage.intent;
		goAway(itemintent);
	}
	
	public void goFavorites(){
		itemintent = Favoritos.intent;
		goAway(itemintent);
	}
	
	public void goNewAd(){
		 itemintent = NewAd_Step1.intent;
		 goAway(itemintent);
	}
	
	public void goLogin(){
		 itemintent = Login.intent;
		 goAway(itemintent);
	}
	
	public void goHistory(){
		 itemintent = Historico.intent;
		 goAway(itemintent);
	}
	
	public void goConfig(){
		// Settings, help, feedback and about are started by action name, built from the package
		// string resource.
		itemintent = new Intent(getString(R.string.str_package) + ".CONFIG");
		goAway(itemintent);
	}
	
	public void goHelp(){
		itemintent = new Intent(getString(R.string.str_package) + ".AJUDA");
		goAway(itemintent);
	}
	
	
	public void goFeedback(){
		itemintent = new Intent(getString(R.string.str_package) + ".FEEDBACK");
		goAway(itemintent);
	}
	
	public void goAbout(){
		itemintent = new Intent(getString(R.string.str_package) + ".SOBRE");
		goAway(itemintent);
	}
	
	
	/**
	 * REORDER_TO_FRONT brings an existing instance of the target forward instead of creating
	 * another. When the menu was open, the screen switch is also done without a transition
	 * animation. Any failure to start is ignored.
	 */
	protected void goAway(Intent itemintent){
		try{
			if (levelMenu_opened)
				itemintent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			else
				itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
			 startActivity(itemintent);
		}catch(Exception e){}
	}
	
	/**
	 * execute() runs onPreExecute on this thread, so the progress dialog already exists when the
	 * cancel listener is attached. Cancelling the task means onPostExecute does not run, so the
	 * history screen is not opened.
	 */
	private void getAdsHistoric() {
			final HistoricoTask historicoTask = new HistoricoTask();
			historicoTask.execute();
			historicoTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					historicoTask.cancel(true);
					historicoTask.progressDialog.dismiss();
				}
			});
	}
	
	
	/**
	 * Loads the first page of recently viewed ads in the background, then opens the history
	 * screen, or shows the connection dialog when offline.
	 */
	private class HistoricoTask extends AsyncTask<Object, Object, Object> {
		private ProgressDialog progressDialog=new ProgressDialog(MainActivity.this);
		private Boolean noConnection = false;
		private Boolean showAlerta = false;
		public HistoricoTask() {}
		
		private GetAds getAds;
		
		protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(MainActivity.this)) {
				// Waits for the history ids to finish loading elsewhere before reading them.
				while (Historico.readingHistoric){}
				
				if (Historico.idsHistorico.size() > 0) {
					// The page size is the smaller of 10 and the number of stored ids; with 4 ids,
					// page_size is 4.
					int page_size = 10;
					if (Historico.idsHistorico.size() < 10) page_size = Historico.idsHistorico.size();
					getAds = new GetAds(MainActivity.this);
					getAds.setLocalizacao(Homepage.localizacao.getId());
					getAds.setApplicationKey(getString(R.string.ws_applicationKey));
		        	getAds.executeHistoric(0, page_size);
		        	
					
				}
			}
			else
				noConnection = true;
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
		protected void onPostExecute(Object result){
			
			progressDialog.dismiss();
			if (noConnection)
			{
				connectionDialog.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
			}
			else if (showAlerta){
				alertDialog.setMessage(getString(R.string.erro_webservices));
				alertDialog.show();
			}
			else {
	
				// Results are stored only when a request was made. The history screen opens either
				// way, possibly with an empty list.
				if (Historico.idsHistorico.size() > 0) {
					Historico.anuncios = getAds.getAnuncios();
				}
				
				goHistory();
			}
		}
	}
	
	/*********************************************************************************************************************************************************************
	****************************************************************************LOGIN*************************************************************************************
	**********************************************************************************************************************************************************************/
	
	public void onLoginSuccess() {}
	
	/**
	 * Runs four web-service calls in a fixed order: login, personal details, my ads, contacts
	 * received. Each call runs only when the one before it raised no alert and reported success.
	 * On success the results are copied into static fields of other screens.
	 */
	public class LoginTask extends AsyncTask<Object, Object, Object> {
		/**
		 * email and password must be set by the caller before execute().
		 */
		public String email;
		public String password;
		public  ProgressDialog progressDialog=new ProgressDialog(MainActivity.this);
		private Boolean noConnection = false;
		private Boolean showAlerta = false;
		private Boolean success = false;
		/**
		 * Holds the error code of the last call that ran, which onPostExecute maps to a message.
		 */
		private int error_code;
		private String notificacao = "";
		
		private Login_ws login_ws;
		
		private GetPersonalDetails getPersonalDetails;
		private GetMyAds getMyAds;
		private GetContactsReceived getContactsReceived;
		
		public LoginTask() {}
		
		protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(MainActivity.this)) {
				login_ws.setApplicationKey(getString(R.string.ws_applicationKey));
				login_ws.setEmail(email);
				login_ws.setPassword(password);
				login_ws.execute();
				showAlerta = login_ws.getShowAlerta();
				success = login_ws.getSuccess();
				// Each step overwrites showAlerta, success and error_code, so after a failure they
				// describe the step that failed.
				error_code = login_ws.getErrorCode();
				
				if (!showAlerta && success) {
					getPersonalDetails.setApplicationKey(getString(R.string.ws_applicationKey));
					getPersonalDetails.setUserToken(login_ws.getUserToken());
					getPersonalDetails.execute();
					showAlerta = getPersonalDetails.getShowAlerta();
					success = getPersonalDetails.getSuccess();
					error_code = getPersonalDetails.getErrorCode();
					
					if (!showAlerta && success) {
						getMyAds.setApplicationKey(getString(R.string.ws_applicationKey));
						getMyAds.setUserToken(login_ws.getUserToken());
						// Empty strings and page "1" are passed as request parameters.
						getMyAds.setCategoryList("");
						getMyAds.setIdOrderBy("");
						getMyAds.setPage("1");
						getMyAds.setResultsPerPage("");
						getMyAds.setAdReference("");
						getMyAds.setCreationDate("");
						getMyAds.setExpirationDate("");
						getMyAds.setStatus("0");
						getMyAds.setAdReference("");
						getMyAds.setGetDetails(false);
						getMyAds.execute();
						showAlerta = getMyAds.getShowAlerta();
						success = getMyAds.getSuccess();
						error_code = getMyAds.getErrorCode();
						
						if (!showAlerta && success) {
							getContactsReceived.setApplicationKey(getString(R.string.ws_applicationKey));
							getContactsReceived.setUserToken(login_ws.getUserToken());
							getContactsReceived.setAdPublicKey("");
							getContactsReceived.execute();
							showAlerta = getContactsReceived.getShowAlerta();
							success = getContactsReceived.getSuccess();
							error_code = getContactsReceived.getErrorCode();
						}
					}
				}
			}
			else {
				noConnection = true;
			}
			return null;
		}
		@Override
		protected void onPreExecute() {
			// The service objects are created here on the UI thread, before doInBackground uses
			// them.
			login_ws = new Login_ws();
			getPersonalDetails = new GetPersonalDetails();
			getPersonalDetails.setContext(MainActivity.this);
			getMyAds = new GetMyAds(MainActivity.this);
			getContactsReceived = new GetContactsReceived(MainActivity.this);
			
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);
			noConnection = false;
		}
		@Override
		protected void onPostExecute(Object result){
			
			progressDialog.dismiss();
			if (noConnection)
			{
				connectionDialog.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
			}
			else if (showAlerta){
				alertDialog.setMessage(getString(R.string.erro_webservices));
				alertDialog.show();
			}
			else if (success) {
				// Storing the token marks the user as logged in for onPrepareOptionsMenu and is
				// needed before push registration, which reads it.
				Homepage.userToken = login_ws.getUserToken();
				sendRegistrationIdToServer();
				
				Utils.addEmail(email);
				Utils.saveEmails(MainActivity.this);
				
				// Builds the notification text from the unread-contact count and the
				// ads-to-activate count. When both are present they are joined as "contacts text,
				// ads text"; when one count is zero only the other text appears.
				notificacao += (getContactsReceived.getToRead() > 0) ?  getResources().getQuantityString(R.plurals.numberOfContactsToRead, getContactsReceived.getToRead(), getContactsReceived.getToRead()) : "";
				
				String str1 = "";
				if (getMyAds.getNumResultados() > 0) str1 = getResources().getQuantityString(R.plurals.numberOfAdsToActivate, getMyAds.getNumResultados(), getMyAds.getNumResultados());
				
				notificacao += notificacao.length() > 0 && str1.length() > 0 ? ", " + str1 : str1;
				
				ContactsReceived.contacts = new ArrayList<>();
				ContactsReceived.contacts = getContactsReceived.getContacts();
				
				MyAds.to_read = getContactsReceived.getToRead();
				
				PersonalDetails.personal_details = getPersonalDetails.getPersonal_details();
				EditPersonalDetails.personal_details = getPersonalDetails.getPersonal_details();
				Login.user_name = PersonalDetails.personal_details.get("Name");
				
				// Short-name example: "Ana Silva" becomes "Ana" because its first word has 3 to 9
				// characters. "Jo Silva" keeps the full name because "Jo" is only 2 characters.
				String [] aux_name = Login.user_name.split(" ");
				if (aux_name.length > 0 && aux_name[0].length() > 2 && aux_name[0].length() < 10)
					Login.user_name = aux_name[0];
				
				MyAds.to_activate = getMyAds.getNumResultados();
				
				Adapter_ContactsReceived.contacts = getContactsReceived.getContacts();
				MyAds.to_read = getContactsReceived.getToRead();
				
				// When the device already holds local favourites, the user chooses whether to
				// upload them. Both choices then finish login and fetch the server favourites.
				if (Homepage.idsFavoritos.size() > 0){
					AlertDialog mergeDialog = new AlertDialog.Builder(MainActivity.this).create();
					mergeDialog.setTitle(R.string.favorites);
					mergeDialog.setMessage(getString(R.string.merge_favorites));
					mergeDialog.setButton(getString(R.string.yes), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							// The upload runs on its own thread and is not waited for before the
							// server favourites are fetched.
							uploadFavoritos();
							onLoginSuccess();
							obtemFavoritos();
						}
					});
					mergeDialog.setButton2(getString(R.string.no), new DialogInterface.OnClickListener(){
						public void  onClick(DialogInterface dialog, int which) {
							onLoginSuccess();
							obtemFavoritos();
						}
					});
					mergeDialog.show();
				}
				else {
					onLoginSuccess();
					obtemFavoritos();
				}
				
				if (notificacao.length() > 0)
					notifyUser(notificacao);
			}
			else {
				String error_msg = getString(R.string.erro_webservices);
				try{
					// Looks up a string resource named error_code_ followed by the code through
					// reflection; with code 3 it reads R.string.error_code_3. getInt ignores its
					// argument for a static field. When no such resource exists, the generic
					// web-service message stays.
					int id = R.string.class.getField("error_code_"+error_code).getInt(new Integer(0));
					error_msg  = getString(id);
				}
				catch(Exception e){}
				
				alertDialog.setMessage(error_msg);
				alertDialog.show();
			}
		}
	}
	
	/**
	 * Posts a sound notification with the user's name in the ticker. Tapping it launches the
	 * FROMNOTIFICATION action, and FLAG_AUTO_CANCEL removes the notification.
	 */
	private void notifyUser(String msg){
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.publisher;
		CharSequence tickerText = getString(R.string.hello) + " " + Login.user_name;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		Context context = getApplicationContext();
		CharSequence contentTitle = getString(R.string.app_name);
		CharSequence contentText = msg;
		Intent notificationIntent = new Intent(getString(R.string.str_package) + ".FROMNOTIFICATION");
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(HELLO_ID, notification);
	}
	
	/**
	 * Sends the local favourites as {"Favorites":[{"AdPublicKey":id,"Order":n,"Comment":""},...]}.
	 * Order counts from 1 in list order, so two ids get orders 1 and 2.
	 */
	private void uploadFavoritos() {
		Thread upload = new Thread() {
			@Override
			public void run() {
				JSONObject jFavorites = new JSONObject();
				try {
					JSONArray arrayFavorites = new JSONArray();
					int order = 1;
					for (String idFav : Homepage.idsFavoritos) {
						JSONObject favorite = new JSONObject();
						favorite.put("AdPublicKey", idFav);
						favorite.put("Order", order);
						favorite.put("Comment", "");
						arrayFavorites.put(favorite);
						order++;
					}
					jFavorites.put("Favorites", arrayFavorites);
				}
				catch(Exception e){}
				
				SaveFavorites saveFavorites = new SaveFavorites();
				saveFavorites.setApplicationKey(getString(R.string.ws_applicationKey));
				saveFavorites.setFavorites(jFavorites.toString());
				saveFavorites.execute();
			}
		};
		upload.start();
	}
	
	/**
	 * Fetches the server's favourites and merges any that are missing locally into the grouped
	 * favourites, then saves the result.
	 */
	private void obtemFavoritos() {
		new UpdateFavoritosTask().execute();
	}
	
	/**
	 * Starts one thread per server favourite to download its full ad. Only favourites not already
	 * held locally are downloaded. The background thread waits until every download thread has
	 * reported back.
	 */
	private class UpdateFavoritosTask extends AsyncTask<Object, Object, Object> {
		private GetFavorites getFavorites;
		private ArrayList<Anuncio> arrayFavoritos = new ArrayList<Anuncio>();
		private Boolean noConnection = false;
		private ProgressDialog progressDialog=new ProgressDialog(MainActivity.this);
		/**
		 * Incremented on the background thread and decremented through handler messages. It counts
		 * downloads that have not yet reported.
		 */
		private volatile int num_fav_updating = 0;
		
		protected Object doInBackground(Object... params) {
			if (Utils.checkConnection(MainActivity.this)) {
				getFavorites = new GetFavorites();
				getFavorites.setApplicationKey(getString(R.string.ws_applicationKey));
				getFavorites.execute();
				
				for(int i = 0 ; i < getFavorites.getTotalAdsFound(); i++) {
					final int pos = i;
					// at most about 10 downloads run at the same time
					while (num_fav_updating > 10){}
					// Each started thread sends exactly one message, even when it skips or fails,
					// so the count always returns to zero.
					synchronized (this) { num_fav_updating++; }
					
					Thread update = new Thread(){
						public void run(){
							try{
							if (!Homepage.idsFavoritos.contains(getFavorites.getArrayFavorites().get(pos).get("AdPublicKey"))) {
								GetAd getAd = new GetAd(MainActivity.this);
								getAd.setApplicationKey(getString(R.string.ws_applicationKey));
								getAd.setAdPublickey(getFavorites.getArrayFavorites().get(pos).get("AdPublicKey"));
								Anuncio anuncio = getAd.execute();
								synchronized (arrayFavoritos) { arrayFavoritos.add(anuncio); }
							}}
							catch(Exception e){}
							handler.sendEmptyMessage(0);
						}
					};
					update.start();
				}
				// The handler was created in onPreExecute on the UI thread, so its decrements run
				// on that thread's looper while this loop waits.
				while (num_fav_updating > 0){}
			}
			return null;
		}
		
		private Handler handler;
		@Override
		protected void onPreExecute() {
			handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					synchronized (UpdateFavoritosTask.this) { num_fav_updating--; }
				}
			};
			
			// Login.loadingFavoritesFromServer stays true from here until onPostExecute, covering
			// the whole download.
			Login.loadingFavoritesFromServer = true;
			noConnection = false;
		}
		@Override
		protected void onPostExecute(Object result) { 
			progressDialog.dismiss();
			if (!noConnection) {
				// Each new ad goes into the group named after its subcategory, and a new group is
				// created the first time a subcategory appears.
				for (Anuncio fav : arrayFavoritos) {
					if (!Homepage.idsFavoritos.contains(fav.getAdPubKey())) {
						Homepage.idsFavoritos.add(fav.getAdPubKey());
						if (Favoritos.groups.contains(fav.getSubCategoryName())) {
							int pos = Favoritos.groups.indexOf(fav.getSubCategoryName());
							Favoritos.favoritos.get(pos).add(fav);
						}
						else {
							Favoritos.groups.add(fav.getSubCategoryName());
							Favoritos.favoritos.add(new ArrayList<Anuncio>());
							Favoritos.favoritos.get(Favoritos.favoritos.size() -1).add(fav);
						}
					}
				}
			}
			
			Login.loadingFavoritesFromServer = false;
			saveFavoritos();
		}
	}
	
	/**
	 * Flattens every group into one JSON array of ad objects. On a background thread it overwrites
	 * favoritos.json in app-private storage; write errors are ignored.
	 */
	public void saveFavoritos() {
		Thread save = new Thread() {
			public void run() {
				JSONArray favoritosArray = new JSONArray();
				try {
					for (int i = 0; i < Favoritos.favoritos.size(); i++) { 
						for (int k = 0; k < Favoritos.favoritos.get(i).size(); k++) {
							favoritosArray.put(Favoritos.favoritos.get(i).get(k).getjAd());
						}
					}
					
					 FileOutputStream fOut = openFileOutput("favoritos.json", MODE_PRIVATE);
		          	 OutputStreamWriter osw = new OutputStreamWriter(fOut); 
		          	 osw.write(favoritosArray.toString());
		          	 osw.flush();
		          	 osw.close();
				}catch(Exception e){}
			}
		};
		save.start();
	}
	
	/**
	 * Registers the device for push messages on a background thread. It first fetches the
	 * notification types, then registers for each type that requires login.
	 */
	public void sendRegistrationIdToServer() {
		Thread thread = new Thread() {
			public void run() {
				GetNotificationsType getNotificationsType = new GetNotificationsType();
        		getNotificationsType.setApplicationKey(getString(R.string.ws_applicationKey));
        		getNotificationsType.setLanguage(getString(R.string.ws_language));
        		getNotificationsType.execute();
        		
        		JSONArray jItems = new JSONArray();
        		jItems = getNotificationsType.getjItems();
        		String typeOfNotification = "";
        		// Joins the ids of those types with commas; types 2 and 5 give "2,5". Items that
        		// cannot be parsed are skipped.
        		for (int i = 0; i < jItems.length(); i++) {
        			try {
	        			if (jItems.getJSONObject(i).getBoolean("RequiresLogin"))
	        				typeOfNotification += typeOfNotification.length() > 0 ? "," + jItems.getJSONObject(i).getString("Id") : jItems.getJSONObject(i).getString("Id");
	        			
        			} catch (JSONException e) {}
        		}
				
				RegisterForPushNotifications registerForPushNotifications = new RegisterForPushNotifications();
				registerForPushNotifications.setApplicationKey(getString(R.string.ws_applicationKey));
				registerForPushNotifications.setLanguage(getString(R.string.ws_language));
				registerForPushNotifications.setUserToken(Homepage.userToken);
				// The user token, device token and registration id are read from Homepage's static
				// fields at the moment this thread runs.
				registerForPushNotifications.setIdPlataform("1");
				registerForPushNotifications.setDeviceToken(Homepage.deviceToken);
				registerForPushNotifications.setTypeOfNotification(typeOfNotification);
				registerForPushNotifications.setUserRegistrationId(Homepage.registrationId);
				registerForPushNotifications.execute();
			}
		};
		thread.start();
	}
	

	/*********************************************************************************************************************************************************************
	****************************************************************************PUBLICIDADE*********************************************************************************
	**********************************************************************************************************************************************************************/

	public void initPublicity()
	{
		// The three weights come from configuration; a missing or non-numeric value becomes 0
		// through getValue.
		ratios = new ArrayList<Integer>();
		ratios.add(getValue("PRNewsUT"));
		ratios.add(getValue("PRNewsPA"));
		ratios.add(getValue("ADNewsUT"));
				
		idsPubBanner = new ArrayList<String>();
		idsPubBanner.add(MainActivityNoticias.getConfigValue("SDKKNewsUT3"));
		idsPubBanner.add(MainActivityNoticias.getConfigValue("SDKKNewsPA3"));
		idsPubBanner.add(MainActivityNoticias.getConfigValue("SDKKNewsPAD3"));
				
		idsPubInterstitial = new ArrayList<String>();
		idsPubInterstitial.add(MainActivityNoticias.getConfigValue("SDKKNewsUT2"));
		idsPubInterstitial.add(MainActivityNoticias.getConfigValue("SDKKNewsPA2"));
		idsPubInterstitial.add(MainActivityNoticias.getConfigValue("SDKKNewsPAD2"));
				
		// Configuration gives these times in seconds and they are stored in milliseconds; a value
		// of 10 becomes 10000.
		timeBetweenPub = getValue("BannerPopupDisplayTimeInterval") * 1000;
		timeVisivelPub = getValue("BannerPopupCloseTime") * 1000;
				
		try{
		// The previous swipe threshold is kept when the configured value is missing or not a
		// number.
		numSwipBefPublicity = Integer.valueOf(MainActivityNoticias.getConfigValue("NumSwipBefPublicity"));
			}catch(Exception e){}
	}
			
	/**
	 * Returns the configured integer, or 0 when the value is missing or cannot be parsed.
	 */
	protected int getValue(String key)
	{
		int i = 0;
		try{
			i = Integer.valueOf(MainActivityNoticias.getConfigValue(key));
		}catch(Exception e){}
		return i;
	}
	
	/**
	 * Starts the banner cycle. The first zero-length hide triggers the first load. Each load or
	 * failure schedules a show after timeBetweenPub, each show schedules a hide after
	 * timeVisivelPub, and each hide loads the next ad.
	 */
	protected void gerePublicidadeBanner() {
		mAdView = (MoPubView) findViewById(R.id.adview);
		setBanner();
				
		showHideAd(0, posHidePub, 0);
		
		runnableShowPub = new Runnable(){
			public void run(){
				showHideAd(posHidePub, 0, timeAnimPub);
			}
		};
						
		runnableHidePub = new Runnable(){
			public void run(){
				showHideAd(0, posHidePub, timeAnimPub);
			}
		};
						
						handlerPub = new Handler();
									
		mAdView.setOnAdLoadedListener(new MoPubView.OnAdLoadedListener(){
			@Override
			public void OnAdLoaded(MoPubView mpv) {
				// Pending show and hide callbacks are cleared first, so only the newly posted show
				// is pending.
				handlerPub.removeCallbacks(runnableShowPub);
				handlerPub.removeCallbacks(runnableHidePub);
									
				handlerPub.postDelayed(runnableShowPub, timeBetweenPub);
			}});
							
			mAdView.setOnAdFailedListener(new MoPubView.OnAdFailedListener(){
								
				@Override
				public void OnAdFailed(MoPubView m) {
					handlerPub.removeCallbacks(runnableShowPub);
					handlerPub.removeCallbacks(runnableHidePub);
										
					handlerPub.postDelayed(runnableShowPub, timeBetweenPub);
				}});
	}
		
	/**
	 * Chooses the banner ad unit with getOption. Errors, such as an empty id list, are printed and
	 * leave the unit unchanged.
	 */
	protected void setBanner()
	{
		try{
			if (mAdView == null)
				mAdView = (MoPubView) findViewById(R.id.adview);
			
			   mAdView.setAdUnitId(idsPubBanner.get(getOption()));
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Weighted random choice. With weights 2, 3 and 5, n is drawn from 0 to 9: n below 2 gives 0,
	 * n below 5 gives 1, and anything else gives 2. When all weights are 0, nextInt(0) throws and
	 * 0 is returned.
	 */
	protected int getOption()
	{
		if (ratios != null && ratios.size() > 2)
		{
			try {
				Random randomGenerator = new Random();
				
				int i = ratios.get(0) + ratios.get(1);
				int n = randomGenerator.nextInt( i + ratios.get(2));
				
				if (n < ratios.get(0))
					return 0;
					else if (n < ratios.get(0) + ratios.get(1))
						return 1;
						else
							return 2;
			}
			catch(Exception e)
			{
				return 0;
			}
		}
		
		return 0;
	}
	
	/**
	 * Slides the banner vertically from yInic to yFin. A downward move (yInic less than yFin) is a
	 * hide: it picks a unit, loads a new ad and removes the view. An upward move is a show: it
	 * schedules the hide after timeVisivelPub.
	 */
	protected void showHideAd(final int yInic, final int yFin, int time){
		mAdView.setVisibility(View.VISIBLE);
		
		AnimationSet animSet = new AnimationSet(true);
		animSet.setInterpolator(new AccelerateInterpolator());
		animSet.setFillAfter(true);
		
		TranslateAnimation transAnim = new TranslateAnimation(0, 0, yInic, yFin);
		transAnim.setFillAfter(true);
		transAnim.setDuration(time);
		animSet.addAnimation(transAnim);
		
		mAdView.setPadding(0,0,0,0);
		
		animSet.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationStart(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				
				if (yInic < yFin)
				{
					setBanner();
					mAdView.loadAd();
					mAdView.setVisibility(View.GONE);
				}
				else
				{
					handlerPub.removeCallbacks(runnableShowPub);
					handlerPub.removeCallbacks(runnableHidePub);
					
					handlerPub.postDelayed(runnableHidePub, timeVisivelPub);
				}
				}
			public void onAnimationRepeat(Animation animation) {}
		});
		mAdView.startAnimation(animSet);
	}
	
	/*********************************************************************************************************************************************************************
	***********************************************************************PUBLICIDADE INTERSTITIAL**************************************************************************
	**********************************************************************************************************************************************************************/
	

	protected void gerePublicidadeInterstitial() {
		// Counts swipes; with a threshold of 5, the fifth call loads an interstitial, and
		// setPublicidadeInterstitial resets the count.
		numSwip++;
		if (numSwip >= numSwipBefPublicity)
			setPublicidadeInterstitial();
	}
    
    protected void setPublicidadeInterstitial()
    {
    	numSwip = 0;
    	// The ad unit is chosen by the same weighted choice as the banner.
    	interstitial = new MoPubInterstitial(this, idsPubInterstitial.get(getOption()));
    	interstitial.setListener(this);
        interstitial.load();
    }
    
	@Override
	public void OnInterstitialLoaded() {
		 // The interstitial is shown as soon as it finishes loading, when the SDK reports it
		 // ready.
		 if (interstitial.isReady()) {
	            interstitial.show();
	        }
	}

	@Override
	public void OnInterstitialFailed() {}
	
	/**
	 * getOption returns only 0, 1 or 2, so one of the three cases always creates the interstitial
	 * before the listener is attached.
	 */
	protected void gerePublicidadeInterstitial_Splash()
	{
		switch(getOption())
		{
		case 0:
			
			interstitial = new MoPubInterstitial(this, MainActivityNoticias.getConfigValue("SDKKNewsUT"));
			break;
			
		case 1:
			interstitial = new MoPubInterstitial(this, MainActivityNoticias.getConfigValue("SDKKNewsPA"));
			break;
			
		case 2:
			interstitial = new MoPubInterstitial(this, MainActivityNoticias.getConfigValue("SDKKNewsPAD"));
			break;
		}
		interstitial.setListener(this);
		interstitial.load();
	}
}
