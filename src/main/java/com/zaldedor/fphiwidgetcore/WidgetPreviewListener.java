package com.zaldedor.fphiwidgetcore;

/**
 * Told by the widget preview when it has finished and when it needs the camera again.
 */
public interface WidgetPreviewListener {
    void onFinish();

    void requestCamera(boolean changeCamera);
}
