/*
 * Tutorial step with no entry or drawing work; each frame only checks isTimeout on stateTime with
 * 30.0f and sends "Timeout" to the state graph when it reports true.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCTutorialBlink1 implements IWidgetState {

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
