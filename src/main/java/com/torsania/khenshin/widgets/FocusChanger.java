/*
 * Moves the focus on to the next field once the watched one holds its full length.
 */
package com.torsania.khenshin.widgets;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class FocusChanger implements TextWatcher {

    private final EditText next;
    private final int length;

    public FocusChanger(EditText next, int length) {
        this.next = next;
        this.length = length;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (next != null && length > 0 && s.length() >= length) {
            next.requestFocus();
        }
    }
}
