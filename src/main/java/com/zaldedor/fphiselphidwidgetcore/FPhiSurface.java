package com.zaldedor.fphiselphidwidgetcore;

import android.graphics.Bitmap;

/**
 * The player of a view's clip: the Drawer draws its current frame where the view has a video.
 * A clip here is one still image.
 */
public class FPhiSurface {

    private Bitmap frame;

    public void play(Bitmap clip) {
        frame = clip;
    }

    /**
     * The frame to show now; null when nothing plays.
     */
    public Bitmap getBitmap() {
        return frame;
    }
}
