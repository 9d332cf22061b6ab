package com.torsania.khenshin.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwitchPlusTest {

    @Test
    public void checkedTintsWithTheCheckedColourAndUncheckedWithTheFixedOnes() {
        SwitchPlus view = new SwitchPlus(RuntimeEnvironment.getApplication());
        view.setThumbDrawable(new ColorDrawable(Color.WHITE));
        view.setTrackDrawable(new ColorDrawable(Color.WHITE));
        view.setCheckedColor(Color.RED);

        view.setChecked(true);
        assertTrue(view.isChecked());
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY), view.getThumbDrawable().getColorFilter());

        view.setChecked(false);
        assertFalse(view.isChecked());
        assertEquals(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY), view.getTrackDrawable().getColorFilter());
    }
}
