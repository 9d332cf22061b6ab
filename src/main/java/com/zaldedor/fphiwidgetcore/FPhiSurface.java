package com.zaldedor.fphiwidgetcore;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface the camera preview is shown on; the widget hears of its changes until it is
 * released.
 */
public class FPhiSurface extends SurfaceView {

    private final SurfaceHolder.Callback callback;

    public FPhiSurface(Context context, SurfaceHolder.Callback callback) {
        super(context);
        this.callback = callback;
        getHolder().addCallback(callback);
    }

    /**
     * Stops telling the widget of the surface's changes, so the camera preview is not restarted.
     */
    public void release() {
        getHolder().removeCallback(callback);
    }
}
