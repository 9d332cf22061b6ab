/*
 * A tutorial step with no entry action and no drawing; each camera frame only checks whether the
 * state has run past its time limit.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCTutorialMove3 implements IWidgetState {

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String state) {
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        // stateTime is read from the widget rather than kept here, so this limit counts from
        // whatever the widget recorded when the step began.
        if (widget.isTimeout(widget.stateTime, 30.0F)) {
            // Timeout
            widget.graph.sendMessage("Timeout");
        }
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }
}
