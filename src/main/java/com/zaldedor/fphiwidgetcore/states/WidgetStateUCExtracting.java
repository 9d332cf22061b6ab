/*
 * Runs the main face-extraction phase. Entry resets timers and flags, diverts to stabilization
 * when needed, restarts the extractor in stream mode and builds a worker thread. That thread polls
 * threadExtractingImage as a one-slot handoff: onNewFrame fills the slot only when it is empty,
 * and the worker empties it after each extraction. The worker updates the face-position flags, eye
 * level, last image and saved results. onNewFrame ends the phase on a 20 000 ms global timeout or
 * when extraction time runs out, then chooses the next message from mode and liveness mode.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.ExtractParams;
import com.zaldedor.fphiwidgetcore.FPhiLivenessMode;
import com.zaldedor.fphiwidgetcore.FPhiMode;
import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.sdk.extractor.ExtractionOptions;
import com.zaldedor.sdk.extractor.ExtractionResult;
import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.extractor.SampleDiagnostic;
import com.zaldedor.sdk.imaging.ImagingException;

public class WidgetStateUCExtracting implements IWidgetState {
    public WidgetStateUCExtracting() {}

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String command) {

        // The finishing states pass -1.0f to undo this.
        widget.setBrightness(1.0f);

        // Update the timers values
        widget.clockExtraction = System.currentTimeMillis();
        // This clock drives the 20 000 ms global timeout in onNewFrame; clockExtraction gives each
        // queued frame its elapsed time.
        widget.clockExtractionGlobal = widget.actualTime;

        // The worker moves this forward each time it sees an in-bounds face.
        widget.clockShowWarning = widget.clockExtraction;

        // Initialize some control variables
        widget.graphicalScoreMax = 0;
        // Starting out of bounds means nothing counts as a valid face until the worker confirms
        // one.
        widget.faceOutOfBounds = true;
        widget.isEmulator = false;
        widget.firstDetectionPerformed = false;

        // If the stabilization is on and the face is not stabilized yet in the last step, we need to stabilize the face
        if (widget.stabilizationMode && !widget.faceStabilized) {
            // Returning here skips the extractor restart and thread creation, so this entry starts
            // no extraction.
            widget.graph.sendMessage("SetStabilizationMode");
            return;
        }

        // Restart the extractor to reset the state
        boolean extractorReady = true;
        try {
            // With extractionDuration 0 or less the extractor is left as it is, and the thread
            // built below is never started.
            if (widget.extractionDuration > 0) {
                // Generate the extractor
                widget.generateExtractor();


                // Initialize the extractor with the correct mode
                ExtractionOptions eo = widget.initializeExtractionOptions(widget.mode,
                        widget.livenessMode,
                        widget.userTags,
                        widget.getConfiguration().isTemplateRawOptimized(),
                        widget.mPreviewSize
                );
                // The old stream is stopped before the new options are applied.
                widget.extractor.stopStreamExtraction();
                widget.extractor.initStreamExtractionSmart(eo);
            }
        } catch (ExtractorException e) {
            // A failure here is printed and keeps the thread below from starting; the results
            // reset below still runs.
            e.printStackTrace();
            extractorReady = false;
        }

        // Results from a previous run are dropped so the capped list and partial time start from
        // zero.
        widget.results.clear();
        widget.extractionTimePartial = 0;

        // The flag must be false before the thread starts or its loop would exit at once; clearing
        // the slot drops any frame left from an earlier run.
        widget.threadExtractingMustFinish = false;
        widget.threadExtractingImage = null;


        // Initialize extracting thread
        widget.threadExtracting = new Thread(new Runnable() {
            @Override
            public void run() {

                // The loop polls the slot, sleeping 1 ms when it is empty, and exits only when the
                // finish flag is set by onNewFrame or by a finishing state.
                while (!widget.threadExtractingMustFinish) {
                    // We have image?
                    if (widget.threadExtractingImage != null) {

                        // Get the image to extract and extract it
                        try {
                            long init = System.nanoTime();
                            ExtractionResult result = widget.extractor.extractNextSmart(
                                    widget.threadExtractingImage.getFormat(),
                                    widget.threadExtractingImage.getExtractImageData(),
                                    widget.threadExtractingImage.getWidth(),
                                    widget.threadExtractingImage.getHeight(),
                                    widget.threadExtractingImage.getExtractRotation());

                            //Update the fps count
                            widget.fpseCount++;
                            // Every 500 ms the rate becomes frames over elapsed seconds; e.g. 12
                            // frames in 600 ms give 20, and the count restarts at 1 for the frame
                            // just processed.
                            if (widget.actualTime - widget.fpseTime > 500) {
                                widget.fpse = widget.fpseCount / ((float) (widget.actualTime - widget.fpseTime) / 1000f);
                                widget.fpseCount = 1;
                                widget.fpseTime = widget.actualTime;
                            }

                            SampleDiagnostic sd = result.getSampleDiagnostic();

                            // Once NotRated is seen, isEmulator stays true for the rest of this
                            // run, and every later frame is treated as out of bounds.
                            if (widget.isEmulator == true || sd == SampleDiagnostic.NotRated) {
                                widget.isEmulator = true;
                                widget.faceOutOfBounds = true;
                            } else {

                                // Too close and too far each clear the other flag, so at most one
                                // of them is set.
                                if (sd == SampleDiagnostic.FaceTooClose) {
                                    widget.faceTooFar = false;
                                    widget.faceTooClose = true;
                                    widget.faceOutOfBounds = true;
                                } else if (sd == SampleDiagnostic.FaceTooFar) {
                                    widget.faceTooFar = true;
                                    widget.faceTooClose = false;
                                    widget.faceOutOfBounds = true;
                                } else if ( sd == SampleDiagnostic.Ok && result.getValidPatterns() > 0) {

                                    // We've got an extraction result, update extraction time
                                    widget.lastExtractionTime = (System.nanoTime() - init) / 1000000;

                                    Point leftEye = new Point(result.getLeftEye().x, result.getLeftEye().y);
                                    Point rightEye = new Point(result.getRightEye().x, result.getRightEye().y);
                                    // The drawer judges the face box and both eyes against the
                                    // current mode; a failed check just leaves the face out of
                                    // bounds.
                                    widget.faceOutOfBounds = !widget.drawer.isValidExtractionResult(result.getFace(), leftEye, rightEye, widget.mode);

                                    if (!widget.faceOutOfBounds) {

                                        // Update the last face pitch and yaw so we can paint them in the preview
                                        widget.facePitch = result.getPitch();
                                        widget.faceYaw = result.getYaw();

                                        widget.faceTooFar = false;
                                        widget.faceTooClose = false;
                                        widget.clockShowWarning = System.currentTimeMillis();

                                        // Set only after a face passes the bounds check; entry
                                        // clears it.
                                        widget.firstDetectionPerformed = true;

                                        // The extractParam may be null. If it is, stop the extraction thread.
                                        if (widget.threadExtractingImage == null)
                                            return;

                                        // So we know the last good position the user stayed
                                        Rect cameraRect = new Rect(0, 0, widget.threadExtractingImage.getWidth(), widget.threadExtractingImage.getHeight());

                                        // The frame's own size is the source space for both the
                                        // rotated face box and its screen position.
                                        widget.lastFace = widget.rotateRect(result.getFace(), cameraRect, widget.threadExtractingImage.getExtractRotation());
                                        widget.lastFaceInScreen.set(widget.fromCameraToScreen(result.getFace(), cameraRect, widget.threadExtractingImage.getExtractRotation()));

                                        // Save the partial result
                                        widget.threadExtractingImage.setExtractionResult(result);

                                        // Step3 of liveness needs lastImage to be non-null before
                                        // it will evaluate anything.
                                        widget.lastImage = widget.threadExtractingImage;

                                        // Save this result, keeping at most 5 images
                                        widget.saveImageToResults(widget.results, widget.threadExtractingImage, 5);

                                        // Get last eye level
                                        Rect temp = widget.fromCameraToScreen(new Rect(result.getLeftEye().x, result.getLeftEye().y, result.getLeftEye().x + 2, result.getLeftEye().y + 2), cameraRect, widget.threadExtractingImage.getExtractRotation());

                                        // A 2-pixel box at the left eye is mapped to screen, and
                                        // its top edge becomes the eye level.
                                        widget.eyesYLevel = temp.top;

                                        // Eye screen positions are only computed in debug mode and
                                        // when the saved image holds a result.
                                        if (widget.debug && widget.lastImage.getExtractionResult() != null) {
                                            widget.lastLeftEyeInScreen = widget.fromCameraToScreen(widget.lastImage.getExtractionResult().getLeftEye(), cameraRect, widget.lastImage.getExtractRotation());
                                            widget.lastRightEyeInScreen = widget.fromCameraToScreen(widget.lastImage.getExtractionResult().getRightEye(), cameraRect, widget.lastImage.getExtractRotation());
                                        }

                                    }
                                } else {
                                    widget.faceOutOfBounds = true;
                                }
                            }

                        } catch (ExtractorException e) {
                            // Extraction or imaging failures are printed and the frame is dropped;
                            // the slot is still cleared below, so the loop goes on.
                            e.printStackTrace();
                        } catch (ImagingException e) {
                            e.printStackTrace();
                        }

                        // Clearing the slot is what lets onNewFrame hand over the next frame;
                        // frames that arrive while it is full are discarded.
                        widget.threadExtractingImage = null;

                    } else {
                        // No image to extract yet, wait a moment
                        try {
                            // The 1 ms sleep keeps the empty-slot wait from spinning the CPU.
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Finish the stream context before exiting
                try {
                    // The worker stops the stream itself after its last extraction call, so it is
                    // never stopped in the middle of one.
                    widget.extractor.stopStreamExtraction();
                } catch (ExtractorException e) {
                    e.printStackTrace();
                }
            }
        });

        // The event and the thread start share the guard used for the extractor restart; the
        // thread also needs that restart to have succeeded.
        if (widget.extractionDuration > 0) {
            // Send a broadcast of the state change
            widget.sendEvent("StateChange", command);

            // Start the extracting thread.
            if (extractorReady)
                widget.threadExtracting.start();
        }
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {

        // For example, camera time 25 000 with a global start of 4 000 gives 21 000, past the
        // limit, so "Timeout" is sent and no frame is queued.
        int waitingExtracting = 20000;
        long totalTime = widget.actualTimeCamera - widget.clockExtractionGlobal;

        if (totalTime > waitingExtracting) {
            widget.graph.sendMessage("Timeout");
            return;
        }

        // Start recording a video if needed by the UC
        if (!widget.recording) {
            // Recording starts on the first frame when a non-empty video filename is configured;
            // the recording flag stops later frames from starting it again.
            String test = widget.getConfiguration().getVideoFilename();
            if (test != null && !test.equals("")) {
                widget.startRecording();
            }
        }

        // This elapsed time is stored with the queued frame. Frames are queued while
        // extractionDuration is nonzero and extractionTimePartial has not passed it, so a zero
        // duration goes straight to the finishing branch.
        long totalTime1 = widget.actualTimeCamera - widget.clockExtraction;

        // Stop extracting after some ms
        if (widget.extractionDuration != 0
                && widget.extractionTimePartial <= widget.extractionDuration) {

            // Set the parameter to the extractor. If it's busy, the image will be lost
            if (widget.threadExtractingImage == null)
                widget.threadExtractingImage = new ExtractParams(widget.getContext(), data, totalTime1, widget.rotationCamera, widget.mPreviewSize.width, widget.mPreviewSize.height);
        } else {
            // Outside extraction time
            widget.threadExtractingMustFinish = true;

            // The worker was just flagged, so it finishes its current frame and then stops the
            // stream. Register ends here; Authenticate moves to the blink or move liveness step,
            // or finishes when neither liveness mode is set.
            if (widget.mode == FPhiMode.Register) {
                widget.graph.sendMessage("RegistrationFinished");
            } else { // FPhiMode.Authenticate

                if (widget.livenessMode == FPhiLivenessMode.LIVENESS_BLINK) {
                    widget.graph.sendMessage("SetLivenessBlink");
                } else if (widget.livenessMode == FPhiLivenessMode.LIVENESS_MOVE) {
                    widget.graph.sendMessage("SetLivenessMove");
                } else {
                    widget.graph.sendMessage("AuthenticationFinished");
                }
            }
        }
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }

    // Simple image hash
    private int imageHash(byte[] input, int numSteps) {
        int h = 0;
        int lumaSize = (input.length * 4) / 6;  // Ignore UV planes
        int step = lumaSize / numSteps;
        for (int i = 0; i < lumaSize; i += step) {
            int v = (int)input[i] + 128;
            h += (v + 37) * (i + 1) * 579571403;
        }
        return h;
    }

    // Simple image histogram
    private float[] imageHistogram(byte[] input) {
        int lumaSize = (input.length * 4) / 6;  // Ignore UV planes
        float[] res = new float[256];
        for (int i = 0; i < 256; ++i)
            res[i] = 0.0f;

        for (int i = 0; i < lumaSize; ++i) {
            int bin = (int)input[i] + 128;
            res[bin]++;
        }
        for (int i = 0; i < 256; ++i) {
            res[i] /= (float)lumaSize;
        }

        return res;
    }

}
