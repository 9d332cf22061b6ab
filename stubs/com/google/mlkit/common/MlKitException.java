/*
 * Stand-in for ML Kit's MlKitException (com.google.mlkit, not served): a recognition that failed
 * inside the engine.
 */
package com.google.mlkit.common;

public class MlKitException extends Exception {

    public MlKitException(String message) {
        super(message);
    }
}
