/*
 * Edits a numeric range filter with two text fields for the minimum and maximum, stored at index 0
 * and index 1 of the static Filtro's selected values. Done writes both texts into the snapshot
 * list and stores it on the filter, or clears the filter when both fields are empty. Back restores
 * the values from opening. Unlike the multi-select pickers, this screen never sets
 * FilterAndSort.idFiltroEditado.
 */
package com.syromex.vinews.Anuncios.Pesquisar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Objects.Filtro;
import com.syromex.vinews.R;

import java.util.ArrayList;

public class Filtrar_Numeric extends Activity {
   public static Filtro filtro;
   /**
    * Selection at opening. Done reuses it to carry the new minimum and maximum.
    */
   private ArrayList<String> backupSelectedValues;
   private EditText fieldMin, fieldMax;
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.filtrar_numeric);
      
      getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      backupSelectedValues = new ArrayList<String>();
      backupSelectedValues.addAll(filtro.getSelectedValues());
      
      TextView title = (TextView)findViewById(R.id.filtrar_numeric_text_tag);
      title.setText(filtro.getLabel());
      
      fieldMin = (EditText)findViewById(R.id.filtrar_numeric_field_minimo);
      // The filter must already hold at least two selected values; with fewer, get(0) or get(1)
      // throws IndexOutOfBoundsException here.
      fieldMin.setText(backupSelectedValues.get(0));
      
      fieldMax = (EditText)findViewById(R.id.filtrar_numeric_field_maximo);
      fieldMax.setText(backupSelectedValues.get(1));
      
      findViewById(R.id.filtrar_numeric_bt_done).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Hides the keyboard before the window closes.
            InputMethodManager in = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(fieldMin.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            
            try {
               // For example, min "100" and max "" store ["100",""] on the filter, while two empty
               // fields clear the filter completely.
               backupSelectedValues.set(0, fieldMin.getText().toString());
               backupSelectedValues.set(1, fieldMax.getText().toString());
               
               filtro.setSelectedValues(backupSelectedValues);
               if ((fieldMin.getText().length() == 0) && (fieldMax.getText().length() == 0))
                  filtro.clearSelectedValue();
            } catch(Exception e) {}
            
            finish();
         }
      });
      
      findViewById(R.id.filtrar_numeric_bt_clear).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            clearValues();
         }
      });
   }
   
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
         // Clearing affects only the fields. The filter goes back to the opening pair, or is
         // cleared if both of those values were empty.
         clearValues();
         filtro.setSelectedValues(backupSelectedValues);
         
         if ((backupSelectedValues.get(0).length() == 0) && (backupSelectedValues.get(1).length() == 0))
            filtro.clearSelectedValue();
         
         finish();
         return true;
      }
      
      return super.onKeyDown(keyCode, event);
   }
   
   /**
    * Empties only the text fields; the filter changes only when Done or back is pressed.
    */
   private void clearValues() {
      fieldMin.setText("");
      fieldMax.setText("");
   }
   
}
