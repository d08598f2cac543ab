/*
 * Shows the subcategories of the category passed in the starting intent and turns a tap on a row
 * into a results screen. A category whose count is "0" opens results at once with an empty list.
 * Any other tap fills the shared GetAds request and runs SearchTask, which fetches on a background
 * thread and then opens the results activity. Data reaches the next screen through static fields
 * on SearchResults, SelectCategory, Adapter_Categories and Homepage, so these are set before each
 * startActivity. A receiver registered in onCreate listens for the GOHOMEPAGE broadcast that
 * goSearch sends, and goBack unregisters it, brings the Homepage.name activity to the front and
 * finishes.
 */
package com.syromex.vinews.Anuncios.Pesquisar;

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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Adapters.Adapter_Categories;
import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Webservices.GetAds;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.util.ArrayList;

public class CategoryList extends MainActivity {

   /**
    * Results of the latest search: replaced by a new list before each search, filled in
    * onPostExecute and published as SearchResults.anuncios.
    */
   private ArrayList<Anuncio> anuncios;
   private String categoria, urlTemplateSubCategories;

   /**
    * Read by the click handler with the row position, so it must line up index by index with
    * Adapter_Categories.categorias and quantidades.
    */
   public static ArrayList<String> idsCategorias = new ArrayList<String>();
   
   private Adapter_Categories adapter;
   private GetAds getAds;

   /**
    * When true, onPostExecute shows alertDialog instead of opening the results screen.
    */
   private Boolean showAlerta = false;
   private String selectedCategoria = "";
   private int num_anuncios = 0;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.category_list);
      // Records this screen's action in Homepage.intent; onResume repeats it so the value is
      // correct again after returning from the results screen.
      Homepage.intent = new Intent(getString(R.string.str_package) + ".CATEGORYLIST");

      //get intent
      Intent startingIntent = getIntent();

      // init WebServices
      getAds = new GetAds(this);


      if (startingIntent != null) {
         // Extras arrive nested in a Bundle under EXTRA_INTENT. If it is missing, categoria stays
         // null and the analytics path ends in the text "null".
         Bundle b = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
         if (b != null) {
            categoria = b.getString("categoria");
            urlTemplateSubCategories = b.getString("UrlTemplateSubCategories");
         }
      }

      analytics = getString(R.string.analytics_language) + getString(R.string.analytics_ads) + getString(R.string.analytics_categories) + "/" + categoria;

      // label categoria
      TextView titulo = (TextView) findViewById(R.id.category_list_text_tag);
      titulo.setText(categoria);

      // The field is static, so it is set before the adapter is built and is shared by every
      // Adapter_Categories instance.
      Adapter_Categories.urlTemplateSubCategories = urlTemplateSubCategories;

      adapter = new Adapter_Categories(this);
      ListView categories_list = (ListView)findViewById(R.id.category_list_list);
      categories_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // These static fields carry the title and category id to the results screen, and they
            // are set before the branch so both paths pass them on.
            SearchResults.title = Adapter_Categories.categorias.get(position);
            SearchResults.hasCategoria = true;
            SearchResults.selectedCategoria = idsCategorias.get(position);
            selectedCategoria = idsCategorias.get(position);


            // Counts are compared as text, so only the exact string "0" skips the web call.
            if (Adapter_Categories.quantidades.get(position).equals("0")) {
               //categoria sem anuncios: resultados vazios sem chamar o getAds
               num_anuncios = 0;
               anuncios = new ArrayList<Anuncio>();
               SearchResults.anuncios = anuncios;

               SelectCategory.results = Homepage.results;


               //chama os resultados
               Intent itemintent = new Intent(getString(R.string.str_package) + ".SEARCHRESULTS");
               Bundle b = new Bundle();
               // from=1 matches the value that search(1) passes on the other path; no "total" key
               // is sent here, unlike onPostExecute.
               b.putInt("from", 1);
               b.putString("pesquisa", "");
               b.putString("analytics", analytics);
               itemintent.putExtra(Intent.EXTRA_INTENT, b);
               startActivity(itemintent);
            } else
               search(1);
         }

      });
      categories_list.setAdapter(adapter);



      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.wow.AdClip.GOHOMEPAGE");
      // Any GOHOMEPAGE broadcast, including the one goSearch sends from this screen, closes this
      // activity through goBack.
      bReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            goBack();
         }
      };
      registerReceiver(bReceiver, intentFilter);

      configBotaoLevelMenu();

   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {

      // Only the first back event is handled; repeats from a held key go to super.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
         goBack();
         return true;
      }

      return super.onKeyDown(keyCode, event);
   }

   public void goBack() {
      // unregisterReceiver throws IllegalArgumentException if the receiver is already gone, for
      // example when back is pressed and the broadcast also arrives, so the error is ignored.
      try {
         unregisterReceiver(bReceiver);
      } catch (Exception e) {}
      
      Intent itemintent = new Intent(getString(R.string.str_package) + Homepage.name);
      // REORDER_TO_FRONT brings an existing home activity forward instead of stacking a new one.
      itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(itemintent);
      finish();
   }

   @Override
   protected void onResume() {
      super.onResume();
      Homepage.intent = new Intent(getString(R.string.str_package) + ".CATEGORYLIST");
      setLevelMenuSelected(A_PESQUISAR);
   }


   /**
    * Resets the results and fills GetAds for page 1 at 10 results per page, with no search text or
    * filters, using the user email and location from Homepage. selectedCategoria must already be
    * set, which the click handler does. The from value is passed on to the results intent.
    */
   private void search(int from) {
      num_anuncios = 0;
      anuncios = new ArrayList<Anuncio>();

      getAds.setSearchExpression("");
      getAds.setCategoryList(selectedCategoria);
      getAds.setIdOrderBy("");
      getAds.setPage("1");
      getAds.setResultsPerPage("10");
      getAds.setEmailUserOwnerAds(Homepage.emailUserOwnerAds);
      getAds.setJsonFilters("");
      getAds.setLocalizacao(Homepage.localizacao.getId());

      getAds.setApplicationKey(getString(R.string.ws_applicationKey));

      final SearchTask searchTask = new SearchTask();
      searchTask.from = from;
      searchTask.execute();

      // execute() has already run onPreExecute on this thread, so the dialog is showing when the
      // listener is attached. Cancelling it calls cancel(true), and AsyncTask then skips
      // onPostExecute, so no results screen opens.
      searchTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            searchTask.cancel(true);
            searchTask.progressDialog.dismiss();
         }
      });
   }

   @Override
   public void goSearch() {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.wow.AdClip.GOHOMEPAGE");
      sendBroadcast(broadcastIntent);
   }

   private class SearchTask extends AsyncTask<Object, Object, Object> {
      private ArrayList<Anuncio> arrayAnuncios = new ArrayList<Anuncio>();
      /**
       * Created together with the task, using the activity as its context.
       */
      private ProgressDialog progressDialog = new ProgressDialog(CategoryList.this);
      int from = 0;
      private Boolean noConnection = false;
      @Override
      protected Object doInBackground(Object... param) {
         // The connection check runs on the background thread. When offline, GetAds is never
         // called and arrayAnuncios stays empty.
         if (Utils.checkConnection(CategoryList.this))
            arrayAnuncios = getAds.execute();
         else
            noConnection = true;

         return null;
      }

      @Override
      protected void onPreExecute() {
         progressDialog.setMessage(getString(R.string.loading_wait));
         progressDialog.show();
         progressDialog.setCancelable(true);
         // Reset at the start of each run so an earlier offline result does not carry over.
         noConnection = false;
      }

      @Override
      protected void onPostExecute(Object result) {
         progressDialog.dismiss();

         if (noConnection)
            connectionDialog.show();
         else if (showAlerta)
            alertDialog.show();
         else {
            // The total comes from GetAds rather than from the list size, because only the first
            // page is requested.
            num_anuncios = getAds.getNumResultados();
            anuncios.addAll(arrayAnuncios);

            SearchResults.anuncios = anuncios;

            SelectCategory.results = Homepage.results;

            Intent itemintent = new Intent(getString(R.string.str_package) + ".SEARCHRESULTS");
            Bundle b = new Bundle();
            b.putInt("from", from);
            b.putInt("total", num_anuncios);
            b.putString("pesquisa", "");
            b.putString("analytics", analytics);
            itemintent.putExtra(Intent.EXTRA_INTENT, b);
            startActivity(itemintent);
         }
      }

   }

   
}
