/*
 * Switch that tints its thumb and track with a multiply colour filter every time setChecked runs,
 * using checkedColor for both parts when on and fixed colours when off. The colour is read at that
 * call, so setCheckedColor has to be called before setChecked for the new colour to show.
 */
package com.torsania.khenshin.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Switch;

public class SwitchPlus extends Switch {

    /**
     * Colour used for both thumb and track in the checked state; it stays 0 until setCheckedColor
     * is called.
     */
    private int checkedColor;

    public SwitchPlus(Context context) {
        super(context);
    }

    public SwitchPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Tinting follows the state change, so every path through setChecked repaints the switch.
        updateColorFilters(checked);
    }

    private void updateColorFilters(final boolean checked) {
        // Below API 16 the method returns without tinting, so the switch keeps its default look.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            return;
        }

        final int thumbColor;
        final int trackColor;

        if (checked) {
            thumbColor = this.checkedColor;
            trackColor = this.checkedColor;

        } else {
            thumbColor = Color.argb(255, 236, 236, 236);
            trackColor = Color.argb(255, 0, 0, 0);
        }

        // A missing thumb drawable ends in the caught NullPointerException before the track is
        // tinted, so neither part changes.
        try {
            getThumbDrawable().setColorFilter(thumbColor, PorterDuff.Mode.MULTIPLY);
            getTrackDrawable().setColorFilter(trackColor, PorterDuff.Mode.MULTIPLY);
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
    }

    public void setCheckedColor(int checkedColor) {
        this.checkedColor = checkedColor;
    }

    public int getCheckedColor() {
        return this.checkedColor;
    }
}
