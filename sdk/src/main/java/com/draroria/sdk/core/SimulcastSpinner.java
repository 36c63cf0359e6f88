/*
 * Spinner listing the simulcast quality names "high", "medium" and "low" through a stock
 * ArrayAdapter, built when inflated from layout XML. Its selection listener only restyles the
 * shown item.
 */
package com.draroria.sdk.core;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class SimulcastSpinner extends Spinner {
    private String[] simulcastParams =  {"high", "medium", "low"};

    public SimulcastSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The names are copied into an ArrayList rather than handed over as the fixed-size
        // Arrays.asList view.
        List<String> spinner_items = new ArrayList<>();
        spinner_items.addAll(Arrays.asList(simulcastParams));
        ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, spinner_items);
        spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(spinner_adapter);
        setOnItemSelectedListener(new OnItemSelectedListener() {
            // getChildAt(0) is the view showing the current choice; it is turned white at size 10
            // sp, relying on simple_spinner_item being a TextView for the cast.
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                ((TextView) adapterView.getChildAt(0)).setTextColor(Color.WHITE);
                ((TextView) adapterView.getChildAt(0)).setTextSize(10);

            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }
}
