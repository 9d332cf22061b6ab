/*
 * Stand-in for the recognizer SDK's Processor (com.microblink.blinkid, not served): a processor
 * that works on the document a detector found.
 */
package com.microblink.blinkid.entities.processors;

import android.graphics.Bitmap;

import com.microblink.blinkid.entities.Entity;

public abstract class Processor<T extends Processor.Result> extends Entity<T> {

    protected Processor(T result) {
        super(result);
    }

    /**
     * Works on the part of the document its group cuts out.
     */
    public abstract void process(Bitmap document);

    public abstract static class Result extends Entity.Result {

        public enum State {
            Empty,
            Valid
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
