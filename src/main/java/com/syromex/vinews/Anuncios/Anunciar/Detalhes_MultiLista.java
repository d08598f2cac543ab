/*
 * Dialog-sized activity for choosing any number of values of a Field taken from a static list
 * owned by NewAd_Step5 or EditAd. The "from" extra picks the list and "pos" indexes it. Taps
 * toggle one value at a time in the shared Field, and clear empties the selection. Done compares
 * it with a snapshot taken at start and returns RESULT_OK with position and state 2 only on a
 * change. Back restores the snapshot and cancels.
 */
package com.syromex.vinews.Anuncios.Anunciar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Adapters.Adapter_Filtrar_Multiselection;
import com.syromex.vinews.Anuncios.Login.MyAds.EditAd;
import com.syromex.vinews.Anuncios.Objects.Field;
import com.syromex.vinews.Anuncios.Objects.Value;
import com.syromex.vinews.R;

import java.util.ArrayList;

public class Detalhes_MultiLista extends Activity{
	private int pos = 0;
	private int on_close = -1;
	private Field field;
	/**
	 * Value of "from" that selects NewAd_Step5's list; every other value selects EditAd's.
	 */
	private final int FROM_STEP5 = 52;
	/**
	 * Selection at open time, kept apart from the field's own list for done's comparison and
	 * back's restore.
	 */
	private ArrayList<Value> backupSelectedValues;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filtrar_multiselection);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		
		Intent startingIntent = getIntent();
		if (startingIntent != null){
			Bundle b = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
			if (b != null) {
				on_close = b.getInt("from");
				pos = b.getInt("pos");
			}
		}
		
		if(on_close == FROM_STEP5){
			field = NewAd_Step5.fields.get(pos);
		} else{
			field = EditAd.fields.get(pos);
			// Swaps each incoming selected value for the entry of getValues with the same value
			// string and flags it. Unmatched ones are dropped, and the flag is cleared so this
			// runs once.
			if(field.getEdit()){
				ArrayList<Value> selectedValues = new ArrayList<Value>();
				for(Value incV : field.getSelectedValues()){
					for(Value v : field.getValues()){
						if(v.getValue().equals(incV.getValue())){
							v.setSelected(true);
							selectedValues.add(v);
							break;
						}
					}
				}
				field.setEdit(false);
				field.setSelectedValues(selectedValues);
			}
		}
		backupSelectedValues = new ArrayList<Value>();
		backupSelectedValues.addAll(field.getSelectedValues());
		
		
		TextView title = (TextView) findViewById(R.id.filtrar_multiselection_text_tag);
		title.setText(field.getName());
		
		final Adapter_Filtrar_Multiselection adapter = new Adapter_Filtrar_Multiselection(
				this);
		adapter.values = field.getValues();
		
		ListView lista = (ListView) findViewById(R.id.filtrar_multiselection_lista);
		lista.setAdapter(adapter);
		lista.setClickable(true);
		lista.setOnItemClickListener(new OnItemClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Flips the tapped row's flag, then adds or removes that value from the selection
				// according to its new state. Tapping A twice therefore leaves A neither flagged
				// nor in the list.
				field.getValues().get(position).setSelected(!field.getValues().get(position).isSelected());
				adapter.notifyDataSetChanged();
				if(field.getValues().get(position).isSelected()){
					field.addSelectedValue(field.getValues().get(position));
				} else{
					field.removeSelectedValue(field.getValues().get(position));
				}
			}
		});
		findViewById(R.id.filtrar_multiselection_bt_done).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Changed means a different size or a current value missing from the snapshot. For
				// example, [A,B] against [A] differs by size.
				Boolean sameValues = true;
				if(field.getSelectedValues().size() == backupSelectedValues.size()){
					for(int i = 0; i < field.getSelectedValues().size(); i++){
						if(!backupSelectedValues.contains(field.getSelectedValues().get(i))){
							sameValues = false;
							break;
						}
					}
				} else{
					sameValues = false;
				}
				
				if(sameValues){
					goBack();
				} else{
					dataChanged();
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
	 * State 2 tells the caller a list field changed at the given position.
	 */
	private void dataChanged(){
		Intent result = new Intent();
		Bundle b = new Bundle();
		b.putInt("position", pos);
		b.putInt("state", 2); // 1 = alteracão no pais ; 2 =  alteracão na lista
		result.putExtras(b);
		setResult(Activity.RESULT_OK, result);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back rebuilds the opening state: it clears everything, sets the snapshot as the
		// selection and re-flags each snapshot entry found in getValues, then cancels.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			clearValues();
			field.setSelectedValues(backupSelectedValues);
			for(int i = 0; i < field.getSelectedValues().size(); i++){
				int p = field.getValues().indexOf(field.getSelectedValues().get(i));
				if(p > -1){
					field.getValues().get(p).setSelected(true);
				}
			}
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
	 * Resets the flags the adapter draws and the selection list that done compares.
	 */
	private void clearValues(){
		for(Value v : field.getValues()){
			v.setSelected(false);
		}
		field.clearSelectedValues();
	}
}
