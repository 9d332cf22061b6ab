/*
 * Draws a separator view with an optional background color and height, and takes no part in input:
 * it has no field view, contributes an empty value array and never fails validation.
 */
package com.torsania.khenshin.widgets;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsania.khenshin.R;

public class SeparatorCell extends AbstractCell {
    private String TAG = SeparatorCell.class.getSimpleName();
    public String color;
    public int height;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.khenshin_separator_field, container, false);
        // Color.parseColor accepts forms like "#RRGGBB"; an unparseable string throws while the
        // view is being built.
        if(color != null && !color.isEmpty())
            v.setBackgroundColor(Color.parseColor(color));
        // The height is assigned in pixels to the inflated layout params; 0 or less keeps the
        // layout's own height.
        if(height>0)
            v.getLayoutParams().height = height;
        return v;
    }

    @Override
    public View getFieldView() {
        return null;
    }

    @Override
    public String[] getValue() {
        return new String[]{};
    }

    @Override
    public String validationError() {
        return null;
    }

    @Override
    public boolean isFocused() {
        return false;
    }

    @Override
    public void clean() {

    }

    @Override
    public boolean requestFocus() {
        return false;
    }

    @Override
    public void addText(CharSequence text) {

    }

    @Override
    public void backSpace() {

    }

}
