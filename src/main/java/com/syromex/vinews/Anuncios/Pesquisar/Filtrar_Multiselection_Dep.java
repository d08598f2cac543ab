/*
 * Multi-value picker for the static Filtro, with the values shown in groups in an expandable list.
 * Ticks are read and written through the adapter's static children list, one inner list per group,
 * not through filtro.getValues(). A snapshot of the selected values taken in onCreate lets Done
 * mark the filter as edited in FilterAndSort.idFiltroEditado when the selection differs, and lets
 * back restore the earlier selection. Every group is expanded at start.
 */
package com.syromex.vinews.Anuncios.Pesquisar;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Adapters.ExpandableListAdapter_Filtrar_Multiselection;
import com.syromex.vinews.Anuncios.Objects.Filtro;
import com.syromex.vinews.R;

import java.util.ArrayList;

public class Filtrar_Multiselection_Dep extends Activity {
   /**
    * Must be set before launch, because onCreate reads its selected values and label at once.
    */
   public static Filtro filtro;
   /**
    * Copy of the selection at opening, used both to detect a change and to undo one.
    */
   private ArrayList<String> backupSelectedValues;
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.filtrar_multiselection_dep);
      
      getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      backupSelectedValues = new ArrayList<String>();
      backupSelectedValues.addAll(filtro.getSelectedValues());
         
      TextView title = (TextView)findViewById(R.id.filtrar_multiselection_dep_text_tag);
      title.setText(filtro.getLabel());
      
      final ExpandableListAdapter_Filtrar_Multiselection adapter = new ExpandableListAdapter_Filtrar_Multiselection(this);
      
      ExpandableListView lista = (ExpandableListView)findViewById(R.id.filtrar_multiselection_dep_lista);
      lista.setAdapter(adapter);
      lista.setClickable(true);
      lista.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
         @Override
         public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // Toggles the child found by group and child position in the adapter's shared children
            // list. That list must match what the adapter displays.
            ExpandableListAdapter_Filtrar_Multiselection.children.get(groupPosition).get(childPosition).setSelected(!ExpandableListAdapter_Filtrar_Multiselection.children.get(groupPosition).get(childPosition).isSelected());
     
            adapter.notifyDataSetChanged();
            
            // The filter's selected list is updated from the child's new flag, so the flag and the
            // list stay in step.
            if (ExpandableListAdapter_Filtrar_Multiselection.children.get(groupPosition).get(childPosition).isSelected())
               filtro.addSelectedValue(ExpandableListAdapter_Filtrar_Multiselection.children.get(groupPosition).get(childPosition).getValue());
            else
               filtro.removeSelectedValue(ExpandableListAdapter_Filtrar_Multiselection.children.get(groupPosition).get(childPosition).getValue());
            
            // Returns false, so the click is not reported as consumed.
            return false;
         }
         
      });
      
      // Runs after setAdapter so the group count is known. Every group is expanded so all children
      // show without tapping the headers.
      int groupCount = lista.getExpandableListAdapter().getGroupCount();
      for (int i = 0; i < groupCount; i++)
         lista.expandGroup(i);
      
      findViewById(R.id.filtrar_multiselection_dep_bt_done).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Same order-free check as the flat picker: equal size and every current value present
            // in the snapshot. For example, [x,y] against a snapshot of [y,x] counts as unchanged.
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
      
      findViewById(R.id.filtrar_multiselection_dep_bt_clear).setOnClickListener(new View.OnClickListener() {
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
         // Undoes all changes: clears everything, puts back the snapshot list, then sets each
         // child in every group to selected only if its value is in the snapshot.
         clearValues();
         filtro.setSelectedValues(backupSelectedValues);
         for (int i = 0; i < ExpandableListAdapter_Filtrar_Multiselection.children.size(); i++)
            for (int k = 0; k < ExpandableListAdapter_Filtrar_Multiselection.children.get(i).size(); k++)
               ExpandableListAdapter_Filtrar_Multiselection.children.get(i).get(k).setSelected(backupSelectedValues.contains(ExpandableListAdapter_Filtrar_Multiselection.children.get(i).get(k).getValue()));
         finish();
         return true;
      }
      
      return super.onKeyDown(keyCode, event);
   }
   
   /**
    * Unticks every child in every group, then empties the filter's list. Both are needed because
    * the display reads the flags while the search uses the list.
    */
   private void clearValues() {
      for (int i = 0; i < ExpandableListAdapter_Filtrar_Multiselection.children.size(); i++)
         for (int k = 0; k < ExpandableListAdapter_Filtrar_Multiselection.children.get(i).size(); k++)
            ExpandableListAdapter_Filtrar_Multiselection.children.get(i).get(k).setSelected(false);
      filtro.clearSelectedValue();
   }
   
}
