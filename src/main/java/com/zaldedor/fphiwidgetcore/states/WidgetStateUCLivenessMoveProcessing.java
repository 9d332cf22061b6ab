/*
 * Finishes a liveness movement attempt on a background thread. It first normalizes every stored
 * image the detecting worker has not reached, then turns resultLivenessDiagnostic into an attempt
 * outcome. A failure bumps the failed counter and the status history, then sends a graph message
 * keyed by the diagnostic and its count. A success bumps the success counter, copies template data
 * into lastImage and picks bestResult, while a forced direction skips this logic and reports
 * success.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.Log;

import com.zaldedor.fphiwidgetcore.ExtractParams;
import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.sdk.extractor.ExtractionResult;
import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.extractor.LivenessDiagnostic;
import com.zaldedor.sdk.imaging.ImagingException;

public class WidgetStateUCLivenessMoveProcessing implements IWidgetState {
    @Override
    public void onEnterState(final FPhiWidgetPreview widget, String nextState) {

        new Thread(new Runnable() {
            @Override
            public void run() {
               try {
                    // Reset before the loop; if it is set to true between images, the thread
                    // returns without diagnosing or sending any message.
                    widget.threadExtractingMustFinish = false;
                    // Starting at livenessMoveNextIndexToProcess skips the images the detecting
                    // worker already normalized.
                    for (int i = widget.livenessMoveNextIndexToProcess; i < widget.livenessImages.size(); i++) {
                        if(widget.threadExtractingMustFinish){
                            return;
                        }

                        widget.fpseCount++;
                        if (widget.actualTime - widget.fpseTime > 500) {
                            widget.fpse = widget.fpseCount / ((widget.actualTime - widget.fpseTime) / 1000f);
                            widget.fpseCount = 1;
                            widget.fpseTime = widget.actualTime;
                        }

                        ExtractParams image = widget.livenessImages.get(i);

                        long t1 = System.currentTimeMillis();

                        image.normalize(widget.getContext());

                        long t2 = System.currentTimeMillis();

                        ExtractionResult result = widget.extractor.extractNextSmart(image.getFormat(), image.getExtractImageData(),
                                image.getWidth(), image.getHeight(), image.getExtractRotation());

                        long t3 = System.currentTimeMillis();

                        image.setExtractionResult(result);

                        if (widget.getConfiguration().isLogImages()) widget.saveImageToResults(widget.results, image, 30);

                        // This logs the zero-based index, before the increment below.
                        Log.v("FPhiWidget", "Image " + (widget.livenessMoveNextIndexToProcess )+ " PROCESSED (" + (t2-t1) + " + " + (t3-t2) + " = " + (t3 - t1) + "ms)");

                        widget.livenessMoveNextIndexToProcess++;

                        // End statistics for movement time.
                        widget.stat_attempt_movement_end = System.currentTimeMillis();

                    }

                   boolean retryLiveness;
                   ExtractionResult livenessResult = widget.extractor.evaluateLivenessHMCC();
                   widget.resultLivenessDiagnostic = livenessResult.getLivenessDiagnostic();

                   int code = widget.resultLivenessDiagnostic.ordinal();

                   // The status history holds 50 entries.
                   if (code >= 0 && code < 50) {
                       // The history counts how often each diagnostic ordinal has occurred across
                       // attempts; ordinals outside 0 to 49 are not counted.
                       widget.livenessMoveStatusHistory[code]++;
                   }

                   // With a forced direction, the attempt is reported as a success whatever the
                   // diagnostic, and no attempt counter changes.
                   if (widget.forcedLivenessDirection != -1) {
                       widget.graph.sendMessage("LivenessMoveFinished//Success");
                   } else {

                       retryLiveness = widget.resultLivenessDiagnostic != LivenessDiagnostic.LivenessDetected;

                       if (retryLiveness) {

                           widget.livenessMoveActualFailedAttempts++;
                           widget.livenessMoveLastAttemptSuccessful = false;

                           LivenessDiagnostic translation = widget.resultLivenessDiagnostic;

                           // If glasses were seen during stabilization, the diagnostic is replaced
                           // by UnsuccessGlasses, which is counted as well, so one attempt adds to
                           // two history slots.
                           if (widget.faceStabilizedWithGlasses) {
                               translation = LivenessDiagnostic.UnsuccessGlasses;

                               if (translation.ordinal() >= 0 && translation.ordinal() < 50) {
                                   widget.livenessMoveStatusHistory[translation.ordinal()]++;
                               }
                           }

                           if (translation != null) {

                               // For example, ordinal 3 seen for the second time gives
                               // LivenessMoveUnsuccessfulAttempt//3,2, which lets the graph route
                               // by diagnostic and by repetition.
                               String message = "LivenessMoveUnsuccessfulAttempt//" + translation.ordinal() + "," + widget.livenessMoveStatusHistory[translation.ordinal()];

                               // If the graph has no transition for this exact message,
                               // LivenessMoveUnhandledError with the failed count is sent instead,
                               // so an unmapped diagnostic still moves the graph on.
                               if (widget.graph.hasMessageTransition(message, true)) {
                                   widget.graph.sendMessage(message);
                               } else {
                                   widget.graph.sendMessage("LivenessMoveUnhandledError//" + widget.livenessMoveActualFailedAttempts);
                               }

                           } else {
                               widget.graph.sendMessage("LivenessMoveUnhandledError//" + widget.livenessMoveActualFailedAttempts);
                           }

                       } else {
                           widget.livenessMoveActualSuccessfulAttempts++;
                           widget.livenessMoveLastAttemptSuccessful = true;

                           // Only the template fields of lastImage's extraction result are
                           // replaced; its other result data stay as they were.
                           widget.lastImage.getExtractionResult().setTemplate(livenessResult.getTemplate());
                           widget.lastImage.getExtractionResult().setTemplateInfo(livenessResult.getTemplateInfo());
                           widget.lastImage.getExtractionResult().setTemplateRaw(livenessResult.getTemplateRaw());

                           // bestResult becomes the stored image at the index that the liveness
                           // result names.
                           widget.bestResult = widget.livenessImages.get(livenessResult.getLivenessImageIndex());

                           widget.graph.sendMessage("LivenessMoveSuccessfulAttempt");

                       }
                   }

                } catch (ExtractorException | ImagingException e) {
                    // An extractor or imaging failure ends the thread with a stack trace and is
                    // reported to the graph as an unhandled failed attempt.
                    e.printStackTrace();
                    widget.resultLivenessDiagnostic = LivenessDiagnostic.NotRated;
                    widget.livenessMoveActualFailedAttempts++;
                    widget.livenessMoveLastAttemptSuccessful = false;
                    widget.graph.sendMessage("LivenessMoveUnhandledError//" + widget.livenessMoveActualFailedAttempts);
                }
            }
        }).start();
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        // Refreshed on every frame, as in the other liveness states.
        widget.clockShowWarning = System.currentTimeMillis();
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
    }
}
