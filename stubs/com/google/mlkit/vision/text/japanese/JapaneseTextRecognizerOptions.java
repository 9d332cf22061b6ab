/*
 * Stand-in for ML Kit's JapaneseTextRecognizerOptions (com.google.mlkit, not served): options of the Japanese
 * script recognizer.
 */
package com.google.mlkit.vision.text.japanese;

import com.google.mlkit.vision.text.TextRecognizerOptionsBase;

public class JapaneseTextRecognizerOptions extends TextRecognizerOptionsBase {

    public static class Builder {

        public JapaneseTextRecognizerOptions build() {
            return new JapaneseTextRecognizerOptions();
        }
    }
}
