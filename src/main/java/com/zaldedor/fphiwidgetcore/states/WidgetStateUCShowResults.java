/*
 * Holds the result screen: entering announces the state change, stops recording, clears both
 * stabilization flags and sets the global extraction clock to -1; each frame sends "Timeout" once
 * isTimeout(stateTime, 30.0f) reports true.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCShowResults implements IWidgetState {

	@Override
	public void onEnterState(FPhiWidgetPreview widget, String param) {
		widget.sendEvent("StateChange", param);

		widget.clockExtractionGlobal = -1;
		widget.clockShowResults = widget.actualTime;

		widget.faceStabilized = false;
		widget.faceStabilizedWithGlasses = false;
		widget.stopRecording();
	}

	@Override
	public void onNewFrame(FPhiWidgetPreview widget, byte[] rawData, Camera camera) {
		if (widget.isTimeout(widget.stateTime, 30.0f)) {
			widget.graph.sendMessage("Timeout");
		}
	}

	@Override
	public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
	}
}
