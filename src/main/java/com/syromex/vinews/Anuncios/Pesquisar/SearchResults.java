/*
 * Shows one search's ads as a paged list, ten per request, and lets the user page further, filter,
 * sort or start a new search. State is shared with other screens through public static fields: the
 * ad list, the total count, the page number, the category, the order id and the filter JSON.
 * Reaching the end of the list calls showNextAds, which runs SearchTask with from 0 to append the
 * next page. handlerSearch resets paging and runs it with from 1, which replaces the list.
 * FiltersTask and TaskOrder fetch the category's filter or sort options, store them in static
 * fields of FilterAndSort, Adapter_Order and Order, and then open those screens. Each request
 * increments page first and decrements it again on failure.
 */
package com.syromex.vinews.Anuncios.Pesquisar;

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
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Adapters.Adapter_Order;
import com.syromex.vinews.Anuncios.Adapters.Adapter_SearchResults;
import com.syromex.vinews.Anuncios.Objects.Anuncio;
import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Webservices.GetAds;
import com.syromex.vinews.Anuncios.Webservices.GetCategorySortOptions;
import com.syromex.vinews.Anuncios.Webservices.GetSearchCategoryCount;
import com.syromex.vinews.Anuncios.Webservices.GetSearchFilters;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.util.ArrayList;

/**
 * Fields used here but not declared here, such as analytics, connectionDialog, alertDialog,
 * bReceiver and bReceiverKillAll, are inherited from MainActivity.
 */
public class SearchResults extends MainActivity {
    /**
     * Read from the launch bundle. goBack returns to the homepage when it is 0 and to the category
     * list otherwise. actualizaEcra only changes the category panel for 0 or 1, so the default -1
     * leaves it as laid out. This is unrelated to SearchTask.from and the parameter of search.
     */
    private int from = -1;
    /**
     * from -> 1 pesquisa 0: search in homepage
     **/
    public static Handler handlerGoFilter, handlerGoOrder, handlerNextAds, handlerSearch;
    private GetSearchCategoryCount getSearchCategoryCount;
    private SearchTask searchTask;
    private GetAds getAds;
    /**
     * Search expression from the launch bundle. It is the base of the request expression and of
     * the subtitle text.
     */
    public static String pesquisa = "";
    /**
     * The loaded ads. Adapter_SearchResults.anuncios must point at the same list, so every place
     * that replaces or appends to it re-assigns the adapter's reference. onDestroy clears it for
     * the next instance.
     */
    public static ArrayList<Anuncio> anuncios = new ArrayList<Anuncio>();
    /**
     * Total number of matches reported by the server. Comparing it with the loaded size decides
     * whether another page is fetched and whether the footer row is shown.
     */
    public static int num_resultados = 0;
    public static String title = "";
    public static Boolean hasCategoria = false;
    public static String selectedCategoria = "";
    public static String idOrderBy = "";
    public static String jsonFilters = "";
    public static String extra_expresion = "";
    /**
     * Last page requested. search increments it before each request, so setting it to n makes the
     * next request ask for page n+1.
     */
    public static int page = 1;
    public static String filtros = "";

    private TextView titulo, subtitulo;
    private AlertDialog dialogFilter_Sort;
    /**
     * Sent to the category selection screen. 0 means a plain category pick, 1 is set by goFilter
     * and 2 by goOrder.
     */
    private int option = 0;// 1 filter 2- Sort
    private Adapter_SearchResults adapter;

    private ListView adslist;
    private View footerView;
    private ListOptionsDialog listOptionsDialog;
    private Resources res;

    /**
     * actualizandoLista is true while a SearchTask is running, so repeated scroll callbacks at the
     * bottom do not start overlapping requests. hasFooter mirrors whether footerView is attached,
     * because it is added and removed in several places.
     */
    private Boolean showAlerta = false, actualizandoLista = false, hasFooter = false;

    protected String path_analytics = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_results);
        // Records this screen's action in Homepage.intent. onResume does the same again.
        Homepage.intent = new Intent(getString(R.string.str_package) + ".SEARCHRESULTS");
        // The static paging and filter text outlive earlier instances, so they are reset for each
        // new screen.
        page = 1;
        filtros = "";
        extra_expresion = "";
        FilterAndSort.checksFiltros = "";
        Intent i = getIntent();
        if (i != null) {
            Bundle b = i.getBundleExtra(Intent.EXTRA_INTENT);
            if (b != null) {
                from = b.getInt("from");
                num_resultados = b.getInt("total");
                pesquisa = b.getString("pesquisa");
                analytics = b.getString("analytics");
            }
        }
        // title is normally empty at this point because onDestroy resets it. It only adds a path
        // segment if it was set before this screen started.
        analytics += title.length() > 0 ? "/" + title : "";
        analytics += getString(R.string.analytics_search_results);
        jsonFilters = "";
        /* ws */
        getSearchCategoryCount = new GetSearchCategoryCount(this);
        getSearchCategoryCount.setSearchExpression(SearchResults.pesquisa);
        getSearchCategoryCount.setEmailUserOwnerAds(Homepage.emailUserOwnerAds);
        getSearchCategoryCount.setLocalizacao(Homepage.localizacao.getId());
        getSearchCategoryCount.setApplicationKey(getString(R.string.ws_applicationKey));

        // Configured once here. SearchTask refreshes the page, category, order and filters before
        // every request, while the search expression only changes in handlerSearch.
        getAds = new GetAds(this);
        getAds.setSearchExpression(SearchResults.pesquisa);
        getAds.setCategoryList(selectedCategoria);
        getAds.setIdOrderBy(idOrderBy);
        getAds.setPage(Integer.toString(page));
        // Matches the `num_resultados > 10` footer test below: a footer is only needed when more
        // than one page exists.
        getAds.setResultsPerPage("10");
        getAds.setEmailUserOwnerAds(Homepage.emailUserOwnerAds);
        getAds.setJsonFilters("");
        getAds.setLocalizacao(Homepage.localizacao.getId());
        getAds.setApplicationKey(getString(R.string.ws_applicationKey));

        title = title.equals("") ? getString(R.string.results) : title;
        titulo = (TextView) findViewById(R.id.search_results_text_tag);
        titulo.setText(title);
        subtitulo = (TextView) findViewById(R.id.search_results_text_num_results);
        res = getResources();
        String resultados = res.getQuantityString(R.plurals.numberOfResultados,
                num_resultados, num_resultados);
        // Initial subtitle, for example "1-4 de 37 resultados para 'casa'". The scroll listener
        // rewrites it with the real visible range.
        String result = "1-4 " + getString(R.string.de)
                + " " + Utils.customFormat(this, num_resultados * 1.0) + " "
                + resultados;
        result += pesquisa.length() > 0 ? " " + getString(R.string.para) + " '"
                + pesquisa + "'" : "";
        subtitulo.setText(result);
        FilterAndSort.filtrosPri = new ArrayList<>();
        FilterAndSort.filtrosSec = new ArrayList<>();
        // lista
        adapter = new Adapter_SearchResults(this);
        adslist = (ListView) findViewById(R.id.search_results_list_results);
        // Adapter and activity share one list object, so later changes made through anuncios are
        // seen by the adapter after notifyDataSetChanged.
        Adapter_SearchResults.anuncios = anuncios;
        // For example, 25 results show a footer row because more pages remain, while 8 results fit
        // in the first page and show none.
        if (num_resultados > 10) {
            footerView = getLayoutInflater().inflate(R.layout.row_footer_ad, null);
            adslist.addFooterView(footerView);
            hasFooter = true;
        }
        adslist.setAdapter(adapter);
        adslist.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // firstVisibleItem is zero-based, so it is shifted to one-based. With items 0 to 3
                // visible, the range reads "1-4".
                int primeiroAtual = firstVisibleItem + 1;
                int ultimoAtual = firstVisibleItem + visibleItemCount;
                String resultados = res.getQuantityString(R.plurals.numberOfResultados,
                        num_resultados, num_resultados);
                String result = primeiroAtual + "-" + (ultimoAtual) + " "
                        + getString(R.string.de) + " "
                        + Utils.customFormat(SearchResults.this, num_resultados * 1.0)
                        + " " + resultados;
                // Builds the text shown after "para". The search comes first, extra_expresion is
                // joined with a space and filtros with a comma. For example "casa", "T2" and
                // "Lisboa" give "casa T2, Lisboa".
                String exp = SearchResults.pesquisa.length() > 0 ? SearchResults.pesquisa : "";
                exp += exp.length() > 0 && extra_expresion.length() > 0 ? " " + extra_expresion : (extra_expresion.length() > 0 ? extra_expresion : "");
                exp += filtros.length() > 0 ? (exp.length() > 0 ? ", " + filtros : filtros) : "";
                result += exp.length() > 0 ? " " + getString(R.string.para) + " '" + exp + "'" : "";
                subtitulo.setText(result);
                // With no results the range is meaningless, so the text becomes "0 resultados"
                // plus the plain search only.
                if (num_resultados == 0) {
                    result = "0 "
                            + res.getQuantityString(R.plurals.numberOfResultados, num_resultados, num_resultados);
                    result += pesquisa.length() > 0 ? " " + getString(R.string.para) + " '" + pesquisa + "'" : "";
                    subtitulo.setText(result);
                }
                // totalItemCount includes the footer row, so this fires once the footer or the
                // last ad is on screen. It repeats on every scroll callback there, and showNextAds
                // relies on actualizandoLista to ignore the repeats.
                if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                    showNextAds();
                }
            }
        });
        adslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                goAd(position);
            }
        });
        // Shown by goFilter and goOrder when no category is chosen. "Select" opens category
        // selection with the option they set.
        dialogFilter_Sort = new AlertDialog.Builder(this).create();
        dialogFilter_Sort.setButton(getString(R.string.select), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                goSelectCategory();
            }
        });
        dialogFilter_Sort.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        findViewById(R.id.search_results_bt_category).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A plain category pick, not tied to filtering or sorting.
                option = 0;
                goSelectCategory();
            }
        });
        listOptionsDialog = new ListOptionsDialog(this);
        findViewById(R.id.search_results_bt_opcoes).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listOptionsDialog.show();
            }
        });
        actualizaEcra();
        // Created on the main thread with no Looper argument, so their messages are handled on the
        // UI thread and can touch views.
        handlerGoFilter = new Handler() {
            public void handleMessage(Message msg) {
                getFilters();
            }
        };
        handlerGoOrder = new Handler() {
            public void handleMessage(Message msg) {
                getOrders();
            }
        };
        handlerNextAds = new Handler() {
            public void handleMessage(Message msg) {
                showNextAds();
            }
        };
        // Applies the current category, order and filters, then reloads from the start. Setting
        // page to 0 makes search request page 1, and from 1 replaces the list instead of
        // appending.
        handlerSearch = new Handler() {
            public void handleMessage(Message msg) {
                getAds.setCategoryList(selectedCategoria);
                getAds.setIdOrderBy(idOrderBy);
                getAds.setJsonFilters(jsonFilters);
                String expression = SearchResults.pesquisa;
                // Joins the search and extra_expresion with one space. For example "casa" and "T2"
                // give "casa T2", and an empty search with "T2" gives "T2".
                expression += expression.length() > 0
                        && extra_expresion.length() > 0 ? " " + "" + extra_expresion
                        : (extra_expresion.length() > 0 ? "" + extra_expresion : "");
                getAds.setSearchExpression(expression);
                page = 0;
                search(1);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.wow.AdClip.GOHOMEPAGE");

        // Any go-homepage broadcast, including the one sent by the new-search button and by
        // goSearch, closes this screen through goBack.
        bReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                goBack();
            }
        };
        registerReceiver(bReceiver, intentFilter);
        findViewById(R.id.search_results_bt_new_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("com.wow.AdClip.GOHOMEPAGE");
                sendBroadcast(intent);

            }
        });
        findViewById(R.id.search_results_bt_edit_filters).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFilters();
            }
        });
        findViewById(R.id.search_results_bt_insert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNewAd();
            }
        });
        gerePublicidadeBanner();

        configBotaoLevelMenu();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // backbutton
        boolean res;
        // Only the first key-down is handled, so holding Back does not call goBack repeatedly.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            goBack();
            res = true;
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    /**
     * Unregisters the receiver first. A second call, or one made after the receiver is already
     * gone, throws, and the catch ignores it.
     */
    public void goBack() {
        try {
            unregisterReceiver(bReceiver);
        } catch (Exception e) {
        }
        Intent itemintent;
        // Returns to the screen this search came from. REORDER_TO_FRONT brings an existing
        // instance forward instead of stacking a new one.
        if (from == 0) {
            itemintent = new Intent(getString(R.string.str_package) + Homepage.name);
        } else {

            itemintent = new Intent(getString(R.string.str_package)
                    + ".CATEGORYLIST");
        }
        itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(itemintent);
        // searchTask is null if no search has run. That exception is caught as well, so finish is
        // always reached.
        try {
            searchTask.cancel(true);
        } catch (Exception e) {

        }
        finish();
    }

    @Override
    public void onResume() {
        // Static state such as hasCategoria and title may have changed while another screen was on
        // top, so the header and list are refreshed.
        Homepage.intent = new Intent(getString(R.string.str_package) + ".SEARCHRESULTS");
        actualizaEcra();
        adapter.notifyDataSetChanged();
        super.onResume();
        setLevelMenuSelected(A_PESQUISAR);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Widths are only known after layout, which is why the check runs on focus. The side
            // fields appear only when the subtitle is wider than its container.
            if (findViewById(R.id.search_results_text_num_results).getWidth() > findViewById(
                    R.id.search_results_layout_results).getWidth()) {
                findViewById(R.id.search_results_field_left).setVisibility(View.VISIBLE);
                findViewById(R.id.search_results_field_right).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.search_results_field_left).setVisibility(View.INVISIBLE);
                findViewById(R.id.search_results_field_right).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(bReceiverKillAll);
        } catch (Exception e) {
        }
        // Resets the shared statics so the next SearchResults starts with no category, title or
        // ads.
        hasCategoria = false;
        title = "";
        anuncios.clear();
    }

    /**
     * Sets panel visibility from from, hasCategoria and the loaded list. From the homepage, the
     * category panel shows only when no category is chosen. From a category search it is always
     * hidden. An empty list hides the list and category panels and sets the subtitle to "0
     * resultados".
     */
    private void actualizaEcra() {
        if (from == 0) {
            if (hasCategoria) {
                findViewById(R.id.search_results_layout_category).setVisibility(View.GONE);
            } else {
                findViewById(R.id.search_results_layout_category).setVisibility(View.VISIBLE);
            }
            if (anuncios.size() == 0) {
                findViewById(R.id.search_results_bt_edit_filters).setVisibility(View.GONE);
                String result = "0 "
                        + res.getQuantityString(R.plurals.numberOfResultados, num_resultados,
                        num_resultados);
                result += pesquisa.length() > 0 ? " " + getString(R.string.para) + " '"
                        + pesquisa + "'" : "";
                subtitulo.setText(result);
            }
        } else if (from == 1) {
            findViewById(R.id.search_results_layout_category).setVisibility(View.GONE);
            if (anuncios.size() == 0) {
                findViewById(R.id.search_results_bt_edit_filters).setVisibility(View.GONE);
                String result = "0 "
                        + res.getQuantityString(R.plurals.numberOfResultados, num_resultados,
                        num_resultados);
                result += pesquisa.length() > 0 ? " " + getString(R.string.para) + " '"
                        + pesquisa + "'" : "";
                subtitulo.setText(result);
            }
        }
        titulo.setText(title);
        if (anuncios.size() > 0) {
            findViewById(R.id.search_results_layout_noresults).setVisibility(View.GONE);
        } else {
            findViewById(R.id.search_results_layout_list).setVisibility(View.GONE);
            findViewById(R.id.search_results_layout_category).setVisibility(View.GONE);
        }
    }

    private void goAd(int pos) {
        // The footer row sits at position anuncios.size(), so clicking it, or any position past
        // the list, does nothing.
        if (pos >= anuncios.size()) {
            return;
        }
        // The ad and its index are passed to ClassifiedAd through static fields, not through the
        // intent.
        ClassifiedAd.anuncio = anuncios.get(pos);
        ClassifiedAd.position = pos;
        Intent itemintent = new Intent(getString(R.string.str_package) + ".CLASSIFIEDAD");
        Bundle b = new Bundle();
        b.putString("analytics", analytics);
        itemintent.putExtra(Intent.EXTRA_INTENT, b);
        startActivity(itemintent);
    }

    private void showNextAds() {
        // Loads more while fewer ads are loaded than the total. For example, with 25 total and 20
        // loaded, search(0) asks for the next page. With 25 loaded, the footer is removed once.
        if (Adapter_SearchResults.anuncios.size() < num_resultados) {
            if (!actualizandoLista) {
                search(0);
            }
        } else if (hasFooter) {
            hasFooter = false;
            adslist.removeFooterView(footerView);
        }
    }

    private void goSelectCategory() {
        Intent itemintent = new Intent(getString(R.string.str_package) + ".SELECTCATEGORY");
        Bundle b = new Bundle();
        b.putInt("option", option);
        itemintent.putExtra(Intent.EXTRA_INTENT, b);
        startActivity(itemintent);
    }

    /**
     * The parameter shadows the field from. 1 replaces the list behind a progress dialog, and 0
     * silently appends. page is incremented before the task runs, and SearchTask undoes it on
     * failure.
     */
    private void search(int from) {
        page++;
        searchTask = new SearchTask();
        searchTask.from = from;
        searchTask.execute();
    }

    private void goFilter() {
        listOptionsDialog.dismiss();
        // Filters depend on a category, so without one the user is offered category selection with
        // option 1.
        if (hasCategoria) {
            getFilters();
        } else {
            option = 1;
            dialogFilter_Sort.setTitle(getString(R.string.filter));
            dialogFilter_Sort.setMessage(getString(R.string.no_category_filter));
            dialogFilter_Sort.show();
        }
    }

    private void getFilters() {
        // Filters already fetched in this screen's lifetime are reused without a request. onCreate
        // empties these lists, so the cache is per instance.
        if (FilterAndSort.filtrosPri.size() > 0) {
            Intent itemintent = new Intent(getString(R.string.str_package) + ".FILTERANDSORT");
            startActivity(itemintent);
        } else {
            final FiltersTask filtersTask = new FiltersTask();
            filtersTask.execute();
            // execute runs onPreExecute synchronously on this thread, so the progress dialog is
            // already showing when the listener is attached. Cancelling the dialog cancels the
            // task.
            filtersTask.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface arg0) {
                    filtersTask.cancel(true);
                    filtersTask.progressDialog.dismiss();

                }
            });
        }
    }

    private void goOrder() {
        listOptionsDialog.dismiss();
        // Sorting also needs a category, otherwise category selection is offered with option 2.
        // Sort options are fetched again each time.
        if (hasCategoria) {
            getOrders();
        } else {
            option = 2;
            dialogFilter_Sort.setTitle(getString(R.string.order));
            dialogFilter_Sort.setMessage(getString(R.string.no_category_sort));
            dialogFilter_Sort.show();
        }
    }

    private void goShow() {

    }

    private void getOrders() {
        final TaskOrder task_order = new TaskOrder();
        task_order.execute();
        task_order.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface arg0) {
                task_order.cancel(true);
                task_order.progressDialog.dismiss();
            }
        });
    }

    /**
     * doInBackground runs the filter request synchronously on the worker thread, and onPostExecute
     * acts on its result on the UI thread.
     */
    private class FiltersTask extends AsyncTask<Object, Object, Object> {
        private GetSearchFilters getSearchFilters;
        private ProgressDialog progressDialog = new ProgressDialog(SearchResults.this);
        private Boolean noConnection = false;

        @Override
        protected Object doInBackground(Object... params) {
            if (Utils.checkConnection(SearchResults.this)) {
                getSearchFilters = new GetSearchFilters(SearchResults.this);
                getSearchFilters.setSelectedCategoria(selectedCategoria);
                getSearchFilters.execute();
                // showAlerta is a field of the activity shared with TaskOrder, so it holds
                // whichever request finished last.
                showAlerta = getSearchFilters.getShowAlerta();
            } else {
                noConnection = true;
            }
            return 1;
        }

        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.loading_wait));
            progressDialog.show();
            progressDialog.setCancelable(true);
        }

        protected void onPostExecute(Object result) {
            progressDialog.dismiss();
            // Checked in order: no connection, server alert, then success. Only success opens the
            // filter screen.
            if (noConnection) {
                connectionDialog.show();
            } else if (showAlerta) {
                alertDialog.show();
            } else {
                // The filter lists reach the FILTERANDSORT screen through static fields, set
                // before it starts.
                FilterAndSort.filtrosPri = getSearchFilters.getFiltrosPri();
                FilterAndSort.filtrosSec = getSearchFilters.getFiltrosSec();
                Intent itemintent = new Intent(getString(R.string.str_package)
                        + ".FILTERANDSORT");
                startActivity(itemintent);
            }
        }
    }

    /**
     * Same flow as FiltersTask for sort options. Labels, checked states, URLs and keys are handed
     * to Adapter_Order and Order through static fields before ORDER opens with goto 0.
     */
    private class TaskOrder extends AsyncTask<Object, Object, Object> {
        private GetCategorySortOptions getCategorySortOptions;
        private ProgressDialog progressDialog = new ProgressDialog(SearchResults.this);
        private Boolean noConnection = false;

        @Override
        protected Object doInBackground(Object... params) {
            if (Utils.checkConnection(SearchResults.this)) {
                getCategorySortOptions = new GetCategorySortOptions(SearchResults.this);
                getCategorySortOptions.setSelectedCategoria(selectedCategoria);
                getCategorySortOptions.execute();
                showAlerta = getCategorySortOptions.getShowAlerta();
            } else {
                noConnection = true;
            }

            return null;
        }

        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.loading_wait));
            progressDialog.show();
            progressDialog.setCancelable(true);
            noConnection = false;
        }

        protected void onPostExecute(Object result) {
            progressDialog.dismiss();
            if (noConnection) {
                connectionDialog.show();
            } else if (showAlerta) {
                alertDialog.show();
            } else {
                Adapter_Order.options = getCategorySortOptions.getLabels();
                Adapter_Order.checked = getCategorySortOptions.getChecked();
                Adapter_Order.urls = getCategorySortOptions.getUrls();
                Order.keys = getCategorySortOptions.getKeys();
                Intent itemintent = new Intent(getString(R.string.str_package)
                        + ".ORDER");
                Bundle b = new Bundle();
                b.putInt("goto", 0);
                itemintent.putExtra(Intent.EXTRA_INTENT, b);
                startActivity(itemintent);
            }
        }
    }

    @Override
    public void goSearch() {
        Intent intent = new Intent();
        intent.setAction("com.wow.AdClip.GOHOMEPAGE");
        sendBroadcast(intent);
    }

    /**
     * from selects the mode: 1 replaces the list and shows a dialog, 0 appends. arrayAnuncios
     * starts empty, so the no-connection path leaves nothing to add.
     */
    private class SearchTask extends AsyncTask<Object, Object, Object> {
        private ProgressDialog progressDialog = new ProgressDialog(SearchResults.this);
        private int from = 0;
        private ArrayList<Anuncio> arrayAnuncios = new ArrayList<Anuncio>();
        private Boolean noConnection = false;

        @Override
        protected Object doInBackground(Object... params) {
            if (Utils.checkConnection(SearchResults.this)) {
                // Reads page and the filter statics when the worker runs, so changes made before
                // execute are included.
                getAds.setPage(Integer.toString(page));
                getAds.setCategoryList(selectedCategoria);
                getAds.setIdOrderBy(idOrderBy);
                getAds.setJsonFilters(jsonFilters);
                arrayAnuncios = getAds.execute();
            } else {
                noConnection = true;
            }
            return null;
        }

        protected void onPreExecute() {
            // Set on the UI thread before the worker starts and cleared at the end of
            // onPostExecute on every path.
            actualizandoLista = true;
            noConnection = false;
            if (from == 1) {
                progressDialog.setMessage(getString(R.string.loading_wait));
                progressDialog.show();
                progressDialog.setCancelable(true);
            }
        }

        protected void onPostExecute(Object result) {
            if (from == 1) {
                progressDialog.dismiss();
            }
            // Failure undoes the increment from search, so the next attempt asks for the same
            // page. For example, if page 3 fails, page returns to 2 and the next search requests 3
            // again.
            if (noConnection) {
                page--;
                connectionDialog.show();
            } else if (getAds.getShowAlerta()) {
                page--;
                alertDialog.show();
            } else if (from == 1) {
                // Replace mode takes the new total from the response and points both anuncios and
                // the adapter at the new list. The footer is then reconciled: with 25 total and 10
                // loaded it is added if absent, and with 8 of 8 it is removed.
                num_resultados = getAds.getNumResultados();
                if (arrayAnuncios.size() > 0) {
                    adslist.setVisibility(View.VISIBLE);
                    anuncios = arrayAnuncios;
                    Adapter_SearchResults.anuncios = anuncios;
                    adapter.notifyDataSetChanged();
                    adslist.setSelection(0);
                    if (hasFooter && anuncios.size() >= num_resultados) {
                        adslist.removeFooterView(footerView);
                        hasFooter = false;
                    } else if (!hasFooter && anuncios.size() < num_resultados) {
                        if (footerView == null) {
                            footerView = getLayoutInflater().inflate(R.layout.row_footer_ad, null);
                        }
                        adslist.addFooterView(footerView);
                        hasFooter = true;
                    }
                    findViewById(R.id.search_results_layout_noresults).setVisibility(View.GONE);
                    findViewById(R.id.search_results_bt_edit_filters).setVisibility(View.GONE);
                } else {
                    adslist.setVisibility(View.GONE);
                    String resultado = "0 " + res.getQuantityString(R.plurals.numberOfResultados, num_resultados, num_resultados);
                    resultado += pesquisa.length() > 0 ? " " + getString(R.string.para) + " '" + pesquisa + "'" : "";
                    subtitulo.setText(resultado);
                    findViewById(R.id.search_results_layout_noresults).setVisibility(View.VISIBLE);
                    findViewById(R.id.search_results_bt_edit_filters).setVisibility(View.VISIBLE);
                }
            } else {
                // Append mode adds the page to the shared list. The total and the footer are left
                // for showNextAds to handle.
                anuncios.addAll(arrayAnuncios);
                Adapter_SearchResults.anuncios = anuncios;
                adapter.notifyDataSetChanged();
            }
            actualizandoLista = false;
        }
    }

    /**
     * Options menu with filter, order, show and cancel buttons. It is sized to 80% of the display
     * width, for example 864 px on a 1080 px screen.
     */
    public class ListOptionsDialog extends Dialog {
        Button btManual, btAutomatic;

        public ListOptionsDialog(Context context) {
            super(context);
            this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_list_options);
            Display display = SearchResults.this.getWindowManager().getDefaultDisplay();
            int width = (int) (0.8 * display.getWidth());
            getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            Button bt = (Button) findViewById(R.id.dialog_list_options_bt_filter);
            bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    goFilter();
                }
            });
            bt = (Button) findViewById(R.id.dialog_list_options_bt_order);
            bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    goOrder();
                }
            });
            bt = (Button) findViewById(R.id.dialog_list_options_bt_show);
            bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    goShow();
                }
            });
            bt.setVisibility(View.GONE);
            bt = (Button) findViewById(R.id.dialog_list_options_bt_cancel);
            bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
