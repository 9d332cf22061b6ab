/*
 * Looks for a QR code in the centre square of each preview frame. Decoding runs only while
 * clockQRDetected is -1, and this state does not reset it on entry. A code is accepted by the
 * optional QRValidator, or without a check when there is none; its text goes to QRData. More than
 * 1000 ms after acceptance, every frame sends "QRDetectedTransitionFinished".
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.fphiwidgetcore.WidgetExceptionType;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class WidgetStateUCQR implements IWidgetState {

	@Override
	public void onEnterState(FPhiWidgetPreview widget, String param) {
		widget.clockQR = System.currentTimeMillis();
	}
	
	@Override
	public void onNewFrame(FPhiWidgetPreview widget, byte[] rawData, Camera camera) {
		
		int waitingQR = 15000;
		// Compares actualTimeCamera with clockQR, which is set on entry; after sending "Timeout",
		// the same frame still goes on to decode.
		if ((widget.actualTimeCamera - widget.clockQR) > waitingQR)	{	
			widget.graph.sendMessage("Timeout");
		}
		
		if (widget.clockQRDetected == -1) {
			try {
		        float width = widget.mPreviewSize.width;
		        float height = widget.mPreviewSize.height;
		        // The crop is the largest centred square: for a 640x480 preview, minSize is 480,
		        // left is 80 and top is 0.
		        float minSize = Math.min(width, height);

		        int left = (int) (width / 2 - minSize / 2);
		        int top = (int) (height / 2 - minSize / 2);

		        MultiFormatReader reader = new MultiFormatReader();
		        // Only the luminance plane inside that square is read, with no horizontal flip.
		        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rawData, widget.mPreviewSize.width, widget.mPreviewSize.height, left, top, (int) minSize, (int) minSize, false);
		        HybridBinarizer binarizer = new HybridBinarizer(source);

		        // decode throws NotFoundException when the square holds no code, leaving
		        // clockQRDetected at -1 so the next frame tries again.
		        Result result = reader.decode(new BinaryBitmap(binarizer));

		        if (widget.QRValidator != null) {
		        	if (widget.QRValidator.isValidQR(result.getText())) { 				
			        		widget.QRData = result.getText();
							widget.clockQRDetected = System.currentTimeMillis();
			        		widget.QRValidTimestamp = System.currentTimeMillis();
			        		widget.QRValid = true;
		        	}
		        	else { 
		        		// A rejected code updates only the timestamp and QRValid; clockQRDetected
		        		// stays -1, so scanning goes on.
		        		widget.QRValidTimestamp = System.currentTimeMillis();
		        		widget.QRValid = false; 
		        	}
		        }
		        else {
	        		widget.QRData = result.getText();
					widget.clockQRDetected = System.currentTimeMillis();
	        		widget.QRValidTimestamp = System.currentTimeMillis();
	        		widget.QRValid = true;
		        }
			} catch (NotFoundException e) {
			    //QR not found
				widget.QRValidTimestamp = System.currentTimeMillis();
				widget.QRValid = true;
			} catch (NoClassDefFoundError ncdfe) {
	        // If the barcode classes are absent at runtime, the widget reports an Unknown error
	        // and the frame ends here.
	        ncdfe.printStackTrace();
				widget.throwError(WidgetExceptionType.Unknown, ncdfe.getMessage());
				return;
			}
		}
		
		if (widget.clockQRDetected != -1)	{
			int waitingQRCameraChanged = 1000;
			if ((widget.actualTimeCamera - widget.clockQRDetected) > waitingQRCameraChanged) {
				widget.graph.sendMessage("QRDetectedTransitionFinished");
			}
		}
	}

	@Override
	public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
	}
}
