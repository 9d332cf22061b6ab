/*
 * Stand-in for ML Kit's TextRecognition (com.google.mlkit, not served): gives a recognizer for
 * the options' script; the stand-in's recognizers read no text.
 */
package com.google.mlkit.vision.text;

public final class TextRecognition {

    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptionsBase options) {
        return new TextRecognizer();
    }
}
