/*
 * Makes the liveness decision on a background thread. The first frame after entry with no
 * calculation running starts a thread that normalizes the stored liveness images, reads a
 * diagnostic and sends "AuthenticationFinished" or "EyeDetectionNeeded". livenessCalculating and
 * clockLivenessStep3_finish together keep a second thread from starting.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.sdk.extractor.LivenessDiagnostic;
import com.zaldedor.sdk.extractor.LivenessResult;

public class WidgetStateUCLivenessDetectionStep3 implements IWidgetState {
    public WidgetStateUCLivenessDetectionStep3() {

    }

    @Override
    public void onEnterState(FPhiWidgetPreview widget, String command) {
        // Zero allows onNewFrame to start the calculation; a retry sets it to the camera time.
        widget.clockLivenessStep3_finish = 0L;
    }

    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] data, Camera camera) {
        if (!widget.livenessCalculating && widget.clockLivenessStep3_finish == 0L) {

            // The flag is set before the thread starts, so frames arriving meanwhile skip this
            // block.
            widget.livenessCalculating = true;
            widget.threadLiveness = new Thread(new Runnable() {
                @Override
                public void run() {
                    // With no stored images or no lastImage from extraction, nothing is sent and
                    // the thread only clears the flag.
                    try {
                        // Do liveness calculating here
                        if (widget.livenessImages.size() > 0 && widget.lastImage != null) {

                            // Get all images
                            byte[][] imgs = new byte[widget.livenessImages.size()][];

                            for (int i = 0; i < widget.livenessImages.size(); i++) {
                                // Each image is normalized with the context before its data is
                                // read.
                                widget.livenessImages.get(i).normalize(widget.getContext());
                                imgs[i] = widget.livenessImages.get(i).getExtractImageData();
                            }

                            final LivenessResult livenessResult = widget.extractor.evaluateLiveness(imgs,
                                    widget.livenessImages.get(0).getWidth(), widget.livenessImages.get(0).getHeight());

                            widget.resultLivenessDiagnostic = livenessResult.getLivenessDiagnostic();
                            // A null diagnostic is stored as NotRated, so resultLivenessDiagnostic
                            // is never null after this.
                            if (widget.resultLivenessDiagnostic == null)
                                widget.resultLivenessDiagnostic = LivenessDiagnostic.NotRated;

                            if (livenessResult.getLivenessDiagnostic() == LivenessDiagnostic.LivenessDetected) {
                                widget.graph.sendMessage("AuthenticationFinished");
                            } else {
                                // Failures add the result's penalty; e.g. with 3 allowed and a
                                // penalty of 1 each, totals 1 and 2 retry and 3 finishes.
                                widget.livenessActualRetrain += livenessResult.getPenalty();

                                if (widget.livenessActualRetrain < widget.livenessTotalRetrains) {
                                    widget.clockLivenessStep3_finish = widget.actualTimeCamera;

                                    widget.graph.sendMessage("EyeDetectionNeeded");
                                } else {
                                    widget.graph.sendMessage("AuthenticationFinished");
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception is printed and swallowed, so the flag below is still
                        // cleared.
                        e.printStackTrace();
                    }

                    widget.livenessCalculating = false;
                }
            });

            widget.threadLiveness.start();
        }
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {

    }


}
