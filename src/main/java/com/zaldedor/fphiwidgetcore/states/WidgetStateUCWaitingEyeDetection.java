/*
 * Waits for both eyes to be found inside the valid face area, then holds for a set time before
 * sending Timer. On entry a start clock and a not-yet-detected marker are set on the shared
 * widget. Each frame runs the extractor until one good detection is made, records where the eyes
 * sit on screen and whether the face is out of bounds, and decides between Timeout,
 * ResetLivenessBlink, Timer or simply waiting.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.ExtractParams;
import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.sdk.extractor.ExtractionResult;
import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.extractor.SampleDiagnostic;
import com.zaldedor.sdk.imaging.ImagingException;

public class WidgetStateUCWaitingEyeDetection implements IWidgetState {
    /**
     * Both fields live on the widget, so re-entering this state restarts the detection window.
     */
    @Override
    public void onEnterState(FPhiWidgetPreview widget, String state) {
        widget.clockEyeDetection = widget.actualTime;
        // -1 marks that no eye detection has happened yet; any value from 0 up is a detection
        // time.
        widget.clockEyeDetectionDetected = -1;
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        // The whole window is 10000 units of actualTimeCamera from entry; past it Timeout is sent
        // whatever else has happened.
        int waitingEyeDetection = 10000;
        if (widget.actualTimeCamera - widget.clockEyeDetection > waitingEyeDetection) {
            // Timeout
            widget.graph.sendMessage("Timeout");
        } else {
            long totalTime = widget.actualTimeCamera - widget.clockEyeDetection;
            boolean keepContinue = true;
            // If nothing was detected in the first 1000, frames are skipped until
            // livenessStep1Time + 1000; with livenessStep1Time 2000, a frame at 1500 is skipped
            // and detection resumes after 3000.
            if ( totalTime > 1000 && widget.clockEyeDetectionDetected < 0 && totalTime < widget.livenessStep1Time + 1000 ) {
                keepContinue = false;
            }

            if ( keepContinue == true ) {
                // A detection already made but still waiting once step1 + 1000 has passed sends
                // ResetLivenessBlink, so Timer must arrive before that point.
                if ( totalTime > widget.livenessStep1Time + 1000)  {
                    if ( widget.clockEyeDetectionDetected >= 0 ) {
                        widget.graph.sendMessage("ResetLivenessBlink");
                        keepContinue = false;
                    }
                }
            }

            if ( keepContinue == true ) {

                // Detection runs only until the first success; later frames only check the hold
                // timer below.
                if (widget.clockEyeDetectionDetected < 0) {
                    try {

                        // The ExtractParams built from the raw frame is stored on the widget and
                        // replaced on every frame that reaches this point, and its format, size
                        // and rotation feed the detector.
                        widget.threadExtractingImage = new ExtractParams(
                                widget.getContext(),
                                data,
                                totalTime,
                                widget.rotationCamera,
                                widget.mPreviewSize.width,
                                widget.mPreviewSize.height);
                        ExtractionResult[] resultsExtraction = widget.extractor.detect(
                                widget.threadExtractingImage.getFormat(),
                                widget.threadExtractingImage.getExtractImageData(),
                                widget.threadExtractingImage.getWidth(),
                                widget.threadExtractingImage.getHeight(),
                                widget.threadExtractingImage.getExtractRotation());

                        // Only the first result is used, and only an Ok diagnostic counts, so a
                        // poor sample leaves the marker at -1 and the next frame tries again.
                        if (resultsExtraction != null && resultsExtraction.length > 0) {
                            ExtractionResult result = resultsExtraction[0];
                            if (result.getSampleDiagnostic() == SampleDiagnostic.Ok) {

                                // The bound spans the whole extracted image and is used to map
                                // camera coordinates to the screen.
                                Rect bound = new Rect(0, 0,
                                        widget.threadExtractingImage.getWidth(),
                                        widget.threadExtractingImage.getHeight());

                                // Fill eye data
                                Point eyeLeftPoint = new Point(
                                        result.getLeftEye().x,
                                        result.getLeftEye().y);

                                Point eyeRightPoint = new Point(
                                        result.getRightEye().x,
                                        result.getRightEye().y);

                                // A 2-by-2 box at the left eye is mapped so that its top gives the
                                // eye height on screen.
                                Rect eyeTemp = widget.fromCameraToScreen(
                                        new Rect(
                                                eyeLeftPoint.x,
                                                eyeLeftPoint.y,
                                                eyeLeftPoint.x + 2,
                                                eyeLeftPoint.y + 2),
                                        bound,
                                        widget.threadExtractingImage.getExtractRotation());

                                // Check whether the face lies within bounds
                                widget.faceOutOfBounds = true;
                                // faceOutOfBounds was set true just before this check and is
                                // cleared only by a valid result, so a face that fails the drawer
                                // check stays out of bounds.
                                if (widget.drawer.isValidExtractionResult(
                                        result.getFace(),
                                        eyeLeftPoint,
                                        eyeRightPoint,
                                        widget.mode)) {
                                    widget.eyesYLevel = eyeTemp.top;
                                    widget.faceOutOfBounds = false;
                                    // Only the first success sets the detection time, and it comes
                                    // from the wall clock, not from the camera clock used for
                                    // totalTime.
                                    if (widget.clockEyeDetectionDetected < 0) {
                                        widget.clockEyeDetectionDetected = System.currentTimeMillis();
                                    }
                                }
                            }
                        }
                    } catch (ExtractorException | ImagingException expEx) {
                        // A failed extraction is only printed, and the frame counts as no
                        // detection.
                        expEx.printStackTrace();
                    }
                }

                // After livenessStep3Time on the wall clock since detection, Timer is sent on
                // every frame that gets this far.
                if (widget.clockEyeDetectionDetected >= 0
                        && System.currentTimeMillis() - widget.clockEyeDetectionDetected > widget.livenessStep3Time ) {
                    widget.graph.sendMessage("Timer");
                }
            }

        }
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }
}
