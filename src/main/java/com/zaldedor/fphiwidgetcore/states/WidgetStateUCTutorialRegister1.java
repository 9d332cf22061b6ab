/*
 * A registration tutorial step that announces itself through a StateChange event on entry and then
 * only watches for its 30.0F time limit on each frame.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCTutorialRegister1 implements IWidgetState {

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String state) {
        // Send state change event
        widget.sendEvent("StateChange", state);
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        // Once the limit has passed, the graph receives Timeout on every frame that still reaches
        // this state.
        if (widget.isTimeout(widget.stateTime, 30.0F)) {
            // Timeout
            widget.graph.sendMessage("Timeout");
        }
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }
}
