/*
 * Runs the face stabilization phase of the movement liveness check. Entering the state resets the
 * per-attempt statistics and primes the extractor. For up to 15000 ms, each camera frame goes to a
 * background thread that asks the extractor for a stabilization status. The livenessProcessing
 * flag keeps at most one worker running, and faceStabilized stops new workers once a frame
 * succeeds. Results leave through shared widget fields, through the graph messages
 * "FaceStabilized", "StabilizationError" and "Timeout", and through "StabilizationError" events.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;

import com.zaldedor.fphiwidgetcore.ExtractParams;
import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.sdk.extractor.ExtractionOptions;
import com.zaldedor.sdk.extractor.ExtractionResult;
import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.imaging.ImagingException;

public class WidgetStateUCLivenessMoveStabilizing implements IWidgetState {

	@Override
	public void onEnterState(final FPhiWidgetPreview widget, String param) {
		widget.sendEvent("StateChange", param);
		
		// The entry time is the origin of totalTime in onNewFrame, so the 15000 ms timeout and the
		// time passed to the extractor both count from here.
		widget.clockLivenessMoveStabilizing = System.currentTimeMillis();
		widget.clockShowWarning = widget.clockLivenessMoveStabilizing;

		
		// -1 marks a value as not measured; the timeout state counts an attempt as failed only
		// when stat_attempt_stabilizing_time is no longer -1, which happens on the first frame
		// here.
		widget.stat_attempt_stabilizing_time = -1;
		widget.stat_attempt_stabilizing_result = -1;
		widget.stat_attempt_movement_start = -1;
		widget.stat_attempt_movement_end = -1;
		widget.stat_attempt_movement_result = -1;
		widget.faceStabilizedStatus = 0;
		widget.faceStabilized = false;
		widget.faceStabilizedWithGlasses = false;
		
		// Drops earlier entries; this state adds to results only on a stabilized frame with image
		// logging enabled.
		widget.results.clear();
		widget.livenessProcessing = false;

		// The extractor is rebuilt and then initialised for stabilization with the current mode,
		// liveness mode, tags and preview size; the worker's nextLivenessHMCCStabilization calls
		// rely on this having run first.
		widget.generateExtractor();
		ExtractionOptions extractionOptions = widget.initializeExtractionOptions(widget.mode, widget.livenessMode, widget.userTags, widget.getConfiguration().isTemplateRawOptimized(), widget.mPreviewSize);
		widget.extractor.initLivenessHMCCStabilization(extractionOptions);
	}

	@Override
	public void onNewFrame(FPhiWidgetPreview widget, final byte[] rawData, Camera camera) {

		// get the elapsed time in this state
		final int totalTime = (int) (System.currentTimeMillis() - widget.clockLivenessMoveStabilizing);
		// A negative elapsed time, as when the system clock moves back, skips the frame instead of
		// feeding a negative time to the extractor.
		if (totalTime < 0)
			return;

		// check for timeout
		if (totalTime > 15000) {
			// After 15000 ms every further frame sends "Timeout" and starts no worker; a worker
			// already running may still finish.
			widget.graph.sendMessage("Timeout");
			return;
		}

		// start video recording
		if (!widget.recording)
		{
			// Checked on each frame until recording starts; with a null or empty filename,
			// recording never starts.
			String filename = widget.getConfiguration().getVideoFilename();
			// record only when a video filename is configured
			if ((filename != null) && (!filename.equals("")))
				widget.startRecording();
		}


		// Overwritten every frame, so on exit it holds the elapsed time of the last frame seen in
		// this state.
		widget.stat_attempt_stabilizing_time = totalTime;

		// Only one worker runs at a time, and none start once a frame reached a stabilized status;
		// the worker clears livenessProcessing when it is done.
		if (!widget.livenessProcessing && !widget.faceStabilized) {
			widget.livenessProcessing = true;

			// LAUNCH A THREAD TO PROCESS THE IMAGE
			Thread t = new Thread(new Runnable() {
		        @Override
		        public void run() {
		        	// New frame available
					//... process the image...

					widget.fpseCount++;
					// Frame rate over windows longer than 500 ms, using widget.actualTime, which
					// this code reads but does not update: for example, 6 frames across 600 ms
					// give 6 / 0.6 = 10.
					if (widget.actualTime - widget.fpseTime > 500) {

						widget.fpse = (float) widget.fpseCount / ((float) (widget.actualTime - widget.fpseTime) / 1000.0f);
						widget.fpseCount = 1;
						widget.fpseTime = widget.actualTime;
					}
					try {
						// Create the image to process
						widget.threadExtractingImage = new ExtractParams(widget.getContext(), rawData, totalTime, widget.rotationCamera, widget.mPreviewSize.width, widget.mPreviewSize.height);

						// Process the image frame
						long startTime = System.currentTimeMillis();


						// Notify the new frame to the native liveness library
						ExtractionResult result = widget.extractor.nextLivenessHMCCStabilization(widget.threadExtractingImage.getFormat(), widget.threadExtractingImage.getExtractImageData(),  widget.threadExtractingImage.getWidth(),  widget.threadExtractingImage.getHeight(),  widget.threadExtractingImage.getExtractRotation(), totalTime);

						// Only the extractor call is timed; the value is stored as
						// lastExtractionTime and logged.
						long stabilizingTime = System.currentTimeMillis() - startTime;


						// Reset on each frame so that a face seen out of bounds earlier does not
						// stay flagged when no face is found.
						widget.faceOutOfBounds = false;
						//	Check the result and update the image info
						if (result.getFaceAvailable()) {
							
							widget.lastExtractionTime = stabilizingTime;
							widget.facePitch = result.getPitch();
							widget.faceYaw = result.getYaw();
							
							if(widget.threadExtractingImage == null){
								widget.livenessProcessing = false;
								return;
							}
							
							widget.threadExtractingImage.setExtractionResult(result);
							widget.lastImage = widget.threadExtractingImage;
							
							Rect r = new Rect(0, 0, widget.threadExtractingImage.getWidth(), widget.threadExtractingImage.getHeight());
							// lastFace keeps the face rect in rotated image coordinates, while
							// lastFaceInScreen maps it onto the view; both use the full frame as
							// reference.
							widget.lastFace = widget.rotateRect(result.getFace(), r, widget.threadExtractingImage.getExtractRotation());
							widget.lastFaceInScreen.set(widget.fromCameraToScreen(result.getFace(), r, widget.threadExtractingImage.getExtractRotation()));

							Point leftEye = new Point(result.getLeftEye().x, result.getLeftEye().y);
							Point rightEye = new Point(result.getRightEye().x, result.getRightEye().y);


							// The drawer decides whether the face rect and eye points are valid
							// for the current mode; a rejection skips status handling and voids
							// the attempt result.
							widget.faceOutOfBounds = !widget.drawer.isValidExtractionResult(result.getFace(), leftEye, rightEye, widget.mode);

							if (!widget.faceOutOfBounds) {
								
								// Refreshed only for in-bounds faces, so its age tells how long
								// ago the last valid face was seen.
								widget.clockShowWarning = System.currentTimeMillis();
								
								if (widget.debug && widget.lastImage.getExtractionResult() != null) {
									float distanciaX = widget.lastImage.getExtractionResult().getRightEye().x - widget.lastImage.getExtractionResult().getLeftEye().x;
									float distanciaY = widget.lastImage.getExtractionResult().getRightEye().y - widget.lastImage.getExtractionResult().getLeftEye().y;
									// Debug only: eye distance in pixels; for example, eyes at
									// (100, 200) and (160, 280) give sqrt(60² + 80²) = 100.
									widget.eyesDistance = (int) Math.sqrt(distanciaX * distanciaX + distanciaY * distanciaY);
		
									Rect ff = widget.lastImage.getExtractionResult().getFace();
									if (ff != null)
										widget.faceTam = ff;
		
									widget.lastLeftEyeInScreen = widget.fromCameraToScreen(widget.lastImage.getExtractionResult().getLeftEye(), r, widget.lastImage.getExtractRotation());
									widget.lastRightEyeInScreen = widget.fromCameraToScreen(widget.lastImage.getExtractionResult().getRightEye(), r, widget.lastImage.getExtractRotation());
								}
	
								Log.v("FPhiWidget", "STABILIZING..." + "(" + stabilizingTime + "ms)");
	
								// The previous status is kept so that error events fire only when
								// the status changes.
								widget.prevFaceStabilizedStatus = widget.faceStabilizedStatus;
								widget.faceStabilizedStatus = result.getFaceStabilizedStatus();

								// Codes 9 and 10 from the extractor are swapped here, before the
								// history, the statistics and the switch see them; other codes
								// pass through unchanged.
								if (widget.faceStabilizedStatus == 9)
									widget.faceStabilizedStatus = 10;
								else
									if (widget.faceStabilizedStatus == 10)
										widget.faceStabilizedStatus = 9;


								// at this point, we have an available result
								if (widget.state.equals("UCLivenessMoveStabilizing")) {
									// History and final result are recorded only while the widget
									// is still in this state, since the worker can finish after a
									// transition; the 0..49 check keeps the index inside the
									// 50-entry array.
									if ((widget.faceStabilizedStatus >= 0) && (widget.faceStabilizedStatus < 50))
										widget.faceStabilizedStatusHistory[widget.faceStabilizedStatus]++;

									// set the final status
									widget.stat_attempt_stabilizing_result = widget.faceStabilizedStatus;
								}

								switch (widget.faceStabilizedStatus) {
								// Codes 1 and 17 count as stabilized, and 17 also sets
								// faceStabilizedWithGlasses. With image logging on, the frame is
								// saved with time 0. The message carries both mode ordinals, as in
								// "FaceStabilized//EM0,LM1".
								case 1:
								case 17: {
									
									if (widget.getConfiguration().isLogImages()) {
										widget.threadExtractingImage.setTime(0);
										widget.saveImageToResults(widget.results, widget.threadExtractingImage, 30);
									}
									widget.faceStabilized = true;
									if (widget.faceStabilizedStatus == 17)
										widget.faceStabilizedWithGlasses = true;
									widget.graph.sendMessage("FaceStabilized//EM" + widget.mode.ordinal() + ",LM" + widget.livenessMode.ordinal());
	
								}
									break;
								// Every other code sends the code and its history count on every
								// such frame, as in "StabilizationError//3,4" for code 3 seen four
								// times.
								default: {
	
									// send a message to the state machine these errors
									widget.graph.sendMessage("StabilizationError//" + widget.faceStabilizedStatus + "," + widget.faceStabilizedStatusHistory[widget.faceStabilizedStatus]);
	
									// send a notification to the event handler
									if (widget.prevFaceStabilizedStatus != widget.faceStabilizedStatus) {
										// Only the listed codes, and only when the code differs
										// from the previous frame's code, reach the event handler,
										// as text from printStabilizedStatus.
										switch (widget.faceStabilizedStatus) {
										case 3:
										case 4:
										case 5:
										case 8:
										case 9:
										case 10:
										case 11:
										case 12:
										case 19: {
	
											widget.sendEvent("StabilizationError", widget.printStabilizedStatus(widget.faceStabilizedStatus));
										}
											break;
										}
									}
								}
									break;
								}
							}
							else {
								// An out-of-bounds face voids the result recorded for this
								// attempt.
								widget.stat_attempt_stabilizing_result = -1;
								Log.v("FPhiWidget", "STABILIZING(OUT_OF_BOUNDS)..." + "(" + stabilizingTime + "ms)");
							}
						}
						else {
							widget.stat_attempt_stabilizing_result = -1;
							Log.v("FPhiWidget", "STABILIZING(NO_FACE)..." + "(" + stabilizingTime + "ms)");
						}
					}
					catch (ExtractorException ee) {
						// On an extractor or imaging failure the frame is dropped, and the flag
						// below is still cleared so that the next frame can start a worker.
						ee.printStackTrace();
					}
					catch (ImagingException ee) {
						ee.printStackTrace();
					}
					// Allow the next frame to be processed
					widget.livenessProcessing = false;
		        }
		    });
		    t.start();
		}
	}

	@Override
	public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
	}
}
