/*
 * A form cell showing one checkbox whose label may contain HTML. Its value is the string true or
 * false, and when mandatory, leaving it unchecked fails validation. Label, mandatory and checked
 * are kept across re-creation alongside the base cell state.
 */
package com.torsania.khenshin.widgets;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.torsania.khenshin.R;
import com.torsania.khenshin.Util;

public class CheckBoxCell extends AbstractCell {




    /**
     * Shown as HTML and inserted into the mustAccept error message.
     */
    public String label;
    public boolean mandatory;
    /**
     * if has to be initially marked or not
     */
    public boolean checked;

    protected CheckBox valueField;

    @Override
    public View getFieldView() {
        return valueField;
    }

    public CheckBoxCell() {
        //no arg

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.label = savedInstanceState.getString("label");
            this.mandatory = savedInstanceState.getBoolean("mandatory");
            this.checked = savedInstanceState.getBoolean("checked");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.khenshin_checkbox_field, container, false);
        valueField = fragmentView.findViewById(R.id.checkbox);
        valueField.setContentDescription(getCellId());
        if (label != null && !label.isEmpty()) {
            valueField.setText(Html.fromHtml(this.label));
        }
        Util.setKhenshinTypeFace(app, valueField);

        String savedValue = getSavedValue();
        // A saved value overrides checked; Boolean.parseBoolean gives true only for true in any
        // case, so the true and false strings from getValue round-trip, and anything else leaves
        // the box unchecked.
        if( savedValue != null){
            valueField.setChecked(Boolean.parseBoolean(savedValue));
        }
        else {
            valueField.setChecked(this.checked);
        }
        return fragmentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("label", label);
        outState.putBoolean("mandatory", this.mandatory);
        outState.putBoolean("checked", this.checked);
        super.onSaveInstanceState(outState);
    }

    @Override
    public String[] getValue() {
        return new String[]{(valueField.isChecked() ? "true" : "false")};
    }

    @Override
    public String validationError() {
        if (mandatory) {
            if (!valueField.isChecked()) {
                // Example: mandatory with label Terms and the box unchecked returns the mustAccept
                // string formatted with Terms; checked, or not mandatory, returns null.
                return getString(R.string.mustAccept, label);
            }
        }
        return null;
    }

    @Override
    public boolean isFocused() {
        return valueField.isFocused();
    }

    @Override
    public void clean() {

        // Always unchecks, whatever the checked default was.
        valueField.setChecked(false);

    }

    @Override
    public boolean requestFocus() {
        return valueField.requestFocus();
    }

    /**
     * A checkbox takes no typed text, so text input and backspace are ignored.
     */
    @Override
    public void addText(CharSequence add) {
    }

    @Override
    public void backSpace() {
    }

}
