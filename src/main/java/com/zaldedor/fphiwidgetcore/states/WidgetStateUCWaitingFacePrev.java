/*
 * Raises brightness on entry and sends Timer once an extractor exists and enough camera time has
 * passed since the last global extraction clock.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCWaitingFacePrev implements IWidgetState {

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String state) {
        widget.setBrightness(1.0F);
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        long timeExtraction = widget.actualTimeCamera - widget.clockExtractionGlobal;
        // Both conditions are needed: with no extractor nothing is sent, however long it waits;
        // with clockExtractionGlobal at 1000, Timer first goes at camera time 1501.
        if (widget.extractor != null && timeExtraction > 500L ) {
            widget.graph.sendMessage("Timer");
        }
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }

}
