/*
 * Builds a single-line text field for a Chilean RUT, reusing the text cell's state but inflating
 * and wiring the layout itself, and adds a RUT check on top of the inherited validation. When it
 * is the last cell, the keyboard's done action advances the form. Inside a
 * KhenshinKeyboardActivity the field is also handed to that activity's custom keyboard.
 */
package com.torsania.khenshin.widgets;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.torsania.khenshin.R;
import com.torsania.khenshin.Util;
import com.torsania.khenshin.activities.FormActivity;
import com.google.android.material.textfield.TextInputLayout;

public class RutCell extends TextCell {

    private String TAG = RutCell.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.khenshin_text_field, container, false);
        valueField = (EditText)v.findViewById(R.id.valueField);
        valueField.setContentDescription(getCellId());
        hintLabel = (TextView) v.findViewById(R.id.hintLabel);
        inputLayout = (TextInputLayout)v.findViewById(R.id.valueFieldTextInputLayout);

        Util.setKhenshinTypeFace(app, valueField);
        Util.setKhenshinTypeFace(app, inputLayout);

        // The label goes to the floating hint when the layout has a TextInputLayout, otherwise to
        // the EditText's own hint.
        if(label!=null) {
            if (inputLayout!=null)
                inputLayout.setHint(label);
            else
                valueField.setHint(label);
        }
        if (hint !=null && !this.hint.isEmpty()) {
            hintLabel.setVisibility(View.VISIBLE);
            hintLabel.setText(hint);
            Util.setKhenshinTypeFace(app, hintLabel);
        }
        // append instead of setText leaves the cursor after the restored text.
        if(getSavedValue()!=null)
            valueField.append(getSavedValue());
        if(last){
            valueField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            valueField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if(getLifecycleActivity() instanceof FormActivity){
                            ((FormActivity)getLifecycleActivity()).next();
                        }
                    }
                    // Returns true for every action, so the cell consumes all editor actions, not
                    // just done.
                    return true;
                }
            });
        }

        if(getLifecycleActivity() instanceof KhenshinKeyboardActivity){
            ((KhenshinKeyboardActivity)getLifecycleActivity()).getKhenshinKeyboard().registerEditText(valueField);
        }
        return v;
    }



    @Override
    public void onResume() {
        super.onResume();
        // Puts focus back on the field on resume when the cell was marked focused.
        if(focused){
            valueField.requestFocus();
        }
    }

    @Override
    public String validationError() {
        String error=super.validationError();
        if(error != null)
            return error;
        // Runs only after the inherited checks pass, then tests the first value element against
        // Util.isValidRut.
        if(!Util.isValidRut(this.getValue()[0]))
            return getString(R.string.invalidRut);
        return null;
    }

}
