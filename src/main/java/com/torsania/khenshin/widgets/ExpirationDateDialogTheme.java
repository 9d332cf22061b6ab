/*
 * The look of the expiry dialog, chosen from the brightness of the activity's text colour: dark
 * text means a light theme.
 */
package com.torsania.khenshin.widgets;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;

public enum ExpirationDateDialogTheme {
    LIGHT,
    DARK;

    public static ExpirationDateDialogTheme detectTheme(Activity activity) {
        TypedArray attributes = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = attributes.getColor(0, Color.BLACK);
        attributes.recycle();
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? LIGHT : DARK;
    }
}
