/*
 * Waits for the camera switch to settle: more than 1000 ms after entry, measured against
 * actualTimeCamera, every frame sends "QRAdquisitionFinished" to the state graph.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCQRCameraChanged implements IWidgetState {

	@Override
	public void onEnterState(FPhiWidgetPreview widget, String param) {
		widget.clockQRCameraChanged = System.currentTimeMillis();
	}
	
	@Override
	public void onNewFrame(FPhiWidgetPreview widget, byte[] rawData, Camera camera) {

		int waitingQRCameraChanged = 1000;
		if ((widget.actualTimeCamera - widget.clockQRCameraChanged) > waitingQRCameraChanged) {
			widget.graph.sendMessage("QRAdquisitionFinished");
		}
	}

	@Override
	public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
	}
}
