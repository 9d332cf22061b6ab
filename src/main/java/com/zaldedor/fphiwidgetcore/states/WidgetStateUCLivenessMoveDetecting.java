/*
 * Collects camera frames for one head-movement liveness attempt and starts background
 * normalization of them. onEnterState stamps the attempt clock and empties livenessImages. Each
 * onNewFrame then measures the time since entry, skips frames that come too early, and asks
 * livenessMoveTimer whether that time earns a sample. When it does, the frame is stored as
 * ExtractParams and a worker is spawned if none is running. The worker and the processing state
 * share livenessMoveNextIndexToProcess, so images handled here are not normalized again later.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.Log;

import com.zaldedor.fphiwidgetcore.ExtractParams;
import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.sdk.extractor.ExtractionResult;
import com.zaldedor.sdk.imaging.ImageFormat;

public class WidgetStateUCLivenessMoveDetecting implements IWidgetState {

    @Override
    public void onEnterState(final FPhiWidgetPreview widget, String nextState){

        widget.clockLivenessMoveDetecting = System.currentTimeMillis();

        // Start statistics for movement time.
        widget.stat_attempt_movement_start = System.currentTimeMillis();

        widget.livenessProcessing = false;
        // Setting livenessProcessing to false lets the first accepted frame start a worker; the
        // cleared list relies on the stabilized state having reset livenessMoveNextIndexToProcess
        // to 0.
        widget.livenessImages.clear();
    }

    @Override
    public void onNewFrame(final FPhiWidgetPreview widget, byte[] data, Camera camera) {

        // End statistics for movement time.
        widget.stat_attempt_movement_end = System.currentTimeMillis();

        long elapsedMillis = System.currentTimeMillis() - widget.clockLivenessMoveDetecting;

        widget.clockShowWarning = System.currentTimeMillis();

        // If the wall clock is set back, the elapsed time comes out negative, and such frames are
        // ignored.
        if (elapsedMillis < 0) return;

        // Frames before this offset are not sampled; for example, with _livenessMoveTimerTime
        // 1500, only frames from 500 ms after entry onward are considered.
        float minTimeNeeded = 2000 - widget._livenessMoveTimerTime;
        // Once the timer holds all its samples, every frame that finds no busy worker sends
        // LivenessTimerFull, so the message repeats until the graph changes state.
        if (widget.livenessMoveTimer.isFull()) {
            if (!widget.livenessProcessing) {
                widget.graph.sendMessage("LivenessTimerFull");
            }
        }else if (elapsedMillis < minTimeNeeded) {
            // Dont save this image.
        }else if (widget.livenessMoveTimer.add((int)(elapsedMillis))){

            long startTime = System.currentTimeMillis();

            // Reached only when the timer accepted this elapsed time, which is stored with the
            // image.
            widget.livenessImages.add(new ExtractParams(data, null, elapsedMillis, widget.rotationCamera,
                    widget.mPreviewSize.width, widget.mPreviewSize.height, ImageFormat.YUV_NV21));

            long endTime = System.currentTimeMillis();
            Log.v("FPhiWidget", "Image " + widget.livenessImages.size() + " ADDED: t=" + elapsedMillis + "ms (" + (endTime-startTime) + "ms)");

            // The flag keeps at most one worker alive; frames added while it runs wait for a later
            // worker or for the processing state.
            if (!widget.livenessProcessing){
                widget.livenessProcessing = true;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The do-while(false) body runs once, so each worker normalizes at most
                        // one image, the one at livenessMoveNextIndexToProcess.
                        do {
                            try {
                                if (widget.livenessMoveNextIndexToProcess < widget.livenessImages.size()) {
                                    widget.fpseCount++;
                                    if (widget.actualTime - widget.fpseTime > 500) {
                                        // Extraction rate over windows longer than 500 ms; for
                                        // example, 6 images counted over 600 ms give 6 / 0.6 = 10.
                                        widget.fpse = widget.fpseCount / ((widget.actualTime - widget.fpseTime) / 1000f);
                                        widget.fpseCount = 1;
                                        widget.fpseTime = widget.actualTime;
                                    }

                                    ExtractParams image = widget.livenessImages.get(widget.livenessMoveNextIndexToProcess);

                                    long t1 = System.currentTimeMillis();

                                    image.normalize(widget.getContext());

                                    long t2 = System.currentTimeMillis();

                                    ExtractionResult result = widget.extractor.extractNextSmart(image.getFormat(), image.getExtractImageData(),
                                            image.getWidth(), image.getHeight(), image.getExtractRotation());

                                    long t3 = System.currentTimeMillis();

                                    image.setExtractionResult(result);

                                    if (widget.getConfiguration().isLogImages()) widget.saveImageToResults(widget.results, image, 30);

                                    Log.v("FPhiWidget", "Image " + (widget.livenessMoveNextIndexToProcess + 1) + " PROCESSED (" + (t2-t1) + " + " + (t3-t2) + " = " + (t3 - t1) + "ms)");

                                    // The index advances only after success, so an exception
                                    // leaves it in place and the same image is tried again by the
                                    // next worker or by the processing state.
                                    widget.livenessMoveNextIndexToProcess++;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }while (false);
                        // Cleared even after an exception, so the next accepted frame can start a
                        // new worker.
                        widget.livenessProcessing = false;
                    }
                }).start();
            }
        }
    }

    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas canvas) {
    }
}
