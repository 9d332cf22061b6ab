/*
 * Prepares a new liveness movement attempt once the face is stabilized. It reports the state
 * change, resets the movement timer and sets the expected direction. It also rewinds the shared
 * image index and bestResult, which the detecting and processing states rely on.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.sdk.extractor.LivenessHeadMovement;

public class WidgetStateUCLivenessMoveStabilized implements IWidgetState {
    @Override
    public void onEnterState(FPhiWidgetPreview widget, String nextState){

        widget.sendEvent("StateChange", nextState);

        widget.livenessMoveTimer.reset();

        // Extraction options are set up only before the first attempt, when both counters are 0;
        // retries reuse them.
        if (widget.livenessMoveActualSuccessfulAttempts + widget.livenessMoveActualFailedAttempts == 0){

            widget.initializeExtractionOptions(widget.mode, widget.livenessMode, widget.userTags,
                    widget.getConfiguration().isTemplateRawOptimized(), widget.mPreviewSize);

        }

        LivenessHeadMovement lastLivenessPosition = LivenessHeadMovement.None;

        // With the position set to None, the switch always reaches default, so livenessDirection
        // is -1 unless forcedLivenessDirection overrides it.
        switch (lastLivenessPosition){
            case CenterUp:
                widget.livenessDirection = 0;
                break;
            case CenterDown:
                widget.livenessDirection = 180;
                break;
            case CenterRight:
                widget.livenessDirection = 90;
                break;
            case CenterLeft:
                widget.livenessDirection = 270;
                break;
            default:
                widget.livenessDirection = -1;
        }

        if (widget.forcedLivenessDirection != -1) widget.livenessDirection = widget.forcedLivenessDirection;

        // Must be 0 because the detecting state clears livenessImages on entry.
        widget.livenessMoveNextIndexToProcess = 0;
        widget.bestResult = null;
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        widget.clockShowWarning = System.currentTimeMillis();
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
    }
}
