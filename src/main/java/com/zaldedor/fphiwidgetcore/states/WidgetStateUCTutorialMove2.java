/*
 * A tutorial step that does nothing on entry and draws nothing; its only work is watching on each
 * camera frame how long the state has lasted.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCTutorialMove2 implements IWidgetState {

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String state) {
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        // isTimeout measures from stateTime against the 30.0F limit, and once it holds, every
        // later frame in this state sends Timeout to the graph again.
        if (widget.isTimeout(widget.stateTime, 30.0F)) {
            // Timeout
            widget.graph.sendMessage("Timeout");
        }
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }
}
