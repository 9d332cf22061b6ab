/*
 * Passive tutorial step: entry and drawing do nothing, and onNewFrame sends "Timeout" to the state
 * graph on every frame once isTimeout(stateTime, 30.0f) is true.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCTutorialBlink3 implements IWidgetState {

	@Override
	public void onEnterState(FPhiWidgetPreview widget, String param) {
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
