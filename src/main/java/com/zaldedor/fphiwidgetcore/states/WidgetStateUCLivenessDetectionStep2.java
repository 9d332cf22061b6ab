/*
 * Collects frames for liveness analysis. Entry stamps the step clock and empties livenessImages.
 * After livenessStep2StartTime, each frame's elapsed time is offered to _livenessTimer, which
 * decides whether to keep it. When the timer is full, its diagnostic is stored, it is reset, and
 * "LivenessTimerFull" is sent.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.ExtractParams;
import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.sdk.imaging.ImageFormat;

public class WidgetStateUCLivenessDetectionStep2 implements IWidgetState {

    public WidgetStateUCLivenessDetectionStep2() {

    }

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String command) {
        widget.clockLivenessStep2 = widget.actualTime;
        widget.livenessImages.clear();
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {

        // Elapsed ms since entry, cast to int.
        final int timeLivenessDetectionStep2 = (int)(widget.actualTimeCamera - widget.clockLivenessStep2);

        if (timeLivenessDetectionStep2 > widget.livenessStep2StartTime) {

            // Only frames the timer accepts are stored, as NV21 with no context and their elapsed
            // time.
            if (widget._livenessTimer.add(timeLivenessDetectionStep2)) {
                widget.livenessImages.add(new ExtractParams(data, null, timeLivenessDetectionStep2, widget.rotationCamera, widget.mPreviewSize.width, widget.mPreviewSize.height, ImageFormat.YUV_NV21));

            }

            if (widget._livenessTimer.isFull()) {
                widget._livenessTimerDiagnostic = widget._livenessTimer.evaluate();
                // The diagnostic is read before the reset.
                widget._livenessTimer.reset();

                widget.graph.sendMessage("LivenessTimerFull");
            }
        }
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }


}
