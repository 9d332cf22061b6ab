/*
 * Pause before liveness capture: entry stamps clockLivenessStep1, and each camera frame sends
 * "Timer" once more than livenessStep1Time has passed. For example, with 500 the first frame after
 * 500 ms advances.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCLivenessDetectionStep1 implements IWidgetState {
    public WidgetStateUCLivenessDetectionStep1() {

    }

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String command) {
        widget.clockLivenessStep1 = widget.actualTime;
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {

        if (widget.actualTimeCamera - widget.clockLivenessStep1 > widget.livenessStep1Time) {
            widget.graph.sendMessage("Timer");
        }

    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }


}
