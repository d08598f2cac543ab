/*
 * Shows a list of sort options in a window that fills the screen width and wraps its height. The
 * highlighted row is tracked through the static checked list in Adapter_Order. Pressing done sends
 * the chosen key from the static keys list to a destination picked by the "goto" int in the
 * starting intent's bundle: 0 sets SearchResults.idOrderBy and messages
 * SearchResults.handlerSearch, and 1 returns it as an "orderby" result extra. The static
 * lastChecked carries the choice from one opening to the next, and keys must be filled before
 * onCreate runs.
 */
package com.syromex.vinews.Anuncios.Pesquisar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.syromex.vinews.Anuncios.Adapters.Adapter_Order;
import com.syromex.vinews.R;

import java.util.ArrayList;

public class Order extends Activity{

	/**
	 * Holds the order key for each row; an index here is the same row position used in
	 * Adapter_Order.checked.
	 */
	public static  ArrayList<String> keys = new ArrayList<String>();
	/**
	 * -1 means no choice has been confirmed yet, so onCreate falls back to the row whose key is
	 * "0".
	 */
	public static int lastChecked = -1;
	public static Boolean fromSelectCategory = false; // a variável sabe se estamos a entrar nas ordens vindos do select category, pois caso cliquemos em apply temos de pesquisar novamente
	
	private int selected = 0; 
	private Adapter_Order adapter;
	private ListView lista;
	/**
	 * 0 reports to SearchResults and 1 returns an activity result; any other value just finishes.
	 * It stays 0 when the intent carries no bundle.
	 */
	private int on_close = 0;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.order);
        
        getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
        	Bundle b = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
        	if(b != null)
        		this.on_close = b.getInt("goto");
        }

        adapter = new Adapter_Order(this);
        lista = (ListView) findViewById(R.id.order_lista);
        lista.setAdapter(adapter);
        
        lista.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Clears the previous row before marking the new one, so only one row is checked
				// at a time.
				Adapter_Order.checked.set(selected, false);
				selected = position;
				Adapter_Order.checked.set(position, true);
				adapter.notifyDataSetChanged();
			}
		});
        
        this.findViewById(R.id.order_bt_done).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stored statically so the next opening preselects this same row.
				Order.lastChecked = selected;
				  
				if(Order.this.on_close == 0){ // Search Results
					SearchResults.idOrderBy = keys.get(selected);
					SearchResults.handlerSearch.sendEmptyMessage(0);
				}
				else if(Order.this.on_close == 1){ // SEARCH.JAVA
					Intent result = new Intent();
		    		
		    		Bundle b = new Bundle();
		    		b.putString("orderby",keys.get(selected));
		    		result.putExtras(b);
		    		
		    		setResult(RESULT_OK, result);
				}
	    		
	    		finish();
	    		
			}
		});
        
        this.findViewById(R.id.order_bt_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});
        
        // Example: with keys ["1","0","2"] and lastChecked -1, selected becomes 1. The bounds
        // check skips marking when indexOf returns -1.
        selected = lastChecked == -1? keys.indexOf("0"):lastChecked;
        if(selected >= 0 && selected < Adapter_Order.checked.size()){
        	Adapter_Order.checked.set(selected,true);
        }
        
        
       
       lista.setSelection(0);
       
       
    }
    
    
    
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    
    /**
     * An unrepeated back key goes through goBack, so it behaves like cancel; repeats and other
     * keys get the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
    	{
        	goBack();
        }
        else result = super.onKeyDown(keyCode, event);
        return result;
    }
    
	/**
	 * Leaves lastChecked unchanged, so the confirmed choice survives a cancel. In mode 0 the
	 * search reruns only when the window was opened from category selection, and the flag is
	 * cleared so this happens once.
	 */
	private void goBack(){
		if(this.on_close == 0){ // Search Results
			if(fromSelectCategory){
				fromSelectCategory = false;
				SearchResults.handlerSearch.sendEmptyMessage(0);
			}
		}else if(this.on_close == 1){ // SEARCH.JAVA
			setResult(RESULT_CANCELED, null);
		}
		
		finish();
    }
}
