/*
 * Stand-in for the recognizer SDK's Entity (com.microblink.blinkid, not served): the base of
 * recognizers and processors: each holds the result of the last frame it read.
 */
package com.microblink.blinkid.entities;

public abstract class Entity<T extends Entity.Result> {

    private T result;

    protected Entity(T result) {
        this.result = result;
    }

    public T getResult() {
        return result;
    }

    protected void setResult(T result) {
        this.result = result;
    }

    public abstract static class Result {
    }
}
