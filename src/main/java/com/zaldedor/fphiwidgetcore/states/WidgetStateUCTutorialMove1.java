/*
 * Movement tutorial step that only watches the clock: each camera frame asks isTimeout whether
 * stateTime has passed 30.0f and, if so, sends "Timeout" to the state graph.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCTutorialMove1 implements IWidgetState {

	@Override
	public void onEnterState(FPhiWidgetPreview widget, String param) {
	}

	@Override
	public void onNewFrame(FPhiWidgetPreview widget, byte[] rawData, Camera camera) {
		// check for timeout
		if (widget.isTimeout(widget.stateTime, 30.0f)) {
			widget.graph.sendMessage("Timeout");
		}
	}

	@Override
	public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
	}
}
