/*
 * Base of the card form's fields: a text field that tells whether its content is valid, gives the
 * message to show when not, and hands the focus on to the next field.
 */
package com.torsania.khenshin.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

public abstract class ErrorEditText extends AppCompatEditText {

    public ErrorEditText(Context context) {
        super(context);
    }

    public ErrorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract boolean isValid();

    public abstract String getErrorMessage();

    /** Focuses the next field below, if there is one, and returns it. */
    public View focusNextView() {
        View next = focusSearch(View.FOCUS_DOWN);
        if (next != null && next.requestFocus()) {
            return next;
        }
        return null;
    }
}
