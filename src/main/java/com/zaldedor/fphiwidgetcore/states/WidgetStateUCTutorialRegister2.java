/*
 * A registration tutorial step that reports a StateChange event on entry and, once its 30.0F limit
 * passes, moves the graph on with a Timer message.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCTutorialRegister2 implements IWidgetState {

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String state) {
        // Send state change event
        widget.sendEvent("StateChange", state);
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        // Unlike the other tutorial steps, the message sent here is Timer rather than Timeout, and
        // it repeats on each frame past the limit.
        if (widget.isTimeout(widget.stateTime, 30.0F)) {
            // Timeout
            widget.graph.sendMessage("Timer");
        }
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }

}
