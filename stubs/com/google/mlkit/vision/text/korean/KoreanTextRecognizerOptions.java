/*
 * Stand-in for ML Kit's KoreanTextRecognizerOptions (com.google.mlkit, not served): options of the Korean
 * script recognizer.
 */
package com.google.mlkit.vision.text.korean;

import com.google.mlkit.vision.text.TextRecognizerOptionsBase;

public class KoreanTextRecognizerOptions extends TextRecognizerOptionsBase {

    public static class Builder {

        public KoreanTextRecognizerOptions build() {
            return new KoreanTextRecognizerOptions();
        }
    }
}
