/*
 * Stand-in for ML Kit's ChineseTextRecognizerOptions (com.google.mlkit, not served): options of the Chinese
 * script recognizer.
 */
package com.google.mlkit.vision.text.chinese;

import com.google.mlkit.vision.text.TextRecognizerOptionsBase;

public class ChineseTextRecognizerOptions extends TextRecognizerOptionsBase {

    public static class Builder {

        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
