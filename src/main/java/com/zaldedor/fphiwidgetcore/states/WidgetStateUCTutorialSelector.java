/*
 * Routes the flow to the right tutorial the moment the state is entered, choosing by capture mode
 * and then by liveness mode. Frames and drawing are ignored, so all of its work happens once in
 * onEnterState.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiMode;
import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCTutorialSelector implements IWidgetState {

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String state) {
        // Brightness is set before any branch, so it applies whichever tutorial is chosen.
        widget.setBrightness(-1.0F);

        // Register mode always gets the registration tutorial, and livenessMode is never read in
        // that case.
        if (widget.mode == FPhiMode.Register) {
            // Register
            widget.graph.sendMessage("TutorialRegister");
        } else {
            // For any other mode the liveness setting picks the tutorial, for example
            // LIVENESS_BLINK sends TutorialBlink.
            switch (widget.livenessMode) {
                case LIVENESS_NONE:
                    widget.graph.sendMessage(
                            "TutorialNone");
                    break;
                case LIVENESS_BLINK:
                    widget.graph.sendMessage(
                            "TutorialBlink");
                    break;
                case LIVENESS_MOVE:
                    widget.graph.sendMessage(
                            "TutorialMove");
                    break;
                // Any liveness value without its own case sends Error instead of a tutorial
                // message.
                default:
                    // Error
                    widget.graph.sendMessage("Error");
                    break;
            }
        }
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {

    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }
}
