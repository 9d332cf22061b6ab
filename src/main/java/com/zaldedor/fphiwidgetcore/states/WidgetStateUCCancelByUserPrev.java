/*
 * Brief state before cancellation: entry sets the global extraction clock to -1 and stamps
 * clockCancelPrev with the current time. Each camera frame then sends "Timer" once camera time is
 * past clockCancelPrev.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCCancelByUserPrev implements IWidgetState {

    public WidgetStateUCCancelByUserPrev() {}

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String command) {
        widget.clockExtractionGlobal = -1L;
        widget.clockCancelPrev = widget.actualTime;
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        // With a zero wait, any camera time strictly later than clockCancelPrev sends the message.
        int waitingCancelPrev = 0;
        if (widget.actualTimeCamera - widget.clockCancelPrev > waitingCancelPrev) {
            widget.graph.sendMessage("Timer");
        }
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }
}
