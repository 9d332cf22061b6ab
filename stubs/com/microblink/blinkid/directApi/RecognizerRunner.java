/*
 * Stand-in for the recognizer SDK's RecognizerRunner (com.microblink.blinkid, not served): the
 * process-wide runner that hands each frame to the recognizers of a bundle, synchronously, and
 * reports the outcome. It is READY between initialize and terminate.
 */
package com.microblink.blinkid.directApi;

import android.content.Context;
import android.graphics.Bitmap;

import com.microblink.blinkid.entities.recognizers.Recognizer;
import com.microblink.blinkid.entities.recognizers.RecognizerBundle;
import com.microblink.blinkid.hardware.orientation.Orientation;
import com.microblink.blinkid.metadata.MetadataCallbacks;
import com.microblink.blinkid.recognition.RecognitionSuccessType;
import com.microblink.blinkid.view.recognition.ScanResultListener;

public class RecognizerRunner {

    public enum State {
        OFFLINE,
        READY
    }

    private static RecognizerRunner instance;

    private State state = State.OFFLINE;
    private RecognizerBundle bundle;
    private MetadataCallbacks metadataCallbacks;

    private RecognizerRunner() {
    }

    public static synchronized RecognizerRunner getSingletonInstance() {
        if (instance == null) {
            instance = new RecognizerRunner();
        }
        return instance;
    }

    public State getCurrentState() {
        return state;
    }

    public void initialize(Context context, RecognizerBundle bundle, DirectApiErrorListener errorListener) {
        this.bundle = bundle;
        state = State.READY;
    }

    public void setMetadataCallbacks(MetadataCallbacks metadataCallbacks) {
        this.metadataCallbacks = metadataCallbacks;
    }

    /**
     * Each recognizer of the bundle reads the frame; the outcome is SUCCESSFUL when one found its
     * result, PARTIAL when one is uncertain, UNSUCCESSFUL otherwise.
     */
    public void recognizeBitmapWithRecognizers(Bitmap bitmap, Orientation orientation, ScanResultListener listener, RecognizerBundle bundle) {
        if (state != State.READY) {
            listener.onUnrecoverableError(new IllegalStateException("Recognizer runner is not initialized"));
            return;
        }
        RecognitionSuccessType outcome = RecognitionSuccessType.UNSUCCESSFUL;
        try {
            for (Recognizer<?> recognizer : bundle.getRecognizers()) {
                recognizer.recognize(bitmap);
                Recognizer.Result.State resultState = recognizer.getResult().getResultState();
                if (resultState == Recognizer.Result.State.Valid || resultState == Recognizer.Result.State.StageValid) {
                    outcome = RecognitionSuccessType.SUCCESSFUL;
                } else if (resultState == Recognizer.Result.State.Uncertain && outcome == RecognitionSuccessType.UNSUCCESSFUL) {
                    outcome = RecognitionSuccessType.PARTIAL;
                }
            }
        } catch (RuntimeException e) {
            listener.onUnrecoverableError(e);
            return;
        }
        listener.onScanningDone(outcome);
    }

    /**
     * Clears the results the recognizers of the initialized bundle hold.
     */
    public void resetRecognitionState(boolean resetAll) {
        if (bundle != null) {
            for (Recognizer<?> recognizer : bundle.getRecognizers()) {
                recognizer.reset();
            }
        }
    }

    public void cancel() {
    }

    public void terminate() {
        bundle = null;
        state = State.OFFLINE;
    }
}
