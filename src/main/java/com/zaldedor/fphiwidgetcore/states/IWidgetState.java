package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

/**
 * A screen of the widget. The widget's graph enters it with its name, hands it each camera frame
 * while it is the current one, and lets it draw.
 */
public interface IWidgetState {

    void onEnterState(FPhiWidgetPreview widget, String state);

    void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera);

    void onDraw(FPhiWidgetPreview widget, Canvas canvas);
}
