/*
 * Stand-in for ML Kit's TextRecognizer (com.google.mlkit, not served). The text recognition
 * engine is not rebuilt here: it reads no text from an image, so each task succeeds with an empty
 * Text.
 */
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;

public class TextRecognizer {

    public Task<Text> process(InputImage image) {
        return Tasks.forResult(new Text("", new ArrayList<Text.TextBlock>()));
    }

    public void close() {
    }
}
