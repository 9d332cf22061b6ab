/*
 * Swaps cameras for the QR flow. Entering stops and releases the current camera, asks the listener
 * for a new one and re-runs surfaceChanged to restart the preview. After more than five frames in
 * this state, each frame sends "QRCameraChanged".
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;

public class WidgetStateUCQRChangeCamera implements IWidgetState {

	@Override
	public void onEnterState(FPhiWidgetPreview widget, String param) {
		// Stop preview and callback
		widget.camera.stopPreview();
		// The callback is cleared before release so that no more frames are delivered for the
		// released camera.
		widget.camera.setPreviewCallback(null);
		// Release camera
		widget.camera.release();
		widget.cameraPreviewing = false;
		// Request a new camera
		widget.listener.requestCamera(true);
		widget.surfaceChanged(widget.surfaceHolder, 0, 0, 0);
	}
	
	@Override
	public void onNewFrame(FPhiWidgetPreview widget, byte[] rawData, Camera camera) {
		
		if (widget.stateFrameCounter > 5)	{
			widget.graph.sendMessage("QRCameraChanged");							
		}
	}

	@Override
	public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
	}
}
