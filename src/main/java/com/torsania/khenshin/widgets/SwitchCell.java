/*
 * Wraps a labelled switch whose value is "true" or "false". Its validation enforces an optional
 * requiredState of "checked" or "unchecked", matched without regard to case. The checked color
 * signals that requirement: a switch that must stay off uses the negative color, and any other
 * switch uses checkedColor or the positive default. The checked state is saved to the instance
 * Bundle, and a saved value, when present, is applied as the view is built.
 */
package com.torsania.khenshin.widgets;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsania.khenshin.R;
import com.torsania.khenshin.Util;

public class SwitchCell extends AbstractCell {

    public String requiredState;
    public String label;
    public String checkedColor;

    protected SwitchPlus valueField;

    @Override
    public View getFieldView() {
        return valueField;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState!= null){
            label= savedInstanceState.getString("label");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.khenshin_switch_field, container, false);
        valueField = (SwitchPlus)v.findViewById(R.id.switchField);
        valueField.setContentDescription(getCellId());
        // The unchecked requirement takes precedence, so checkedColor is ignored for such
        // switches.
        if("unchecked".equalsIgnoreCase(requiredState))
            valueField.setCheckedColor(getResources().getColor(R.color.khenshin_negative_switch));
        else
            if(checkedColor==null) {
                valueField.setCheckedColor(getResources().getColor(R.color.khenshin_positive_switch));
            }else {
                // checkedColor goes through Color.parseColor, so it must be a color string that
                // method accepts.
                valueField.setCheckedColor(Color.parseColor(checkedColor));
            }
        if(label !=null && !label.isEmpty())
            valueField.setText(label);

        Util.setKhenshinTypeFace(app, valueField);

        // Boolean.parseBoolean yields true only for "true" in any case; any other saved text
        // leaves the switch off.
        if(getSavedValue()!=null)
            valueField.setChecked(Boolean.parseBoolean(getSavedValue()));
        if(savedInstanceState!= null)
            valueField.setChecked(savedInstanceState.getBoolean("checked"));
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("label", label);
        outState.putBoolean("checked", valueField.isChecked());
        super.onSaveInstanceState(outState);
    }

    @Override
    public String[] getValue() {
        return new String[]{valueField.isChecked()?"true":"false"};
    }

    @Override
    public String validationError() {
        // With no requiredState, or with any other text, both checks miss and the switch is always
        // valid.
        if("checked".equalsIgnoreCase(requiredState)
                && !valueField.isChecked())
            return getString(R.string.mustCheck, label);
        else if("unchecked".equalsIgnoreCase(requiredState)
                && valueField.isChecked())
            return getString(R.string.mustNotCheck, label);
        return null;
    }

    @Override
    public boolean isFocused() {
        return valueField.isFocused();
    }

    @Override
    public void clean() {
        // Only unchecks the switch; the label and colors stay as they are.
        valueField.setChecked(false);
    }

    @Override
    public boolean requestFocus() {
        return valueField.requestFocus();
    }

    @Override
    public void addText(CharSequence text) {

    }

    @Override
    public void backSpace() {

    }
}
