/*
 * Marks when the wizard finished and, after a fixed wait measured on the camera clock, tells the
 * graph that the video is finished.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCWizardCompleted implements IWidgetState {
    @Override
    public void onEnterState(FPhiWidgetPreview widget, String state) {
        // The start is taken from actualTimeCamera, the same clock the check below
        // subtracts it from.
        widget.clockWizardCompleted = widget.actualTimeCamera;
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        int waitingWizardComplete = 2700;
        // With clockWizardCompleted at 1000, VideoFinished is sent on each frame once
        // actualTimeCamera passes 3700.
        if (widget.actualTimeCamera - widget.clockWizardCompleted > waitingWizardComplete) {
            // Timeout
            widget.graph.sendMessage("VideoFinished");
        }
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
    }
}
