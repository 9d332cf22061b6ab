/*
 * The expiry field: it holds a two-digit month followed by a four-digit year ("MMYYYY"), offers
 * ExpirationDateDialog when it gets the focus or a click, and is valid for a date DateValidator
 * accepts.
 */
package com.torsania.khenshin.widgets;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import com.torsania.khenshin.R;

public class ExpirationDateEditText extends ErrorEditText {

    private Activity activity;

    public ExpirationDateEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                showDialog();
            }
        });
        setOnClickListener(view -> showDialog());
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    private void showDialog() {
        if (activity != null) {
            ExpirationDateDialog.create(activity, this).show();
        }
    }

    private String digits() {
        return getText() == null ? "" : getText().toString().replaceAll("[^0-9]", "");
    }

    public String getMonth() {
        String digits = digits();
        return digits.length() >= 2 ? digits.substring(0, 2) : "";
    }

    public String getYear() {
        String digits = digits();
        return digits.length() >= 6 ? digits.substring(2, 6) : "";
    }

    @Override
    public boolean isValid() {
        return DateValidator.isValid(getMonth(), getYear());
    }

    @Override
    public String getErrorMessage() {
        return getContext().getString(R.string.invalidExpirationDate);
    }
}
