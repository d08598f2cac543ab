/*
 * Shows the signed-in user's own ads in an expandable list with one group per ad status, and lets
 * the user sort, filter and change those ads. A full reload (updateScreen → GetMyAdsTask in
 * refreshAll mode) fetches a count for each status and the first page of the first selected status
 * that has ads. Later pages are fetched one group at a time through getNextAds, either when a
 * group is expanded or when something posts to handlerNextAds. Category, sort and filter choices
 * come back from other screens through static fields, handlerFromSelectCategory and
 * onActivityResult, and each accepted change ends in updateScreen. Long-pressing an ad opens a
 * context menu whose actions run as AsyncTasks; each shows a progress dialog and reports errors in
 * the shared connection and alert dialogs. The flags actualizandoLista and actualizacaoPendente
 * make sure only one list load runs at a time.
 */
package com.syromex.vinews.Anuncios.Login.MyAds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Adapters.Adapter_Order;
import com.syromex.vinews.Anuncios.Adapters.ExpandableListAdapter_Favoritos;
import com.syromex.vinews.Anuncios.Adapters.ExpandableListAdapter_MyAds;
import com.syromex.vinews.Anuncios.Login.Login;
import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Objects.Estado;
import com.syromex.vinews.Anuncios.Objects.Field;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.Anuncios.Pesquisar.Order;
import com.syromex.vinews.Anuncios.Pesquisar.SelectCategory;
import com.syromex.vinews.Anuncios.Webservices.ChangeAdStatus;
import com.syromex.vinews.Anuncios.Webservices.GetCategoryFields;
import com.syromex.vinews.Anuncios.Webservices.GetContactsReceived;
import com.syromex.vinews.Anuncios.Webservices.GetMyAds;
import com.syromex.vinews.Anuncios.Webservices.GetMyAdsCategoryCount;
import com.syromex.vinews.Anuncios.Webservices.GetMyAdsSortOptions;
import com.syromex.vinews.Anuncios.Webservices.GetMyAdsStatusCount;
import com.syromex.vinews.Anuncios.Webservices.GetMyContentProviders;
import com.syromex.vinews.Anuncios.Webservices.GetSearchFilters;
import com.syromex.vinews.Anuncios.Webservices.SetContentProviderAuthorization;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyClassifiedAds extends MainActivity {
	
	/**
	 * Status ids, compared with Estado.getIdStatus() to decide which context menu items an ad
	 * gets. The values do not follow lifecycle order: EXPIRED is "2" and PAUSE is "3".
	 */
	public static final String PREACTIVE = "0";
	public static final String PLAY = "1";
	public static final String PAUSE = "3";
	public static final String EXPIRED = "2";
	public static final String STOP = "5";
	
	/**
	 * FRAUD only enables the "contacts received" item. PENDING enables stop, edit and the two
	 * content-provider authorization items.
	 */
	public static final String FRAUD = "4";
	public static final String PENDING = "6";
	
	/**
	 * Action names sent in the "Action" field of the ChangeAdStatus request built by
	 * ChangeAdStatusTask.
	 */
	public static final String STR_PLAY = "Play";
	public static final String STR_PAUSE = "Pause";
	public static final String STR_STOP = "Stop";
	public static final String STR_RENEW = "Renew";
	

	/**
	 * actualizandoLista is true while a GetMyAdsTask is running. During that time updateScreen
	 * only sets actualizacaoPendente, and handlerNextAds skips paging. The task clears the flag
	 * when it ends or is cancelled, and then replays one pending refresh if there is one.
	 */
	private Boolean actualizandoLista = false;
	private Boolean actualizacaoPendente = false;
	
	/**
	 * One web service object shared by GetMyAdsTask and authorizeProviderTask. Each of them sets
	 * its query parameters and calls execute, and the results are read back through getAnuncios,
	 * getNumResultados and getShowAlerta.
	 */
	private GetMyAds getMyAds;
	private GetMyAdsTask getMyAdsTask;
	/**
	 * currentAd and currentGroup are the child and group positions of the ad last long-pressed;
	 * onCreateContextMenu sets them. The expand listener and actualizaGruposVisiveis also move
	 * currentGroup to the open group. Both start at -1.
	 */
	private int currentAd = -1;
	private int currentGroup = -1;
	
	/**
	 * selectedCategoria is the category label shown in the subtitle, idCategoria is the id sent as
	 * the category list, and idOrderBy is the sort id returned by the ORDER screen.
	 */
	private String selectedCategoria = "";
	private String idCategoria = "";
	private String idOrderBy = "";
	
	/**
	 * prevIdCategoria holds the category that was in place before the latest pick. It starts as a
	 * marker value that cannot equal the initial empty idCategoria, so the first pick always
	 * counts as a change and cleared filters are not reused.
	 */
	private String prevIdCategoria = "n0n3s3l3ct3d@sentinel";
	
	/**
	 * Group and category positions of the last pick, sent back to SelectCategory so it can open
	 * with them preselected. -1 means nothing has been picked yet.
	 */
	private int pre_selected_grupo = -1;
	private int pre_selected_categoria = -1;
	
	/**
	 * Per-category ad counts filled by GetCountersTask and handed to SelectCategory.results.
	 */
	private ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
	
	/**
	 * go_to records whether the category handler should continue into the sort screen or the
	 * filter screen. ORDER and FILTER double as the request codes checked in onActivityResult.
	 */
	int go_to = 0;
	private final int ORDER = 0;
	private final int FILTER = 1;
	
	private ListOptionsDialog listOptionsDialog;
	private AlertDialog dialogFilter_Sort;
	
	/**
	 * estados holds every status. grupos holds the subset shown as list groups. Both lists hold
	 * the same Estado objects, so a count or ad list changed through one list is seen through the
	 * other.
	 */
	public static ArrayList<Estado> grupos = new ArrayList<Estado>();
	public static ArrayList<Estado> estados = new ArrayList<Estado>();
	
	private ExpandableListView adslist;
	private ExpandableListAdapter_MyAds adapter;
	
	/**
	 * Total number of ads across the shown groups, printed in the subtitle by updateSubtitulo.
	 */
	public static int num_resultados = 0;
	
	private TextView subtitulo;
	
	/**
	 * Static handlers that other classes post to. onCreate replaces them with handlers bound to
	 * this instance.
	 */
	public static Handler handlerNextAds = new Handler();
	public static Handler handlerActualizaAnuncios = new Handler();
	
	public static Handler handlerFromSelectCategory = new Handler();
	
	/**
	 * filtros is the filter text shown in the subtitle. jsonFilters is the filter payload sent to
	 * the web services.
	 */
	public static String filtros = "";
	public static String jsonFilters = "";
	private String extra_expresion = "";
	private String id_region = "";
	
	/**
	 * Decides which of the two empty-state texts actualizaGruposVisiveis shows when no group is
	 * visible.
	 */
	public static int totalResultsFound = 0;
	
	private Resources res;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_ads_my_classified_ads);

		// Stores in Login.intent the action string that opens this screen.
		Login.intent = new Intent(getString(R.string.str_package)+".MYCLASSIFIEDADS");
		
		// Creating a task here gives onPause a non-null task to cancel even before any load has
		// run.
		getMyAdsTask = new GetMyAdsTask();
		
		getMyAds = new GetMyAds(this);
		getMyAds.setApplicationKey(this.getString(R.string.ws_applicationKey));
		getMyAds.setUserToken(Homepage.userToken);
		
		subtitulo = ((TextView)findViewById(R.id.my_classified_ads_text_num_results));
		
		res = getResources();
		
		filtros = "";
		jsonFilters = "";
		
		// Clears the cached filter definitions. With filtrosPri empty, the first getFilters call
		// fetches them again through FiltersTask.
		FilterMyAds.filtrosPri = new ArrayList<>();
		FilterMyAds.filtrosSec = new ArrayList<>();
		FilterMyAds.checksFiltros = "";
		
		adapter = new ExpandableListAdapter_MyAds(this);
		
		adslist = (ExpandableListView)findViewById(R.id.my_classified_ads_list);
		
		// grupos starts as every status in estados that reports itself visible, in estados order.
		grupos = new ArrayList<Estado>();
		
		for(Estado e : estados){
			if(e.isVisivel())
				grupos.add(e);
		}

		updateSubtitulo();

		ExpandableListAdapter_MyAds.groups = grupos;
		adslist.setAdapter(adapter);
		
		// Only one group stays open at a time: expanding a group collapses the one recorded in
		// currentGroup.
		adslist.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener(){
			public void onGroupExpand(int groupPosition) {
				
				if(currentGroup != groupPosition)
					adslist.collapseGroup(currentGroup);
				
				// Loads page one only when the group has no ads cached but the server reported
				// some. For example, 0 cached and 7 found triggers a fetch, while 10 cached and 25
				// found does not, because later pages come through handlerNextAds.
				if(grupos.get(groupPosition).getAnuncios().size()<grupos.get(groupPosition).getResultsFoud() && grupos.get(groupPosition).getAnuncios().size()==0)
					getNextAds(groupPosition,false);

				currentGroup = groupPosition;
			}
		
		});
		
		adslist.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){

			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				goAnuncio(groupPosition,childPosition);
				// Returning false lets the list keep its default click handling after the detail
				// screen is opened.
				return false;
			}	
		});
		
		// Enables the long-press menu built in onCreateContextMenu for ads in this list.
		registerForContextMenu(adslist);
		
		// Expanding group 0 fires the expand listener, which may load the group's first page.
		if(grupos.size()>0)
			adslist.expandGroup(0);
		
		/*------------------------------------------------- LISTENER ORDENAR/FILTRAR ------------------------------------------------ */
		
		dialogFilter_Sort = new AlertDialog.Builder(this).create();
 		// Shown by goFilter and goOrder when no category is chosen yet. "Select" opens the
 		// category picker, and handlerFromSelectCategory then continues to sort or filter
 		// according to go_to.
 		dialogFilter_Sort.setButton(getString(R.string.select), new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				goSelectCategory();
			}
 			
 		});
 		
 		dialogFilter_Sort.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				
			}
 			
 		});
 		
 		// Runs when a category has been picked. The comparison is made before prevIdCategoria and
 		// idCategoria are moved along. Example: prev is the marker, id is "", and the pick is
 		// "12". The marker differs from "", so the filters are cleared; prev becomes ""; id
 		// becomes "12". Then getOrders or getFilters sees "12" differ from "" and fetches fresh
 		// options.
 		handlerFromSelectCategory = new Handler(){
			
			public void handleMessage(Message msg){
				Bundle b = msg.getData();
				if(b!=null){
					if(!prevIdCategoria.equals(idCategoria)){
						filtros = "";
						jsonFilters = "";
						extra_expresion = "";
					}
					
					prevIdCategoria = idCategoria;
					
					pre_selected_grupo = b.getInt("current_grupo");
					pre_selected_categoria = b.getInt("current_categoria");
					
					idCategoria = b.getString("idCategoria");
					selectedCategoria = b.getString("categoria");
					
					// The region used for searches resets to the user's country each time a
					// category is picked.
					id_region = Homepage.localizacao.getIdPais();
				}
				
				// Continues into whichever screen the user asked for before being sent to pick a
				// category.
				if(go_to==ORDER)
					getOrders();
				else
					getFilters();
				
			}
			
		};
		
		// msg.arg1 carries the group position. The request is dropped while another load is
		// running, so the same page is not asked for twice.
		handlerNextAds = new Handler(){
			public void handleMessage(Message msg){
				int g = msg.arg1;
				
				if(!actualizandoLista)
					getNextAds(g,false);
			}
		};
		
		// Adjusts counts after an ad moves to another status. inc is added to the source group,
		// and the PREACTIVE count shown elsewhere is refreshed. If the target status is selected,
		// its cached ads are cleared (so they are fetched again when expanded) and its count
		// changes by -inc. Otherwise the overall total and that status's count both change by inc.
		// Without data, group 0, state "0" and inc 1 are used.
		handlerActualizaAnuncios = new Handler(){
			
			public void handleMessage(Message msg){
				int grupoActual = 0;
				String state = "0";
				int inc = 1;
				
				Bundle b = msg.getData();
				
				if(b!=null){
					grupoActual = b.getInt("grupoActual");
					state = b.getString("state");
					inc = b.getInt("inc");
				}
				
				grupos.get(grupoActual).setResultsFoud(grupos.get(grupoActual).getResultsFoud()+inc);
				actualizaPreactivos(grupoActual);
				
				Boolean contains = false;
				int index = 0;
				
				for(int i=0; i<estados.size(); i++){
					if(estados.get(i).getIdStatus().equals(state) && estados.get(i).getSeleccionado()){
						contains = true;
						index = i;
						break;
					}
				}
				
				if(contains){
					estados.get(index).getAnuncios().clear();
					estados.get(index).setResultsFoud(estados.get(index).getResultsFoud()+inc*(-1));
				}else{
					num_resultados += inc;
					
					for(Estado e : estados){
						if(e.getIdStatus().equals(state))
							e.setResultsFoud(e.getResultsFoud()+inc);
					}
				}
				
			}
			
		};
		
		/*------------------------------------------------- ORDENAR + FILTRAR ------------------------------------------------ */
		
		listOptionsDialog = new ListOptionsDialog(this);
		
		// The "clear filters" button is shown only when a category is set, because without a
		// category there is nothing to clear.
		findViewById(R.id.my_classified_ads_bt_opcoes).setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				if(idCategoria.length()>0)
					listOptionsDialog.findViewById(R.id.dialog_list_options_bt_show).setVisibility(View.VISIBLE);
				else
					listOptionsDialog.findViewById(R.id.dialog_list_options_bt_show).setVisibility(View.GONE);
				
				listOptionsDialog.show();
			}
			
		});
		
		gerePublicidadeBanner();
		
		//REGISTER RECEIVER
		IntentFilter intentFilter = new IntentFilter();
		// goLogin broadcasts this same action, so the receiver sends the user back to the MYADS
		// screen.
		intentFilter.addAction("com.wow.AdClip.GOMYADS");
		
		bReceiver = new BroadcastReceiver(){

			public void onReceive(Context context, Intent intent) {
				goBack();
			}
			
		};

		registerReceiver(bReceiver, intentFilter);
		
		// Fetches per-category counts in the background so the category picker has them ready.
		getCounters();
		
		configBotaoLevelMenu();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		   
	    // Only the first back press, not key repeats, leaves through goBack, which unregisters the
	    // receiver and brings MYADS to the front.
	    if (keyCode == KeyEvent.KEYCODE_BACK  && event.getRepeatCount() == 0) {
	    	goBack();
	    	
	        return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	protected void onPause(){
		super.onPause();
		
		// Cancelling the task also runs onCancelled, which clears actualizandoLista. Any
		// exception, for example from a dialog that is no longer attached, is ignored.
		try{
			getMyAdsTask.cancel(true);
			if(getMyAdsTask.progressDialog.isShowing())
				getMyAdsTask.progressDialog.dismiss();
		}catch(Exception e){}
		
	}
	
	protected void onResume(){
		super.onResume();
		// Rebuilds the groups from estados and rebinds the adapter, keeping the status that was
		// open before still expanded.
		actualizaGruposVisiveis();

		adapter.notifyDataSetChanged();
		
		setLevelMenuSelected(A_LOGIN);
	}
	
	public void onWindowFocusChanged(boolean hasFocus){
		
		if(hasFocus){
			// View widths are known only after layout. The side fields are shown only when the
			// subtitle text is wider than the results layout that holds it.
			if(findViewById(R.id.my_classified_ads_text_num_results).getWidth()>findViewById(R.id.my_classified_ads_layout_results).getWidth()){
				findViewById(R.id.my_classified_ads_field_left).setVisibility(View.VISIBLE);
				findViewById(R.id.my_classified_ads_field_right).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.my_classified_ads_field_left).setVisibility(View.INVISIBLE);
				findViewById(R.id.my_classified_ads_field_right).setVisibility(View.INVISIBLE);
			}
		}
		
	}
	
	
	protected void onDestroy(){
		super.onDestroy();
		
		try{
			unregisterReceiver(bReceiverKillAll);
		}catch(Exception e){}
	}
	
	private void goBack(){
		
		// unregisterReceiver throws IllegalArgumentException if the receiver is already
		// unregistered, which can happen when both the back key and the broadcast lead here; that
		// exception is swallowed.
		try{
			unregisterReceiver(bReceiver);
		}catch(Exception e){}
		
		Intent itemintent = new Intent(getString(R.string.str_package)+".MYADS");
		// Brings an existing MYADS activity to the front instead of stacking a new one.
		itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		startActivity(itemintent);
		finish();
	}
	
	/**
	 * Clears category, sort, filters and region, restores the marker value, and reselects every
	 * status except the last two in estados. For example, with 7 statuses, indexes 0–4 are
	 * selected and 5–6 are not. It then reloads the list.
	 */
	private void resetScreen(){
		filtros = "";
		jsonFilters = "";
		extra_expresion = "";
		
		idOrderBy = "";
		idCategoria = "";
		selectedCategoria = "";
		
		prevIdCategoria = "n0n3s3l3ct3d@sentinel";
		
		pre_selected_grupo = -1;
		pre_selected_categoria = -1;
		
		id_region = "";
		
		for(int i=0; i<estados.size();i++){
			if(i<estados.size()-2){
				estados.get(i).setSeleccionado(true);
			}else{
				estados.get(i).setSeleccionado(false);
			}
		}
		
		updateScreen();
	}
	
	/**
	 * Loads the next page of one group. The page number comes from the Estado and is advanced in
	 * onPostExecute after a successful load. With checkGrupos true, the visible groups are rebuilt
	 * afterwards.
	 */
	private void getNextAds(int pos, Boolean checkGrupos){
		actualizandoLista = true;
		// A fresh task is needed because an AsyncTask instance can execute only once.
		getMyAdsTask = new GetMyAdsTask();
		getMyAdsTask.estado = grupos.get(pos).getIdStatus();
		getMyAdsTask.page = Integer.toString(grupos.get(pos).getPage());
		getMyAdsTask.pos = pos;
		getMyAdsTask.checkGrupos = checkGrupos;
		
		getMyAdsTask.execute();
		
		// execute runs onPreExecute on the calling UI thread before returning, so the dialog
		// exists by the time this listener is attached. Cancelling the dialog cancels the load.
		getMyAdsTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

			public void onCancel(DialogInterface dialog) {
				getMyAdsTask.cancel(true);
				getMyAdsTask.progressDialog.dismiss();
			}
			
		});
	}
	
	private void updateSubtitulo(){
		// Builds "<count> <plural noun>" and, when any search context exists, appends " <para>
		// '<category>, <expression>, <filters>'". For example, with 3 results, category "Cars",
		// expression "red" and no filters, the text ends in 'Cars, red'.
		String msg = Utils.customFormat(this, num_resultados * 1.0) + " " + res.getQuantityString(R.plurals.numberOfResultados, num_resultados, num_resultados);
		
		String str = "";
		
		str += selectedCategoria;
		str += extra_expresion.length()>0 ? ", " + extra_expresion : "";
		// Adds ", " before the filter text only when something already precedes it; otherwise the
		// filter text stands alone.
		str += filtros.length()>0 ? str.length()>0 ? ", " + filtros : filtros : "";
		
		msg += str.length()>0 ? " " + getString(R.string.para) + " " + "'" + str + "'" : "";
		
		subtitulo.setText(msg);
	}
	
	/**
	 * Remembers the status id of the open group, rebuilds grupos from the visible statuses, and
	 * reopens the group with the same id, falling back to index 0. When no group is visible, it
	 * swaps the list for the empty-state texts instead.
	 */
	private void actualizaGruposVisiveis(){
		if(grupos.size()>0){
			String idGrupoSelected = grupos.get(currentGroup).getIdStatus();

			currentGroup = 0;

			grupos = new ArrayList<Estado>();

			for(Estado e : estados){
				if(e.isVisivel()){
					grupos.add(e);
					if(idGrupoSelected.equals(e.getIdStatus())){
						currentGroup = grupos.indexOf(e);
					}
				}
			}

			// The adapter reads its groups from a static field, so that field must be pointed at
			// the new list before the adapter is attached.
			adapter = new ExpandableListAdapter_MyAds(this);
			ExpandableListAdapter_MyAds.groups = grupos;
			adslist.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			if(currentGroup>=0 && currentGroup<grupos.size())
				adslist.expandGroup(currentGroup);

			findViewById(R.id.my_classified_ads_layout_no_results).setVisibility(View.GONE);
			findViewById(R.id.my_classified_ads_layout_results).setVisibility(View.VISIBLE);
		}else{
			if(totalResultsFound>0){
				((TextView)findViewById(R.id.my_classified_ads_no_results_field1)).setText(R.string.no_ads1);
				((TextView)findViewById(R.id.my_classified_ads_no_results_field2)).setText(R.string.info_ads1);
			}else{
				((TextView)findViewById(R.id.my_classified_ads_no_results_field1)).setText(R.string.no_ads);
				((TextView)findViewById(R.id.my_classified_ads_no_results_field2)).setText(R.string.info_ads);
			}

			findViewById(R.id.my_classified_ads_layout_no_results).setVisibility(View.VISIBLE);
			findViewById(R.id.my_classified_ads_layout_results).setVisibility(View.GONE);
		}
	}
	
	private void goAnuncio(int groupPosition,int childPosition){
		// Opens the detail screen with the ad's positions and the same status, category, sort,
		// filters, expression and region that produced the list.
		Intent itemintent = new Intent(getString(R.string.str_package)+".MYCLASSIFIEDADDETAILS");
		Bundle b = new Bundle();
		
		b.putInt("currentAd", childPosition);
		b.putInt("currentGroup", groupPosition);
		b.putString("estado", grupos.get(groupPosition).getIdStatus());
		b.putString("idCategoria", idCategoria);
		b.putString("idOrderBy", idOrderBy);
		b.putString("jsonFilters", jsonFilters);
		b.putString("searchExpression", extra_expresion);
		b.putString("region", id_region);
		b.putInt("from", 72);
		
		itemintent.putExtra(Intent.EXTRA_INTENT, b);
		startActivity(itemintent);
	}
	
	/*----------------------------------------------------------------- FILTROS -----------------------------------------------------------------*/
	
	private void goFilter(){
		// go_to is set first so that, if the user has to pick a category, the category handler
		// continues into filters.
		go_to = FILTER;
		
		listOptionsDialog.dismiss();
		
		if(idCategoria.length()>0)
			getFilters();
		else{
			dialogFilter_Sort.setTitle(getString(R.string.filter));
			dialogFilter_Sort.setMessage(getString(R.string.no_category_filter));
			dialogFilter_Sort.show();
		}
	}
	
	private void getFilters(){
		// Reuses the cached filter definitions only if some are loaded and the category has not
		// changed since they were fetched. Otherwise FiltersTask fetches them and then opens the
		// filter screen itself.
		if(FilterMyAds.filtrosPri.size()>0 && idCategoria.equals(prevIdCategoria)){
			Intent itemintent = new Intent(getString(R.string.str_package)+".FILTERMYADS");
			Bundle b = new Bundle();
			b.putString("extra_expresion", extra_expresion);
			
			b.putString("idOrderBy", idOrderBy);
			b.putString("idCategoria", idCategoria);
			
			itemintent.putExtra(Intent.EXTRA_INTENT, b);
			
			startActivityForResult(itemintent,FILTER);
		}else{
			FiltersTask filtersTask = new FiltersTask();
			filtersTask.execute();
			
			filtersTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

				public void onCancel(DialogInterface dialog) {
					filtersTask.cancel(true);
					filtersTask.progressDialog.dismiss();
				}

			});
		}
	}
	
	/*----------------------------------------------------------------- ORDEM -----------------------------------------------------------------*/
	
	private void goOrder(){
		go_to = ORDER;
		
		listOptionsDialog.dismiss();
		
		if(idCategoria.length()>0)
			getOrders();
		else{
			dialogFilter_Sort.setTitle(getString(R.string.order));
			dialogFilter_Sort.setMessage(getString(R.string.no_category_sort));
			dialogFilter_Sort.show();
		}
	}
	
	private void getOrders(){
		// Same reuse rule as getFilters, using Order.keys as the cache of sort options.
		if(Order.keys.size()>0 && idCategoria.equals(prevIdCategoria)){
			Intent itemintent = new Intent(getString(R.string.str_package)+".ORDER");
			Bundle b = new Bundle();
			b.putInt("goto", 1);
			
			itemintent.putExtra(Intent.EXTRA_INTENT, b);
			
			startActivityForResult(itemintent,ORDER);
		}else{
			TaskOrder task_order = new TaskOrder();
			task_order.execute();

			task_order.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

				public void onCancel(DialogInterface dialog) {
					task_order.cancel(true);
					task_order.progressDialog.dismiss();
				}

			});
		}
	}
	
	/*----------------------------------------------------------------- ESCOLHER CATEGORIA -----------------------------------------------------------------*/

	private void goSelectCategory(){
		// Hands the per-category counts from GetCountersTask to the picker through its static
		// field.
		SelectCategory.results = results;
		
		Intent itemintent = new Intent(getString(R.string.str_package)+".SELECTCATEGORY");
		Bundle b = new Bundle();
		b.putInt("option", 3);
		b.putInt("grupo", pre_selected_grupo);
		b.putInt("categoria", pre_selected_categoria);

		itemintent.putExtra(Intent.EXTRA_INTENT, b);
		itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		startActivity(itemintent);
	}
	
/*----------------------------------------------------------------- RESULTADO -----------------------------------------------------------------*/
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		
		// An OK result from the sort screen stores the new order id, and one from the filter
		// screen stores the expression and region; either way the list reloads. Any other result
		// reloads only if the category changed with the last pick. For example, picking category
		// "12" and then backing out of the sort screen still applies "12".
		if(resultCode==RESULT_OK){
			if(requestCode==ORDER){
				if(data!=null){
					Bundle b= data.getExtras();
					if(b!=null){
						idOrderBy = b.getString("orderby");
					}
				}
			}else{
				if(requestCode==FILTER){
					if(data!=null){
						Bundle b= data.getExtras();
						if(b!=null){
							extra_expresion = b.getString("extra_expresion");
							id_region = b.getString("region");
						}
					}
				}
			}
			
			updateScreen();
		}else{
			if(!idCategoria.equals(prevIdCategoria))
				updateScreen();
		}
	}
	
	/**
	 * If a load is already running, the refresh is deferred: the running task calls updateScreen
	 * again when it finishes or is cancelled.
	 */
	private void updateScreen(){
		if(actualizandoLista){
			actualizacaoPendente = true;
			return;
		}
		
		actualizandoLista = true;
		
		final GetMyAdsTask getMyAdsTask = new GetMyAdsTask();
		
		// A refreshAll load on page "1" rebuilds every count and shows the progress dialog;
		// checkGrupos makes it rebuild the visible groups at the end.
		getMyAdsTask.refreshAll = true;
		getMyAdsTask.page = "1";
		getMyAdsTask.creationDate = "";
		getMyAdsTask.expirationDate = "";
		getMyAdsTask.adReference = "";
		getMyAdsTask.checkGrupos = true;
		
		getMyAdsTask.execute();
		
		getMyAdsTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

			public void onCancel(DialogInterface dialog) {
				getMyAdsTask.cancel(true);
				getMyAdsTask.progressDialog.dismiss();
			}

		});
	}
	
	/**
	 * Loads ads in one of two modes. In refreshAll mode it fetches the status counts plus one
	 * status's first page. Otherwise it fetches page page of status estado for group position pos.
	 * Results stay in task fields until onPostExecute applies them on the UI thread.
	 */
	private class GetMyAdsTask extends AsyncTask<Object,Object, Object>{

		private ProgressDialog progressDialog = new ProgressDialog(MyClassifiedAds.this);
		private Boolean noConnection = false;
		private Boolean showAlerta = false;
		
		private String estado = "";
		private String page = "0";
		private int pos = 0;
		private String creationDate = "";
		private String expirationDate = "";
		private String adReference = "";
		private Boolean refreshAll = false;
		
		private ArrayList<Estado> grupos_aux = new ArrayList<Estado>();
		private int total = 0;
		private Boolean checkGrupos = false;
		private ArrayList<HashMap<String, String>> statuses;
		private int[] resultados;
		private Estado estadoComAnuncios = null;
		
		protected Object doInBackground(Object[] params) {

			// Without a connection, only noConnection is set, and onPostExecute shows the
			// connection dialog.
			if(Utils.checkConnection(MyClassifiedAds.this)){
				
				getMyAds.setCategoryList(idCategoria);
				getMyAds.setIdOrderBy(idOrderBy);
				getMyAds.setPage(page);
				getMyAds.setSearchExpression(extra_expresion);
				// Ten ads per page; actualizaEstados uses the same page size when it rewinds a
				// group.
				getMyAds.setResultsPerPage("10");
				getMyAds.setCreationDate(creationDate);
				getMyAds.setExpirationDate(expirationDate);
				getMyAds.setAdReference(adReference);
				getMyAds.setJsonFilters(jsonFilters);
				getMyAds.setIdRegion(id_region);
				
				if(refreshAll){
					GetMyAdsStatusCount getMyAdsStatusCount = new GetMyAdsStatusCount(MyClassifiedAds.this);
					getMyAdsStatusCount.setApplicationKey(getString(R.string.ws_applicationKey));
					getMyAdsStatusCount.setCategoryList(idCategoria);
					getMyAdsStatusCount.setJsonFilters(jsonFilters);
					getMyAdsStatusCount.setIdRegion(id_region);
					getMyAdsStatusCount.setSearchExpression(extra_expresion);
					getMyAdsStatusCount.execute();
					
					statuses = getMyAdsStatusCount.getStatuses();
					
					Boolean hasAds = false;
					
					grupos_aux = new ArrayList<Estado>();
					resultados = new int[estados.size()];
					int indice = 0;
					
					// For each status, takes its "ResultsFound" count, using 0 if the status is
					// missing or the number does not parse. The first selected status with ads
					// gets its first page fetched. Example: PLAY 4 selected, PAUSE 0, EXPIRED 2
					// selected gives ads for PLAY, grupos_aux [PLAY, EXPIRED] and total 6.
					for(Estado e : estados){
						
						int numResultados = 0;
						for(HashMap<String, String> status : statuses){
							if(e.getIdStatus().equals(status.get("IdStatus"))){
								try{numResultados = Integer.valueOf(status.get("ResultsFound"));}catch(Exception r){}
								break;
							}
						}
						
						// resultados is indexed in the same order as estados, so onPostExecute can
						// apply it with a matching counter.
						resultados[indice++] = numResultados;
						
						if(numResultados > 0 && e.getSeleccionado() && !hasAds){
							getMyAds.setStatus(e.getIdStatus());
							getMyAds.setGetDetails(true);
							getMyAds.execute();

							estadoComAnuncios = e;
							
							hasAds = true;
						}

						if(numResultados > 0 && e.getSeleccionado()){
							grupos_aux.add(e);
							total += numResultados;
						}
					}
				}else{
					getMyAds.setStatus(estado);
					getMyAds.setGetDetails(true);
					getMyAds.execute();
				}

				showAlerta = getMyAds.getShowAlerta();
			}else{
				noConnection = true;
			}
			
			return null;
		}
		
		protected void onPreExecute(){
			
			// Only the first page shows a progress dialog; later pages load without one.
			if(page.equals("1")){
				progressDialog.setMessage(getString(R.string.loading_wait));
				progressDialog.show();
				progressDialog.setCancelable(true);
			}
			
			noConnection = false;
		}
		
		protected void onPostExecute(Object result){
			//HIDE PROGRESS DIALOG
			if(progressDialog.isShowing())
			progressDialog.dismiss();
			
			// Applies the new counts. Only the status whose page was fetched keeps ads; every
			// other status gets an empty list and loads again when expanded.
			if(refreshAll && !noConnection){
				int indice = 0;
				for(Estado e : estados){
					e.setResultsFoud(resultados[indice++]);
					if(e == estadoComAnuncios)
						e.setAnuncios(getMyAds.getAnuncios());
					else
						e.setAnuncios(new ArrayList<>());
				}
			}
			
			//IF NO CONNECTION
			if(noConnection){
				connectionDialog.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
			}else{
				//IF SHOWING ALERTA
				if(showAlerta){
					alertDialog.setMessage(getString(R.string.erro_webservices));
					alertDialog.show();
				}else{
					
					// In refreshAll mode the groups are replaced and the total is updated. With
					// checkGrupos set, as updateScreen does, actualizaGruposVisiveis then rebuilds
					// grupos from estados by visibility and rebinds the adapter.
					if(refreshAll){
						MyClassifiedAds.num_resultados = total;
						
						MyClassifiedAds.grupos.clear();
						MyClassifiedAds.grupos = grupos_aux;
						
						if(MyClassifiedAds.grupos.size()>0)
							adslist.expandGroup(0);
						
						updateSubtitulo();
					}else{
						// The bounds check skips the append if the groups shrank while the page
						// was loading; the server's count replaces the cached one.
						if(pos<MyClassifiedAds.grupos.size()){
							MyClassifiedAds.grupos.get(pos).getAnuncios().addAll(getMyAds.getAnuncios());
							MyClassifiedAds.grupos.get(pos).setResultsFoud(getMyAds.getNumResultados());
						}
					}
					
					if(checkGrupos)
						actualizaGruposVisiveis();
					else
						adapter.notifyDataSetChanged();
					
					// Moves the group's page counter past the page just loaded. In refreshAll mode
					// pos is 0, so the first group's counter moves.
					if(pos<MyClassifiedAds.grupos.size())
						MyClassifiedAds.grupos.get(pos).setPage(MyClassifiedAds.grupos.get(pos).getPage()+1);
				}
			}
			
			// Runs on every outcome, including errors, so a deferred refresh is never lost.
			actualizandoLista = false;
			if(actualizacaoPendente){
				actualizacaoPendente = false;
				updateScreen();
			}
		}
		
		/**
		 * A cancelled load updates no data, but it still releases the flag and replays a deferred
		 * refresh.
		 */
		protected void onCancelled(){
			actualizandoLista = false;
			if(actualizacaoPendente){
				actualizacaoPendente = false;
				updateScreen();
			}
		}
	}
	
/**
 * Options dialog with filter, order, clear-filters and cancel buttons, sized to 80% of the screen
 * width.
 */
public class ListOptionsDialog extends Dialog{
		
		Button btAutomatic;
		Button btManual;
		
		public ListOptionsDialog(Context context) {
			
			super(context);
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_list_options);
			
			// For example, a display 1080 px wide gives a dialog 864 px wide.
			int w = (int) (MyClassifiedAds.this.getWindowManager().getDefaultDisplay().getWidth() * 0.8);
	        getWindow().setLayout(w, LayoutParams.WRAP_CONTENT);
	        
	        Button btFilter = (Button) findViewById(R.id.dialog_list_options_bt_filter);
	        
	        btFilter.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					goFilter();
				}
	        	
	        });
	        
	        Button btOrder = (Button) findViewById(R.id.dialog_list_options_bt_order);
	        
	        btOrder.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					goOrder();
				}
	        	
	        });
	        
	        Button btShow = (Button) findViewById(R.id.dialog_list_options_bt_show);
	        // Relabels the "show" button as "clear filters"; it resets all search state and
	        // reloads.
	        btShow.setText(getString(R.string.clear_filters));
	        btShow.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					listOptionsDialog.dismiss();
					resetScreen();
				}
	        	
	        });
	        
	        Button btCancelar = (Button) findViewById(R.id.dialog_list_options_bt_cancel);
	        btCancelar.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					dismiss();
				}
	        	
	        });
	        
		}
		
	}

/**
 * Fetches the filter definitions for idCategoria and caches them in FilterMyAds, so getFilters can
 * skip the fetch while the category stays the same. It then opens the filter screen for a FILTER
 * result.
 */
private class FiltersTask extends AsyncTask<Object,Object, Object>{

	private GetSearchFilters getSearchFilters;
	
	private ProgressDialog progressDialog = new ProgressDialog(MyClassifiedAds.this);
	private Boolean noConnection = false;
	private Boolean showAlerta = false;
	
	protected Object doInBackground(Object[] params) {

		if(Utils.checkConnection(MyClassifiedAds.this)){
			getSearchFilters = new GetSearchFilters(MyClassifiedAds.this);
			getSearchFilters.setSelectedCategoria(idCategoria);
			getSearchFilters.execute();
			
			showAlerta = getSearchFilters.getShowAlerta();
		}else
			noConnection = true;
		
		return 1;
	}
	
	protected void onPreExecute(){
		

			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);

	}
	
	protected void onPostExecute(Object result){
		//HIDE PROGRESS DIALOG
		progressDialog.dismiss();
		
		//IF NO CONNECTION
		if(noConnection)
			connectionDialog.show();
		else{
			//IF SHOWING ALERTA
			if(showAlerta){
				alertDialog.show();
			}else{
				
				// Caching happens only on success, so a failed fetch leaves filtrosPri as it was.
				FilterMyAds.filtrosPri = getSearchFilters.getFiltrosPri();
				FilterMyAds.filtrosSec = getSearchFilters.getFiltrosSec();
				
				Intent itemintent = new Intent(getString(R.string.str_package)+".FILTERMYADS");
				Bundle b = new Bundle();
				b.putString("extra_expresion", extra_expresion);
				
				b.putString("idOrderBy", idOrderBy);
				b.putString("idCategoria", idCategoria);
				
				itemintent.putExtra(Intent.EXTRA_INTENT, b);
				
				startActivityForResult(itemintent,FILTER);

			}
		}
	}
}

/**
 * Fetches the sort options for idCategoria, stores labels, checked states, URLs and keys in the
 * static fields that the sort screen reads, and opens it for an ORDER result.
 */
private class TaskOrder extends AsyncTask<Object,Object, Object>{

	private GetMyAdsSortOptions getMyAdsSortOptions;
	private ProgressDialog progressDialog = new ProgressDialog(MyClassifiedAds.this);
	private Boolean showAlerta = false;
	private Boolean noConnection = false;
	
	protected Object doInBackground(Object[] params) {

		if(Utils.checkConnection(MyClassifiedAds.this)){
			getMyAdsSortOptions = new GetMyAdsSortOptions(MyClassifiedAds.this);
			getMyAdsSortOptions.setApplicationKey(getString(R.string.ws_applicationKey));
			getMyAdsSortOptions.setSelectedCategoria(idCategoria);
			getMyAdsSortOptions.execute();
			showAlerta = getMyAdsSortOptions.getShowAlerta();
		}else{
			noConnection = true;
		}
		
		return null;
	}
	
	protected void onPreExecute(){
		

			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			progressDialog.setCancelable(true);

		noConnection = false;
	}
	
	protected void onPostExecute(Object result){
		//HIDE PROGRESS DIALOG
		progressDialog.dismiss();
		
		//IF NO CONNECTION
		if(noConnection)
			connectionDialog.show();
		else{
			//IF SHOWING ALERTA
			if(showAlerta){
				alertDialog.show();
			}else{
				
				Adapter_Order.options = getMyAdsSortOptions.getLabels();
				Adapter_Order.checked = getMyAdsSortOptions.getChecked();
				Adapter_Order.urls = getMyAdsSortOptions.getUrls();
				// Order.keys becoming non-empty is what lets getOrders skip this fetch next time
				// for the same category.
				Order.keys = getMyAdsSortOptions.getKeys();
				
				Intent itemintent = new Intent(getString(R.string.str_package)+".ORDER");
				Bundle b = new Bundle();
				b.putInt("goto", 1);
				
				itemintent.putExtra(Intent.EXTRA_INTENT, b);
				
				startActivityForResult(itemintent,ORDER);

			}
		}
	}
}



/**
 * Fetches the contacts received for the ad selected in the context menu and opens the contacts
 * screen on success.
 */
private void getContactosRecebidos(){
	
	GetContactsReceivedTask getContactsReceivedTask = new GetContactsReceivedTask();
	getContactsReceivedTask.execute();

	getContactsReceivedTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

		public void onCancel(DialogInterface dialog) {
			getContactsReceivedTask.cancel(true);
			getContactsReceivedTask.progressDialog.dismiss();
		}

	});
}

private class GetContactsReceivedTask extends AsyncTask<Object, Object, Object>{

	private ProgressDialog progressDialog = new ProgressDialog(MyClassifiedAds.this);
	private Boolean noConnection = false;
	private Boolean showAlerta = false;
	private GetContactsReceived getContactsReceived;
	
	protected Object doInBackground(Object[] params) {
		
		if(Utils.checkConnection(MyClassifiedAds.this)){
			getContactsReceived = new GetContactsReceived(MyClassifiedAds.this);
			getContactsReceived.setApplicationKey(getString(R.string.ws_applicationKey));
			getContactsReceived.setUserToken(Homepage.userToken);
			// The ad key is read on the background thread from grupos, using the positions saved
			// by onCreateContextMenu.
			getContactsReceived.setAdPublicKey(grupos.get(currentGroup).getAnuncios().get(currentAd).getAdPubKey());
			getContactsReceived.execute();
			showAlerta = getContactsReceived.getShowAlerta();
		}else{
			noConnection = true;
		}
		
		return null;
	}
	
	protected void onPreExecute(){
		
		progressDialog.setMessage(getString(R.string.loading_wait));
		progressDialog.show();
		progressDialog.setCancelable(true);

		noConnection = false;
	}
	
	protected void onPostExecute(Object result){
	//HIDE PROGRESS DIALOG
		progressDialog.dismiss();
	
	//IF NO CONNECTION
		if(noConnection){
			connectionDialog.setMessage(getString(R.string.error_connection));
			connectionDialog.show();
		}else{
			//IF SHOWING ALERTA
			if(showAlerta){
				alertDialog.setMessage(getString(R.string.erro_webservices));
				alertDialog.show();
			}else{
				
				if(getContactsReceived.getSuccess()){
					// The contacts screen reads its list from this static field.
					ContactsReceived.contacts = new ArrayList<>();
					ContactsReceived.contacts = getContactsReceived.getContacts();
					
					Intent itemintent = new Intent(getString(R.string.str_package)+".CONTACTSRECEIVED");
					Bundle b = new Bundle();
					
					b.putInt("goto", 72);
					itemintent.putExtra(Intent.EXTRA_INTENT, b);
					startActivity(itemintent);
				}else{
					String error_msg = getString(R.string.erro_webservices);
					
					try{
						// Looks up a string resource whose field name is "error_code_" plus the
						// server's error code; the static field ignores the object passed to
						// getInt. If no such field exists, the exception is swallowed and the
						// generic web-service message stays.
						int id = R.string.class.getField("error_code_" + getContactsReceived.getErrorCode()).getInt(new Integer(0));
						error_msg = getString(id);
					}catch(Exception e){}
					
					alertDialog.setMessage(error_msg);
					alertDialog.show();
				}
			}
		}
	}
}

/**
 * Fetches the form fields for the ad's subcategory before the edit screen opens, so the editor
 * receives both the ad and its fields.
 */
private void editAnuncio(final Anuncio anuncio){
	GetCategoryFieldsTask getCategoryFieldsTask = new GetCategoryFieldsTask();
	getCategoryFieldsTask.idCategory = anuncio.getSubCategory();
	getCategoryFieldsTask.anuncio = anuncio;
	
	getCategoryFieldsTask.execute();

	getCategoryFieldsTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

		public void onCancel(DialogInterface dialog) {
			getCategoryFieldsTask.cancel(true);
			getCategoryFieldsTask.progressDialog.dismiss();
		}

	});
}

private class GetCategoryFieldsTask extends AsyncTask<Object, Object, Object>{

	private ProgressDialog progressDialog = new ProgressDialog(MyClassifiedAds.this);
	private Boolean noConnection = false;
	private Boolean showAlerta = false;
	private GetCategoryFields getCategoryFields;
	private String idCategory;
	private ArrayList<Field> fields;
	private Anuncio anuncio;
	
	protected Object doInBackground(Object[] params) {
		
		if(Utils.checkConnection(MyClassifiedAds.this)){
			String idCountry = Homepage.localizacao.getIdPais();
			
			// Uses the first region listed on the ad as the region for the fields. It falls back
			// to the user's country when the ad has no regions or the entry has no "IdRegion".
			JSONArray jArray = anuncio.getAdRegions();
			
			if(jArray!=null && jArray.length()>0){
				try{
					idCountry = jArray.getJSONObject(0).getString("IdRegion");
				}catch(Exception e){}
			}
			
			getCategoryFields = new GetCategoryFields(MyClassifiedAds.this);
			getCategoryFields.setIdRegion(idCountry);
			getCategoryFields.setIdCategory(idCategory);
			fields = getCategoryFields.execute();
		}else{
			noConnection = true;
		}
		
		return null;
	}
	
	protected void onPreExecute(){
		
		progressDialog.setMessage(getString(R.string.loading_wait));
		progressDialog.show();
		progressDialog.setCancelable(true);

		noConnection = false;
	}
	
	protected void onPostExecute(Object result){
	//HIDE PROGRESS DIALOG
		progressDialog.dismiss();
	
	//IF NO CONNECTION
		if(noConnection){
			connectionDialog.setMessage(getString(R.string.error_connection));
			connectionDialog.show();
		}else{
			//IF SHOWING ALERTA
			if(showAlerta){
				alertDialog.setMessage(getString(R.string.erro_webservices));
				alertDialog.show();
			}else{
				
				// The edit screen receives the ad and its fields through these static fields.
				EditAd.anuncio = anuncio;
				EditAd.fields = fields;
				
				Intent itemintent = new Intent(getString(R.string.str_package)+".EDITAD");
				Bundle b = new Bundle();
				b.putInt("goto", 72);
				b.putInt("edit_from", 72);
				b.putInt("currentAd", currentAd);
				b.putInt("currentGroup", currentGroup);
				itemintent.putExtra(Intent.EXTRA_INTENT, b);
				startActivity(itemintent);

			}
		}
	}
}

/*----------------------------------------------------------------- MUDAR ESTADO -----------------------------------------------------------------*/
	
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The menu was registered on an ExpandableListView, so its menuInfo is an
		// ExpandableListContextMenuInfo that carries a packed group/child position.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
		
		// Builds a menu only for ad rows, not group headers, and only while
		// ExpandableListAdapter_Favoritos.showBox is false.
		if(type==ExpandableListView.PACKED_POSITION_TYPE_CHILD && !ExpandableListAdapter_Favoritos.showBox){
			
			menu.setHeaderTitle(grupos.get(group).getAnuncios().get(child).getShortTitle());

			// Item ids 0–10 are handled in onContextItemSelected. Which items appear depends on
			// the status of the ad's group; "open" and "cancel" are always present.
			menu.add(0, 0, 0, getString(R.string.abrir_anuncio));
			
			if(grupos.get(group).getIdStatus().equals(PREACTIVE))
				menu.add(0, 1, 0, getString(R.string.activate));
			
			if(grupos.get(group).getIdStatus().equals(EXPIRED) || grupos.get(group).getIdStatus().equals(PAUSE))
				menu.add(0, 2, 0, getString(R.string.play));
			
			if(grupos.get(group).getIdStatus().equals(PLAY) || grupos.get(group).getIdStatus().equals(EXPIRED))
				menu.add(0, 3, 0, getString(R.string.pause));
			
			if(grupos.get(group).getIdStatus().equals(PREACTIVE) || grupos.get(group).getIdStatus().equals(PLAY) || grupos.get(group).getIdStatus().equals(EXPIRED) || grupos.get(group).getIdStatus().equals(PAUSE) || grupos.get(group).getIdStatus().equals(PENDING))
				menu.add(0, 4, 0, getString(R.string.stop));
			
			if(grupos.get(group).getIdStatus().equals(PLAY) || grupos.get(group).getIdStatus().equals(EXPIRED) || grupos.get(group).getIdStatus().equals(PAUSE))
				menu.add(0, 5, 0, getString(R.string.renew));
			
			if(grupos.get(group).getIdStatus().equals(PREACTIVE) || grupos.get(group).getIdStatus().equals(PLAY) || grupos.get(group).getIdStatus().equals(EXPIRED) || grupos.get(group).getIdStatus().equals(PAUSE) || grupos.get(group).getIdStatus().equals(PENDING))
				menu.add(0, 6, 0, getString(R.string.edit));
			
			if(grupos.get(group).getIdStatus().equals(PENDING))
				menu.add(0, 7, 0, getString(R.string.authorize_content_provider));
			
			if(grupos.get(group).getIdStatus().equals(PENDING))
				menu.add(0, 8, 0, getString(R.string.unauthorize_content_provider));
			
			if(grupos.get(group).getIdStatus().equals(PLAY) || grupos.get(group).getIdStatus().equals(EXPIRED) || grupos.get(group).getIdStatus().equals(PAUSE) || grupos.get(group).getIdStatus().equals(FRAUD) || grupos.get(group).getIdStatus().equals(STOP))
				menu.add(0, 9, 0, getString(R.string.contacts_received));
			
			menu.add(0, 10, 0, getString(R.string.cancel));
			
			// Saved for onContextItemSelected and for the tasks it starts, which find the ad again
			// through grupos.
			currentAd = child;
			currentGroup = group;
			
		}
	}
	
	public boolean onContextItemSelected(MenuItem menuItem) {
		
		boolean b = false;
		
		switch(menuItem.getItemId()){
			case 0:
				goAnuncio(currentGroup,currentAd);
				b = true;
				break;
			case 1:
				// Activate (id 1) and Play (id 2) both send the Play action and move the ad to
				// state 1, which is the PLAY status.
				changeStatus(STR_PLAY,1);
				b = true;
				break;
			case 2:
				changeStatus(STR_PLAY,1);
				b = true;
				break;
			case 3:
				changeStatus(STR_PAUSE,3);
				b = true;
				break;
			case 4:
				setAdStop();
				b = true;
				break;
			case 5:
				// Renewing an EXPIRED ad moves it to state 1. For other statuses -1 keeps the ad
				// where it is, and ChangeAdStatusTask only updates its expiry date.
				int destination = -1;
				
				if(grupos.get(currentGroup).getIdStatus().equals(EXPIRED))
					destination = 1;
				
				changeStatus(STR_RENEW,destination);
				b = true;
				break;
			case 6:
				editAnuncio(grupos.get(currentGroup).getAnuncios().get(currentAd));
				b = true;
				break;
			case 7:
				authorizeProvider(1);
				b = true;
				break;
			case 8:
				authorizeProvider(2);
				b = true;
				break;
			case 9:
				getContactosRecebidos();
				b = true;
				break;
			default:
				// Cancel (id 10) and any unknown id fall through to the default handling.
				b = super.onContextItemSelected(menuItem);
		}
		
		return b;
	}
	
	/**
	 * Asks for confirmation; only "yes" sends the Stop action with target state 5.
	 */
	private void setAdStop(){
		
		AlertDialog dialogStop = new AlertDialog.Builder(this).create();
 		dialogStop.setTitle(R.string.my_ads);
 		dialogStop.setMessage(getString(R.string.change_to_stop));
		
 		dialogStop.setButton(getString(R.string.yes), new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				changeStatus(STR_STOP,5);
			}
 			
 		});
 		
 		dialogStop.setButton2(getString(R.string.no), new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				
			}
 			
 		});
 		
 		dialogStop.show();
	}
	
	/**
	 * operation 1 authorizes and 2 unauthorizes the ad's content provider; it also decides the
	 * state that authorizeProviderTask clears.
	 */
	private void authorizeProvider(int operation){
		authorizeProviderTask authorizeProviderTask = new authorizeProviderTask();
		authorizeProviderTask.operation = operation;
		authorizeProviderTask.execute();
	}
	
	/**
	 * state is the target status for a move, or -1 when the ad stays in its group.
	 */
	private void changeStatus(String action, int state){
		
		ChangeAdStatusTask changeAdStatusTask = new ChangeAdStatusTask();
		changeAdStatusTask.state = state;
		changeAdStatusTask.action = action;
		changeAdStatusTask.execute();
	}
	
	/**
	 * Sends one status action for the selected ad. On success it either moves the ad between
	 * groups or, for a renewal in place, updates its expiry date.
	 */
	private class ChangeAdStatusTask extends AsyncTask<Object,Object, Object>{

		private ProgressDialog progressDialog = new ProgressDialog(MyClassifiedAds.this);
		private Boolean noConnection = false;
		private Boolean showAlerta = false;
		private ChangeAdStatus changeAdStatus;
		private int state;
		private String action;
		private JSONObject adPublicKeysOperations;
		
		protected Object doInBackground(Object[] params) {

			if(Utils.checkConnection(MyClassifiedAds.this)){
				
				adPublicKeysOperations = new JSONObject();
				
				try{
					// Request body shape:
					// {"AdsOperationList":[{"AdPublicKey":key,"Action":action}]}. If building it
					// throws, an empty object is sent.
					JSONArray operations = new JSONArray();
					
					JSONObject operation = new JSONObject();
					operation.put("AdPublicKey", grupos.get(currentGroup).getAnuncios().get(currentAd).getAdPubKey());
					operation.put("Action", action);
					operations.put(operation);
					adPublicKeysOperations.put("AdsOperationList", operations);
				}catch(Exception e){}
					
				changeAdStatus = new ChangeAdStatus();
				changeAdStatus.setApplicationKey(getString(R.string.ws_applicationKey));
				changeAdStatus.setAdPublicKeysOperations(adPublicKeysOperations);
				changeAdStatus.execute();
				
				showAlerta = changeAdStatus.getShowAlerta();
			}else{
				noConnection = true;
			}

			return null;
		}
		
		protected void onPreExecute(){
			
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			
			noConnection = false;
		}
		
		protected void onPostExecute(Object result){
			
			//HIDE PROGRESS DIALOG
			progressDialog.dismiss();
			
			//IF NO CONNECTION
			if(noConnection){
				connectionDialog.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
			}else{
				//IF SHOWING ALERTA
				if(showAlerta){
					alertDialog.setMessage(getString(R.string.erro_webservices));
					alertDialog.show();
				}else{
					if(changeAdStatus.getSuccess()){
						// A target state moves the ad through actualizaEstados. Without one, only
						// a renewal changes anything visible: the new expiry date and the days
						// left until it.
						if(state>-1){
							actualizaEstados(state,false);
						}else{
							if(action.equals(STR_RENEW)){
								grupos.get(currentGroup).getAnuncios().get(currentAd).setExpirationDate(changeAdStatus.getExpireDate());
								grupos.get(currentGroup).getAnuncios().get(currentAd).setDaysToExpire(Utils.daysBetween(changeAdStatus.getExpireDate()));
								adapter.notifyDataSetChanged();
							}
						}
						alertDialog.setMessage(getString(R.string.estado_alterado_sucesso_listagem));
						alertDialog.show();
					}else{
						String error_msg = getString(R.string.erro_webservices);
						
						try{
							int id = R.string.class.getField("error_code_" + changeAdStatus.getErrorCode()).getInt(new Integer(0));
							error_msg = getString(id);
						}catch(Exception e){}
						
						alertDialog.setMessage(error_msg);
						alertDialog.show();
					}
				}
			}
		}
	}
	
	/**
	 * Finds the ad's content provider, sends the authorize or unauthorize operation, and on
	 * success rebuilds every status count and group in the background before rebinding the list.
	 */
	private class authorizeProviderTask extends AsyncTask<Object,Object, Object>{

		private ProgressDialog progressDialog = new ProgressDialog(MyClassifiedAds.this);
		private Boolean noConnection = false;
		private Boolean showAlerta = false;
		private SetContentProviderAuthorization setContentProviderAuthorization;
		private GetMyContentProviders getMyContentProviders;
		private int operation = 2;
		private JSONObject jOperations;
		private String state;
		private ArrayList<Estado> grupos_aux = new ArrayList<Estado>();
		private ArrayList<HashMap<String, String>> statuses;
		private Boolean hasPendig = false;
		private int total = 0;
		
		protected Object doInBackground(Object[] params) {

			if(Utils.checkConnection(MyClassifiedAds.this)){
				
				jOperations = new JSONObject();
				
				try{
					JSONArray arrayOperations = new JSONArray();
					
					JSONObject jOperation = new JSONObject();
					
					getMyContentProviders = new GetMyContentProviders();
					getMyContentProviders.setApplicationKey(getString(R.string.ws_applicationKey));
					getMyContentProviders.setAdPublicKey(grupos.get(currentGroup).getAnuncios().get(currentAd).getAdPubKey());
					getMyContentProviders.execute();

					String email = "";
					
					// Only the first provider's email is used; with no providers an empty email is
					// sent.
					if(getMyContentProviders.getProviders().size()>0){
						email = getMyContentProviders.getProviders().get(0).get("ContentProviderEmail");
					}
					
					jOperation.put("Email", email);
					jOperation.put("Operation", operation);
					arrayOperations.put(jOperation);
					
					jOperations.put("Operations", arrayOperations);
				}catch(Exception e){}
				
				setContentProviderAuthorization = new SetContentProviderAuthorization();
				setContentProviderAuthorization.setApplicationKey(getString(R.string.ws_applicationKey));
				setContentProviderAuthorization.setOperations(jOperations);
				setContentProviderAuthorization.execute();
				
				// The counts and first pages are reloaded only after the authorization call
				// succeeds, reusing the current category, filters and region.
				if(setContentProviderAuthorization.getSuccess()){
					
					GetMyAdsStatusCount getMyAdsStatusCount = new GetMyAdsStatusCount(MyClassifiedAds.this);
					getMyAdsStatusCount.setApplicationKey(getString(R.string.ws_applicationKey));
					getMyAdsStatusCount.setCategoryList(idCategoria);
					getMyAdsStatusCount.setJsonFilters(jsonFilters);
					getMyAdsStatusCount.setIdRegion(id_region);
					getMyAdsStatusCount.setSearchExpression(extra_expresion);
					getMyAdsStatusCount.execute();
					
					statuses = getMyAdsStatusCount.getStatuses();
					
					Boolean hasAds = false;
					
					grupos_aux = new ArrayList<Estado>();
					// hasPendig is true whenever the counts include a PENDING entry, whatever its
					// count.
					for(HashMap<String,String> map : statuses){
						if(map.get("IdStatus").equals(PENDING)){
							hasPendig = true;
							break;
						}
					}
					for(Estado e : estados){
						e.getAnuncios().clear();
						e.setResultsFoud(0);
						
						int numResultados = 0;
						for(HashMap<String, String> status : statuses){
							if(e.getIdStatus().equals(status.get("IdStatus"))){
								try{numResultados = Integer.valueOf(status.get("ResultsFound"));}catch(Exception r){}
								break;
							}
						}
						
						e.setResultsFoud(numResultados);
						
						// state is set in onPreExecute: "1" when authorizing and "5" otherwise.
						// That status's cached ads are dropped so they are fetched again.
						if(e.getIdStatus().equals(state)){
							e.setAnuncios(new ArrayList<>());
						}
						
						// When a PENDING entry exists, only the PENDING status has its first page
						// fetched. Otherwise the first visible status is fetched and hasAds stops
						// any further fetches.
						if((hasPendig && e.getIdStatus().equals(PENDING)) || ((e.isVisivel() && !hasAds) && !hasPendig)){
							getMyAds.setCategoryList(idCategoria);
							getMyAds.setIdOrderBy(idOrderBy);
							getMyAds.setPage("1");
							getMyAds.setSearchExpression(extra_expresion);
							getMyAds.setResultsPerPage("10");
							getMyAds.setCreationDate("");
							getMyAds.setExpirationDate("");
							getMyAds.setAdReference("");
							getMyAds.setJsonFilters(jsonFilters);
							getMyAds.setIdRegion(id_region);
							getMyAds.setStatus(e.getIdStatus());
							getMyAds.setGetDetails(true);
							getMyAds.execute();

							e.setAnuncios(getMyAds.getAnuncios());
							
							hasAds = true;
						}

						// Visible statuses become the new groups, and only their counts are added
						// to the total.
						if(e.isVisivel()){
							grupos_aux.add(e);
							total += numResultados;
						}
					}
				}
					
				showAlerta = setContentProviderAuthorization.getShowAlerta();
			}else{
				noConnection = true;
			}

			return null;
		}
		
		protected void onPreExecute(){
			
			progressDialog.setMessage(getString(R.string.loading_wait));
			progressDialog.show();
			
			noConnection = false;
			state = operation == 1 ? "1" : "5";
		}
		
		protected void onPostExecute(Object result){
			
			//HIDE PROGRESS DIALOG
			progressDialog.dismiss();
			
			//IF NO CONNECTION
			if(noConnection){
				connectionDialog.setMessage(getString(R.string.error_connection));
				connectionDialog.show();
			}else{
				//IF SHOWING ALERTA
				if(showAlerta){
					alertDialog.setMessage(getString(R.string.erro_webservices));
					alertDialog.show();
				}else{
					if(setContentProviderAuthorization.getSuccess()){
						MyClassifiedAds.num_resultados = total;
						
						MyClassifiedAds.grupos.clear();
						MyClassifiedAds.grupos = grupos_aux;
						
						updateSubtitulo();
						
						adapter = new ExpandableListAdapter_MyAds(MyClassifiedAds.this);
						ExpandableListAdapter_MyAds.groups = grupos;
						adslist.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						
						// Opens the PENDING group when there is one, otherwise the first group.
						if(hasPendig){
							for(int i=0; i<grupos.size(); i++){
								if(grupos.get(i).getIdStatus().equals(PENDING))
									adslist.expandGroup(i);
							}
						}else if(grupos.size()>0)
							adslist.expandGroup(0);
						
						alertDialog.setMessage(getString(R.string.estado_alterado_sucesso_listagem));
						alertDialog.show();
					}else{
						String error_msg = getString(R.string.erro_webservices);
						
						try{
							int id = R.string.class.getField("error_code_" + setContentProviderAuthorization.getErrorCode()).getInt(new Integer(0));
							error_msg = getString(id);
						}catch(Exception e){}
						
						alertDialog.setMessage(error_msg);
						alertDialog.show();
					}
				}
			}
		}
	}
	
	
	/**
	 * Updates the list after the selected ad moved to state. The source group's cached ads are cut
	 * back to the start of the page that held the ad, and that page is fetched again. For example,
	 * currentAd 23 gives page 3 and from 20, so the ads at index 20 and above are removed and page
	 * 3 is reloaded.
	 */
	private void actualizaEstados(int state, Boolean clear_all){
		
		int pg = (currentAd / 10) + 1;
		int from = (pg * 10) - 10;
		
		if(clear_all){
			grupos.get(currentGroup).getAnuncios().clear();
		}else{
			for(int i=grupos.get(currentGroup).getAnuncios().size()-1; i>=from; i--)
				grupos.get(currentGroup).getAnuncios().remove(i);
			grupos.get(currentGroup).setPage(pg);
		}
		
		// The source group loses one ad, and the PREACTIVE counter elsewhere follows if that group
		// is PREACTIVE.
		grupos.get(currentGroup).setResultsFoud(grupos.get(currentGroup).getResultsFoud()-1);
		actualizaPreactivos(currentGroup);
		
		Boolean contains = false;
		int index = 0;
		
		for(int i=0; i<grupos.size(); i++){
			if(grupos.get(i).getIdStatus().equals(String.valueOf(state))){
				contains = true;
				index = i;
				break;
			}
		}
		
		// If the target status is shown, its ads are cleared so they reload when expanded, and its
		// count rises by one. Otherwise the ad has left the shown set, so the total drops and only
		// the hidden status's count rises.
		if(contains){
			grupos.get(index).getAnuncios().clear();
			grupos.get(index).setResultsFoud(grupos.get(index).getResultsFoud()+1);
		}else{
			num_resultados--;
			updateSubtitulo();
			
			for(Estado e : estados){
				if(e.getIdStatus().equals(String.valueOf(state)))
					e.setResultsFoud(e.getResultsFoud()+1);
			}
		}
		
		// Reloads the trimmed page and rebuilds the visible groups, since a count may have reached
		// or left zero.
		getNextAds(currentGroup,true);
	}
	
	/**
	 * Keeps MyAds.to_activate equal to the PREACTIVE group's count; groups of any other status
	 * leave it untouched.
	 */
	private void actualizaPreactivos(int pos){
		if(grupos.get(pos).getIdStatus().equals(PREACTIVE))
			MyAds.to_activate=grupos.get(pos).getResultsFoud();
	}		
	
/**
 * Fetches per-category counts for the statuses currently shown, sent as a comma-separated list.
 * For example, groups "1" and "3" give "1, 3". It shows no dialog, and results are replaced only
 * on success.
 */
private class GetCountersTask extends AsyncTask<Object,Object, Object>{

	protected Object doInBackground(Object[] params) {
		
		if(Utils.checkConnection(MyClassifiedAds.this)){

			String status = "";
			
			for(Estado e : grupos)
				status += status.length()>0 ? ", " + e.getIdStatus() : e.getIdStatus(); 
			
			getMyAdsCategoryCount.setApplicationKey(getString(R.string.ws_applicationKey));
			getMyAdsCategoryCount.setIdRegion(id_region);
			getMyAdsCategoryCount.setStatus(status);
			getMyAdsCategoryCount.execute();
		}

		return null;
	}
	
	private GetMyAdsCategoryCount getMyAdsCategoryCount;
	
	protected void onPreExecute(){
		
		// Created in onPreExecute, so the object exists when doInBackground configures it.
		getMyAdsCategoryCount = new GetMyAdsCategoryCount(MyClassifiedAds.this);
	}
	
	protected void onPostExecute(Object result){
		
		if(getMyAdsCategoryCount.getSuccess()){
			results = getMyAdsCategoryCount.getResults();
		}
	}
}

private void getCounters(){
	new GetCountersTask().execute();
}
	
/*------------------------------------------------- LOGIN ------------------------------------------------ */
	
	@Override
	public void goLogin() {
		// Sends the action this activity's receiver listens for, which leads to goBack and the
		// MYADS screen.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.wow.AdClip.GOMYADS");
		sendBroadcast(broadcastIntent);
	}

}
