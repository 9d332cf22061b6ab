/*
 * Debit card cell with a single number field, prefilled from the saved value, and a label showing
 * the name of the current task from the application's Khenshin interface. getValue returns only
 * the number, validation always passes, and addText and backSpace do nothing.
 */
package com.torsania.khenshin.widgets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torsania.khenshin.KhenshinApplication;
import com.torsania.khenshin.R;
import com.torsania.khenshin.Task;

public class WebpayDebitCardCell extends AbstractCell {

    private EditText cardNumberField;
    private TextView emitterLabel;

    @Override
    public View getFieldView() {
        // The field is reported only while it holds focus; otherwise the result is null.
        if( this.cardNumberField.isFocused() ) {
            return this.cardNumberField;
        } else {
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.webpay_debitcard_field, container, false);

        this.cardNumberField = (EditText)v.findViewById(R.id.creditcard_number);

        if( this.getSavedValue() != null ) {
            this.cardNumberField.append(this.getSavedValue());
        }

        // Requires the application context to be a KhenshinApplication with a current task when
        // the view is created.
        KhenshinApplication khenshinApp = ((KhenshinApplication) this.getContext().getApplicationContext());
        Task currentTask = khenshinApp.getKhenshin().getCurrentTask();
        this.emitterLabel = (TextView) v.findViewById(R.id.webpay_emitter);
        this.emitterLabel.setText(currentTask.name);
        return v;
    }

    @Override
    public String[] getValue() {
        String [] arr = new String[1];
        arr[0] = this.cardNumberField.getText().toString();
        return arr;
    }

    @Override
    public String validationError() {
        return null;
    }

    @Override
    public boolean isFocused() {
        return this.cardNumberField.isFocused();
    }

    @Override
    public void clean() {
        // Clears the number only; the emitter label keeps the task name.
        this.cardNumberField.setText("");
    }

    @Override
    public boolean requestFocus() {
        return this.cardNumberField.requestFocus();
    }

    @Override
    public void addText(CharSequence text) {
        return;
    }

    @Override
    public void backSpace() {
        return;
    }

}
