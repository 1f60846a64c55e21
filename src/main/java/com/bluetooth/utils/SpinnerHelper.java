/*
 * Fills spinners with string adapters that share one item layout and the platform dropdown layout,
 * either from a given array or from the baud rate resource array with a matching entry
 * preselected.
 */
package com.bluetooth.utils;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.bluetooth.lock_vanderbilt.R;

public class SpinnerHelper {

    public static void selectBaudRate(Context context, String value, Spinner spinner){
        String [] baudRates = context.getResources().getStringArray(R.array.spn_baud_rate);
        int selectIndex = 0;
        // Scans every entry, so if value occurs more than once the last match is chosen; with no
        // match, or a null value, index 0 stays selected.
        for (int i = 0; i < baudRates.length; i++) {
            if (baudRates[i].equals(value)) {
                selectIndex = i;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                R.layout.spinner_show_item, baudRates);
        adapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selectIndex, true);
    }

    public static void fillSpinner(Context context, String [] array, Spinner spn){
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                R.layout.spinner_show_item, array);
        adapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spn.setAdapter(adapter);
        // Always starts on the first item.
        spn.setSelection(0, true);

    }
}
