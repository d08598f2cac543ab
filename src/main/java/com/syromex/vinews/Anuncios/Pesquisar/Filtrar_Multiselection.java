/*
 * Lets the user tick several values of the static Filtro that the caller sets before launch,
 * keeping each Value's selected flag and the filter's selected-value list in step. A copy of the
 * selected values taken in onCreate has two uses. On Done it detects a change and records the
 * filter id in FilterAndSort.idFiltroEditado. On back it restores the earlier selection. Clear
 * unticks everything without closing.
 */
package com.syromex.vinews.Anuncios.Pesquisar;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Adapters.Adapter_Filtrar_Multiselection;
import com.syromex.vinews.Anuncios.Objects.Filtro;
import com.syromex.vinews.Anuncios.Objects.Value;
import com.syromex.vinews.R;

import java.util.ArrayList;

public class Filtrar_Multiselection extends Activity {
   /**
    * Must be set before the activity starts, because onCreate reads it at once.
    */
   public static Filtro filtro;
   /**
    * Snapshot of the selection at opening, held in a separate list so later toggles do not alter
    * it.
    */
   private ArrayList<String> backupSelectedValues;
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.filtrar_multiselection);
      
      // Makes the window full width and only as tall as its content.
      getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      backupSelectedValues = new ArrayList<String>();
      backupSelectedValues.addAll(filtro.getSelectedValues());
      
      TextView title = (TextView)findViewById(R.id.filtrar_multiselection_text_tag);
      title.setText(filtro.getLabel());
      
      final Adapter_Filtrar_Multiselection adapter = new Adapter_Filtrar_Multiselection(this);
      
      ListView lista = (ListView)findViewById(R.id.filtrar_multiselection_lista);
      lista.setAdapter(adapter);
      lista.setClickable(true);
      lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The flag is flipped first, and the selected list is then updated from the new state
            // so the two stay consistent.
            filtro.getValues().get(position).setSelected(!filtro.getValues().get(position).isSelected());
            adapter.notifyDataSetChanged();
            
            if (filtro.getValues().get(position).isSelected())
               filtro.addSelectedValue(filtro.getValues().get(position).getValue());
            else
               filtro.removeSelectedValue(filtro.getValues().get(position).getValue());
         }
      });
      
      findViewById(R.id.filtrar_multiselection_bt_done).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Compares without regard to order: same size and every current value found in the
            // snapshot. For example, snapshot [a,b] against [b,a] leaves idFiltroEditado
            // untouched, while [a,c] sets it.
            if (filtro.getSelectedValues().size() == backupSelectedValues.size()) {
               for (int i = 0; i < filtro.getSelectedValues().size(); i++) {
                  if (!backupSelectedValues.contains(filtro.getSelectedValues().get(i))) {
                     FilterAndSort.idFiltroEditado = filtro.getId();
                     break;
                  }
               }
            } else
               FilterAndSort.idFiltroEditado = filtro.getId();
            
            finish();
         }
      });
      
      findViewById(R.id.filtrar_multiselection_bt_clear).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            clearValues();
            adapter.notifyDataSetChanged();
         }
      });
   }
   
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
         // Back discards the changes: the selection is cleared, the snapshot list is restored and
         // each Value's flag is set again from it.
         clearValues();
         filtro.setSelectedValues(backupSelectedValues);
         for (Value v : filtro.getValues())
            v.setSelected(backupSelectedValues.contains(v.getValue()));
         finish();
         return true;
      }
      
      return super.onKeyDown(keyCode, event);
   }
   
   /**
    * Unticks every Value and empties the filter's selected list. The screen stays open, so Done or
    * back still decides the outcome.
    */
   private void clearValues() {
      for (Value v : filtro.getValues())
         v.setSelected(false);
      filtro.clearSelectedValue();
   }
   
}
