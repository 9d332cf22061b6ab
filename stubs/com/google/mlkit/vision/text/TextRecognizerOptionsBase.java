/*
 * Stand-in for ML Kit's text recognizer options (com.google.mlkit, not served): the common type of
 * the per-script options.
 */
package com.google.mlkit.vision.text;

public abstract class TextRecognizerOptionsBase {
}
