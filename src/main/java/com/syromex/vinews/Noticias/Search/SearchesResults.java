/*
 * Lists the articles found by the search screen, reading them from a static list that Search fills
 * before starting this activity. onCreate binds the list to the adapter and shows either the
 * results layout or a styled empty state. Tapping a row passes the same list and the row position
 * to the news details screen.
 */
package com.syromex.vinews.Noticias.Search;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syromex.vinews.Noticias.Highlights.NewsDetails;
import com.syromex.vinews.Noticias.MainActivityNoticias;
import com.syromex.vinews.Noticias.Objects.Adapter_SearchesResults;
import com.syromex.vinews.Noticias.Objects.Noticia;
import com.syromex.vinews.R;

import java.io.File;
import java.util.ArrayList;

public class SearchesResults extends MainActivityNoticias{

	/**
	 * Written by Search's task just before this activity starts; onCreate reads it.
	 */
	public static ArrayList<Noticia> noticias = new ArrayList<Noticia>();
	private ListView lista;
	private Adapter_SearchesResults adapter;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.searches_results);
		
        adapter = new Adapter_SearchesResults(this);
        // The adapter is built from the static list as it is when onCreate runs.
        adapter.setNoticias(noticias);
        
        lista = (ListView)findViewById(R.id.searches_results_list);
        lista.setAdapter(adapter);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
            	goNoticia(position);
            }
        });
        
        hasResults();
        
        configBotaoLevelMenu();
        
		gerePublicidadeBanner();
        
	}

	@Override
	protected void setAnalyticsString() {
		// Same page name as the search screen, but trackPageView is not called here.
		analytics = getString(R.string.analytics_language)+getString(R.string.analytics_news)+getString(R.string.analytics_search);
	}

	/**
	 * Empty, so a non-empty result list gets no extra styling.
	 */
	protected void configScreen() {}

	@Override
	protected void onResume(){
		super.onResume();
		setLevelMenuSelected(N_PESQUISAR);
	}

	private void hasResults(){
		// Exactly one layout is visible: the results with configScreen when the list is non-empty,
		// otherwise the empty state with configNoResults.
		if(noticias.size()>0){
			findViewById(R.id.searches_results_layout_no_results).setVisibility(View.GONE);
			findViewById(R.id.searches_results_layout_results).setVisibility(View.VISIBLE);
			configScreen();
		}else{
			findViewById(R.id.searches_results_layout_no_results).setVisibility(View.VISIBLE);
			findViewById(R.id.searches_results_layout_results).setVisibility(View.GONE);
			configNoResults();
		}
	}
	
	/**
	 * Go Noticia
	 * @param position
	 */
	private void goNoticia(int position){
		// Out-of-range positions do nothing. The details screen gets the whole list through its
		// static field, plus a bundle with position, section, favorites flag and page name, nested
		// under EXTRA_INTENT.
		if(position>=0 && position<noticias.size()){
    		NewsDetails.noticias = noticias;
			Intent itemintent = new Intent(getString(R.string.str_package)+".FAVORITESNEWSDETAILS");
			Bundle b = new Bundle();
            b.putInt("position", position);
			b.putString("section", str_favorites);
			b.putBoolean("show_favorites", true);
			b.putString("analytics", analytics);
			itemintent.putExtra(Intent.EXTRA_INTENT, b);

    		startActivityForResult(itemintent,0);
		}
	}

    protected void configNoResults(){
    	// Swaps the empty-state image only when a non-empty icon file exists under the app's imgs
    	// folder; a decoding error keeps the layout's own image.
    	String pathImage = getFilesDir()+"/imgs/SEARCHNRFoundIcon.png";
		if(new File(pathImage).exists() && new File(pathImage).length()>0){
			try{
				((ImageView)findViewById(R.id.searches_results_no_results_image)).setImageBitmap(BitmapFactory.decodeFile(pathImage));
			}catch(Exception e){}
		}
		
		
		// Styles the empty-state title and subtitle from their theme keys.
		setFont("SEARCHNRTitleType","SEARCHNRTitleStyle","SEARCHNRTitleColor","SEARCHNRTitleSize",(TextView)findViewById(R.id.searches_results_no_results_field1)); //Title
		setFont("SEARCHNRSubTitleType","SEARCHNRSubTitleStyle","SEARCHNRSubTitleColor","SEARCHNRSubTitleSize",(TextView)findViewById(R.id.searches_results_no_results_field2)); //SubTitle

    }
}
