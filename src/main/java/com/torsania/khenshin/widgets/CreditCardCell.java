/*
 * Takes a card number, an expiry date and a security code in three custom text fields and returns
 * them as one four-part value. Card type changes in the number field are passed on to the
 * security-code field through onCardTypeChanged. A saved value is split on colons and put back
 * into the fields when the view is created. Validation asks each field in turn and returns the
 * first field's own error message. Typing and backspace act only on the field that has focus, and
 * they do nothing when no field has focus.
 */
package com.torsania.khenshin.widgets;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.torsania.khenshin.R;
import com.torsania.khenshin.activities.FormActivity;

public class CreditCardCell extends AbstractCell implements CardEditText.OnCardTypeChangedListener {

    private CardEditText numberField;
    private CvvEditText cvvField;
    private ExpirationDateEditText expirationField;

    public CreditCardCell() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.creditcard_field, container, false);
        // Configure fields for current data
        numberField = (CardEditText) v.findViewById(R.id.creditcard_number);
        numberField.setOnCardTypeChangedListener(this);
        cvvField = (CvvEditText) v.findViewById(R.id.creditcard_cvv);
        expirationField = (ExpirationDateEditText) v.findViewById(R.id.creditcard_expiration);
        expirationField.setActivity(getLifecycleActivity());
        //Set the value if it was previously saved
        if (getSavedValue() != null) {
            // The saved value must split into exactly four parts, such as number:month:year:code;
            // any other count leaves the fields empty.
            String[] values = getSavedValue().split(":");
            if (values.length == 4) {
                numberField.append(values[0]);
                // The month and then the year are appended into the one expiry field, the same
                // order getValue reads them back.
                expirationField.append(values[1]);
                expirationField.append(values[2]);
                cvvField.append(values[3]);
            }
        }

        if (last) {
            // Only the last cell's security-code field gets a Done action that moves the hosting
            // FormActivity to its next step; every editor action on it is consumed.
            cvvField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            cvvField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (getLifecycleActivity() instanceof FormActivity) {
                            ((FormActivity) getLifecycleActivity()).next();
                        }
                    }
                    return true;
                }
            });
        }

        return v;
    }

    @Override
    public String[] getValue() {
        // Returns number, month, year and code in the order the saved-value parser expects.
        return new String[]{
                numberField.getText().toString(),
                expirationField.getMonth(),
                expirationField.getYear(),
                cvvField.getText().toString()
        };
    }

    @Override
    public String validationError() {
        // Checked in order number, expiry, code; the first invalid field's own message is
        // returned.
        if (!numberField.isValid()) {
            return numberField.getErrorMessage();
        }
        if (!expirationField.isValid()) {
            return expirationField.getErrorMessage();
        }
        if (!cvvField.isValid()) {
            return cvvField.getErrorMessage();
        }
        return null;
    }

    @Override
    public boolean isFocused() {
        return numberField.isFocused()
                || expirationField.isFocused()
                || cvvField.isFocused();
    }

    @Override
    public void clean() {
        // Clears all three fields, whichever one has focus.
        numberField.setText("");
        expirationField.setText("");
        cvvField.setText("");
    }

    @Override
    public boolean requestFocus() {
        return numberField.requestFocus();
    }

    @Override
    public void addText(CharSequence text) {
        ErrorEditText field = focusedField();
        if (field == null) {
            return;
        }
        field.append(text);
    }

    @Override
    public void backSpace() {
        ErrorEditText field = focusedField();
        if (field == null) {
            return;
        }
        CharSequence text = field.getText();
        if (text.length() > 0) {
            CharSequence newText = text.subSequence(0, text.length() - 1);
            field.setText(newText);
        }
        // Posicion cursor al final
        field.setSelection(field.getText().length());
    }

    /**
     * Returns null when no field has focus, so addText and backSpace do nothing and getFieldView
     * returns null.
     */
    private ErrorEditText focusedField() {
        if (numberField.isFocused()) {
            return numberField;
        }
        if (expirationField.isFocused()) {
            return expirationField;
        }
        if (cvvField.isFocused()) {
            return cvvField;
        }
        return null;
    }

    @Override
    public View getFieldView() {
        return focusedField();
    }

    @Override
    public void onCardTypeChanged(CardType cardType) {
        cvvField.setCardType(cardType);
    }
}
