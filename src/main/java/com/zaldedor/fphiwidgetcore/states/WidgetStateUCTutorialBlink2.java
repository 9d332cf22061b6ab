/*
 * Second blink tutorial screen: nothing happens on entry or draw, and any frame for which
 * isTimeout(stateTime, 30.0f) holds sends "Timeout" to the state graph.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCTutorialBlink2 implements IWidgetState {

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
