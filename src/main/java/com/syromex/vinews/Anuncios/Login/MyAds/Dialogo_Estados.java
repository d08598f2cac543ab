/*
 * Shows a dialog-sized screen where the user toggles several values of the static Field, then
 * reports whether the selection changed. The caller must set that Field before the screen is
 * created, because onCreate copies its selected values as a backup. Item clicks flip each Value's
 * selected flag and keep the Field's selected list in step. Done finishes with RESULT_OK only when
 * the selection differs from the backup, and warns when nothing is selected. Back restores the
 * backup and finishes with RESULT_CANCELED.
 */
package com.syromex.vinews.Anuncios.Login.MyAds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Adapters.Adapter_Filtrar_Multiselection;
import com.syromex.vinews.Anuncios.Objects.Field;
import com.syromex.vinews.Anuncios.Objects.Value;
import com.syromex.vinews.R;

import java.util.ArrayList;

public class Dialogo_Estados extends Activity {

    // ****** INPUT ****** //
    public static Field field;

    // ****** ON BACK ****** //
    private ArrayList<Value> backupSelectedValues;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filtrar_multiselection);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // ********************************* BACKUP SELECTED VALUES ********************************* \\
        backupSelectedValues = new ArrayList<>();
        // The backup is a separate ArrayList, so later add and remove calls on the Field's
        // selected list leave it as it was on entry.
        backupSelectedValues.addAll(field.getSelectedValues());

        // ********************************* FILL TAG ********************************* \\
        TextView title = (TextView) findViewById(R.id.filtrar_multiselection_text_tag);
        title.setText(field.getName());

        // ********************************* LIST ********************************* \\
        final Adapter_Filtrar_Multiselection adapter = new Adapter_Filtrar_Multiselection(this);
        // The adapter gets the Field's own values list, so flag changes made here appear in the
        // list after notifyDataSetChanged.
        Adapter_Filtrar_Multiselection.values = field.getValues();
        final ListView lista = (ListView) findViewById(R.id.filtrar_multiselection_lista);
        lista.setAdapter(adapter);
        lista.setClickable(true);

        // ********************************* ON ITEM CLICK ********************************* \\
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The flag is flipped first, and the check below reads the new state: a value that
                // was unselected is now selected, so it is added.
                field.getValues().get(position).setSelected(!field.getValues().get(position).isSelected());

                adapter.notifyDataSetChanged();

                if (field.getValues().get(position).isSelected())
                    field.addSelectedValue(field.getValues().get(position));
                else
                    field.removeSelectedValue(field.getValues().get(position));
            }
        });

        // ********************************* ON DONE BUTTON CLICK ********************************* \\
        findViewById(R.id.filtrar_multiselection_bt_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean sameValues = true;

                // An empty selection never finishes the screen; it only shows the warning.
                if (field.getSelectedValues().size() > 0) {
                    // Sizes must match and every current value must be in the backup, so a backup
                    // of {A, B} and a selection of {B, A} count as unchanged.
                    if (field.getSelectedValues().size() == backupSelectedValues.size()){
                        for (int i = 0; i < field.getSelectedValues().size(); i++)
                            if (!backupSelectedValues.contains(field.getSelectedValues().get(i))) {
                                sameValues = false;
                                break;
                            }
                    } else
                        sameValues = false;

                    // Unchanged selection: leave without reporting a change
                    if (sameValues) {
                        goBack();
                    }
                    else
                        dataChanged();
                } else
                    alertDialog.show();
            }
        });

        // ********************************* ON CLEAR BUTTON CLICK ********************************* \\
        findViewById(R.id.filtrar_multiselection_bt_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing empties both the flags and the selected list, but the backup is
                // untouched, so Back can still restore it.
                clearValues();
                adapter.notifyDataSetChanged();
            }
        });

        // ********************************* WARN ALERT DIALOG ********************************* \\
        alertDialog = new AlertDialog.Builder(this).create();
        // The dialog is built after the Done listener is registered; that listener reads it only
        // on a click, after onCreate has returned.
        alertDialog.setTitle(field.getName());
        alertDialog.setMessage(getString(R.string.at_least_one));
        alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
            // The handler is empty because the button only needs to close the warning.
            public void onClick(DialogInterface dialog, int which) { }
        });
    }
    private void dataChanged() {
        // No data intent is sent; the caller reads the new selection from the shared Field.
        setResult(Activity.RESULT_OK, null);
        finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Requiring a repeat count of zero handles a held key only once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            // Clear
            clearValues();

            // Maintain the same values as before
            field.setSelectedValues(backupSelectedValues);

            // Set selected
            for (int i = 0; i < field.getSelectedValues().size(); i++) {
                // The flags were cleared above, so each backed-up value is found again by indexOf
                // and marked; a value not in the list gives -1 and is skipped.
                int p = field.getValues().indexOf(field.getSelectedValues().get(i));

                if (p > -1)
                    field.getValues().get(p).setSelected(true);
            }

            // Go back
            goBack();
            // Returning true consumes the key, so the default back handling does not run as well.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    private void goBack() {
        // A cancelled result tells the caller that the selection is as it was on entry.
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }
    private void clearValues() {
        for (Value v : field.getValues())
            v.setSelected(false);
        // Flags are reset before the list is cleared so that no value stays marked while it is
        // missing from the selected list.
        field.clearSelectedValues();
    }

    // ****** ALERT ****** //
    private AlertDialog alertDialog;
}
