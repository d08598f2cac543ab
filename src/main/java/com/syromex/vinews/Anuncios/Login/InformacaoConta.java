/*
 * List picker shown as a window: the caller fills the static values and titulo before starting it.
 * A tapped row returns RESULT_OK with its index under "position"; back returns RESULT_CANCELED
 * with no data.
 */
package com.syromex.vinews.Anuncios.Login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Adapters.Adapter_Login;
import com.syromex.vinews.Anuncios.Adapters.Adapter_Order;
import com.syromex.vinews.R;

import java.util.ArrayList;

public class InformacaoConta extends Activity{

	/**
	 * Static so that the caller can set the entries before this activity starts.
	 */
	public static ArrayList<String> values = new ArrayList<String>();
	public static String titulo = "";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.login_activar_conta_informacao); 
		// Full width, height wrapped to the content.
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		TextView title = (TextView) findViewById(R.id.informacao_conta_text_tag);
		         title.setText(titulo);

		Adapter_Login adapter = new Adapter_Login(this);
		// The options are handed to Adapter_Login through a static field, so they are shared with
		// any other user of that adapter.
		Adapter_Login.options = values;
		// Adds one false per value to Adapter_Order.checked; nothing here clears that list first,
		// so each opening adds more.
		for (int i=0; i<values.size(); i++) Adapter_Order.checked.add(false);

		ListView lista = (ListView) findViewById(R.id.informacao_conta_lista); 
		         lista.setAdapter(adapter);
		         lista.setClickable(true); 
		         lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		 			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						Intent result = new Intent();
						Bundle b = new Bundle();
						b.putInt("position", position);
						result.putExtras(b);
				    	setResult(RESULT_OK, result);
				    	finish();   
		 		}});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)){
			goBack(); 
			return true;
		}else return super.onKeyDown(keyCode, event);
	} 

	private void goBack(){
		setResult(RESULT_CANCELED, null);
		finish();
	}
}
