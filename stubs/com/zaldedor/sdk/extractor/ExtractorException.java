/*
 * Stand-in for the face engine's ExtractorException (the native engine is not available here):
 * what its calls throw when they cannot do their work, with the kind of failure.
 */
package com.zaldedor.sdk.extractor;

public class ExtractorException extends Exception {

    private final String exceptionType;

    public ExtractorException(String exceptionType, String message) {
        super(message);
        this.exceptionType = exceptionType;
    }

    public String getExceptionType() {
        return exceptionType;
    }
}
