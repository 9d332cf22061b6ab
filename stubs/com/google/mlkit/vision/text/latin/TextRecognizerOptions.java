/*
 * Stand-in for ML Kit's TextRecognizerOptions (com.google.mlkit, not served): options of the Latin
 * script recognizer.
 */
package com.google.mlkit.vision.text.latin;

import com.google.mlkit.vision.text.TextRecognizerOptionsBase;

public class TextRecognizerOptions extends TextRecognizerOptionsBase {

    public static class Builder {

        public TextRecognizerOptions build() {
            return new TextRecognizerOptions();
        }
    }
}
