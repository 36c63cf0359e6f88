/*
 * A package-private Spinner with three fixed choices, "high", "medium" and "low". The constructor
 * binds them through an ArrayAdapter with the platform spinner layouts and installs a listener. On
 * each selection the listener restyles the collapsed view in white, small text.
 */
package com.draroria.sdk.util;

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
    /**
     * The order sets the positions: 0 is "high" and 2 is "low".
     */
    private String[] simulcastParams = {"high", "medium", "low"};

    public SimulcastSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        List<String> spinner_items = new ArrayList<>();
        // Copies the items into an ArrayList, because an adapter built on a fixed-size
        // Arrays.asList list would throw on add or remove.
        spinner_items.addAll(Arrays.asList(simulcastParams));
        // Create an ArrayAdapter using a simple spinner layout and the simulcast params
        ArrayAdapter<String> spinner_adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, spinner_items);

        spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
// Set the ArrayAdapter (ad) data on the
// Spinner which binds data to spinner
        this.setAdapter(spinner_adapter);
        // Child 0 is the view showing the current choice. simple_spinner_item makes it a TextView,
        // so the cast holds. The text size of 10 is in sp.
        SimulcastSpinner.this.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                ((TextView) parent.getChildAt(0)).setTextSize(10);

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }
}
