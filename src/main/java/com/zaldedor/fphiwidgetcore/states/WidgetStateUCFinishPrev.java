/*
 * Brief state before finishing: entry sets the global extraction clock to -1 and stamps
 * clockFinishPrev. Each camera frame then sends "Timer" once camera time passes that stamp.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCFinishPrev implements IWidgetState {

    public WidgetStateUCFinishPrev() {

    }

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String command) {
        widget.clockExtractionGlobal = -1L;
        widget.clockFinishPrev = widget.actualTime;
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        // A zero wait means the first frame stamped later than entry moves the machine on.
        int waitingFinishPrev = 0;
        if (widget.actualTimeCamera - widget.clockFinishPrev > waitingFinishPrev) {
            widget.graph.sendMessage("Timer");
        }
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }


}
