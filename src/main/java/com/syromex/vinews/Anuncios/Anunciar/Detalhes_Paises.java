/*
 * Dialog-sized activity for picking one country from the static paises list, which callers fill
 * before launching it. Taps mark one entry and remember its value and index. Done returns
 * RESULT_OK with that index and state 1 only when the picked value differs from the static
 * previousPais; otherwise it cancels. Clear resets the pick, and back just cancels.
 */
package com.syromex.vinews.Anuncios.Anunciar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Adapters.Adapter_NewAdDetalhes_ListaSingle;
import com.syromex.vinews.Anuncios.Objects.Value;
import com.syromex.vinews.R;

import java.util.ArrayList;

public class Detalhes_Paises extends Activity{
	/**
	 * Shared with callers: the adapter reads it and taps set flags on these same Value objects.
	 */
	public static ArrayList<Value> paises;
	/**
	 * Value the caller considers current; done compares the pick against it.
	 */
	public static String previousPais = "";
	/**
	 * Set only by a tap and reset by clear, so opening and pressing done without tapping compares
	 * previousPais with this starting value.
	 */
	private String selectedPais = "";
	private int pos = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filtrar_multiselection);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		
		TextView title = (TextView) findViewById(R.id.filtrar_multiselection_text_tag);
		title.setText(R.string.pais);
		
		final Adapter_NewAdDetalhes_ListaSingle adapter = new Adapter_NewAdDetalhes_ListaSingle(
				this);
		adapter.values = paises;
		
		ListView lista = (ListView) findViewById(R.id.filtrar_multiselection_lista);
		lista.setAdapter(adapter);
		lista.setClickable(true);
		lista.setOnItemClickListener(new OnItemClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Single choice: every flag is cleared before the tapped entry is marked and its
				// value and index stored.
				for (Value value : paises)
					value.setSelected(false);

				paises.get(position).setSelected(true);
				selectedPais = paises.get(position).getValue();
				pos = position;
				adapter.notifyDataSetChanged();
			}
		});
		findViewById(R.id.filtrar_multiselection_bt_done).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// TextUtils.equals also accepts null on either side.
				if(!TextUtils.equals(previousPais, selectedPais)){
					dataChanged();
				} else{
					goBack();
				}
			}
		});
		findViewById(R.id.filtrar_multiselection_bt_clear).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearValues();
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * State 1 tells the caller the country changed; position is the index in paises.
	 */
	private void dataChanged(){
		Intent result = new Intent();
		Bundle b = new Bundle();
		b.putInt("position", pos);
		b.putInt("state", 1); // 1 = alteracão no pais ; 2 =  alteracão na lista
		result.putExtras(b);
		setResult(Activity.RESULT_OK, result);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back only cancels; any flags set by taps stay on the shared paises entries.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private void goBack(){
		setResult(Activity.RESULT_CANCELED, null);
		finish();
	}
	
	/**
	 * Resets the flags, the picked value and the index to 0.
	 */
	private void clearValues(){
		for(Value v : paises)
			v.setSelected(false);
		selectedPais = "";
		pos = 0;
	}
}
