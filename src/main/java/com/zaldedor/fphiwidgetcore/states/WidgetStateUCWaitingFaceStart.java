/*
 * Starts a face-waiting step: it announces the state change, raises brightness and forgets any
 * earlier face, then only watches for its 30.0F time limit.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCWaitingFaceStart implements IWidgetState {
    @Override
    public void onEnterState(FPhiWidgetPreview widget, String state) {
        // Send state change event
        widget.sendEvent("StateChange", state);
        widget.setBrightness(1.0F);
        // Clearing lastFace means a face stored before this state is not carried into it.
        widget.lastFace = null;
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        // The limit counts from the widget's stateTime, and Timeout is sent on each frame once it
        // has passed.
        if (widget.isTimeout(widget.stateTime, 30.0F)) {
            // Timeout
            widget.graph.sendMessage("Timeout");
        }
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }

}
