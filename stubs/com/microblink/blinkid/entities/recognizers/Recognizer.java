/*
 * Stand-in for the recognizer SDK's Recognizer (com.microblink.blinkid, not served): a recognizer:
 * it reads one frame at a time into its result. This one finds nothing; subclasses that can
 * compute something from the frame override recognize.
 */
package com.microblink.blinkid.entities.recognizers;

import android.graphics.Bitmap;

import com.microblink.blinkid.entities.Entity;

public abstract class Recognizer<T extends Recognizer.Result> extends Entity<T> {

    protected Recognizer(T result) {
        super(result);
    }

    /**
     * Reads one frame. The base finds nothing.
     */
    public void recognize(Bitmap frame) {
        reset();
    }

    public void reset() {
        getResult().setResultState(Result.State.Empty);
    }

    public abstract static class Result extends Entity.Result {

        public enum State {
            Empty,
            Uncertain,
            Valid,
            StageValid
        }

        private State resultState = State.Empty;

        public State getResultState() {
            return resultState;
        }

        public void setResultState(State resultState) {
            this.resultState = resultState;
        }
    }
}
