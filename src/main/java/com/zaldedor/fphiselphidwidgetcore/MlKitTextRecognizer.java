/*
 * Runs ML Kit on-device text recognition on a bitmap and delivers the outcome asynchronously
 * through a RecognitionCallback. recognize picks a Korean, Japanese or Chinese recognizer from the
 * model id and falls back to the Latin one when the id is unknown or that library is absent. It
 * then processes the image. On success toResult converts ML Kit's Text into a PageScan tree of
 * TextBlock, TextLine and WordElement objects. Each call builds its own client and closes it in
 * whichever listener fires.
 */
package com.zaldedor.fphiselphidwidgetcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions;
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.HashMap;
import java.util.List;

public class MlKitTextRecognizer {

    public MlKitTextRecognizer(HashMap<String,String> plugins) {
    }

    /**
     * The callback's id is the model string passed in, so a caller issuing several requests can
     * tell the results apart. A null model throws NullPointerException at the first equals.
     */
    public void recognize(final Bitmap bitmap, int rotation, final String model, final RecognitionCallback callback) {

        TextRecognizer recognizer = null;

        if (model.equals("ML-KR")) {
            try {
                recognizer = TextRecognition.getClient(new KoreanTextRecognizerOptions.Builder().build());
            } catch (Exception | NoClassDefFoundError e) {
                Log.w("<SelphID>", model + " not supported. Add \"implementation 'com.google.mlkit:text-recognition-korean'\" to your build.gradle");
            }
        } else if (model.equals("ML-JP")) {
            try {
                recognizer = TextRecognition.getClient(new JapaneseTextRecognizerOptions.Builder().build());
            } catch (Exception | NoClassDefFoundError e) {
                Log.w("<SelphID>", model + " not supported. Add \"implementation 'com.google.mlkit:text-recognition-japanese'\" to your build.gradle");
            }
        } else if (model.equals("ML-CN")) {
            try {
                recognizer = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
            } catch (Exception | NoClassDefFoundError e) {
                Log.w("<SelphID>", model + " not supported. Add \"implementation 'com.google.mlkit:text-recognition-chinese'\" to your build.gradle");
            }
        }
        // Reached for unknown ids and for any script recognizer that failed to load, so a result
        // is still produced, though with Latin-only accuracy.
        if (recognizer == null) {
            recognizer = TextRecognition.getClient(new TextRecognizerOptions.Builder().build());
        }
        // The anonymous listeners can only capture an effectively final variable, and recognizer
        // was reassigned above.
        final TextRecognizer client = recognizer;
        client.process(InputImage.fromBitmap(bitmap, rotation))
            .addOnSuccessListener(new OnSuccessListener<Text>() {
                @Override
                public void onSuccess(Text res) {
                    // Closing in both listeners releases the client after its single use;
                    // recognize never reuses a client.
                    client.close();
                    PageScan result = toResult(res);
                    result.image = bitmap;
                    callback.onResult(model, result);
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    client.close();
                    // ML Kit's own failures are reported as a null result, as if no text was
                    // found; any other exception goes to onException.
                    if (e instanceof MlKitException) {
                        callback.onResult(model, null);
                    } else {
                        callback.onException(model, e);
                    }
                }
            });
    }

    /**
     * Builds the tree top-down; blocks, lines and words whose bounding box is null are skipped, so
     * the PageScan may hold fewer items than res.getText() shows.
     */
    private PageScan toResult(Text res) {
        if (res == null) return null;

        PageScan result = new PageScan();
        result.text = res.getText();
        List<Text.TextBlock> list = res.getTextBlocks();
        for (Text.TextBlock block : list) {
            Rect rect = block.getBoundingBox();
            if (rect == null) {
                continue;
            }
            TextBlock textBlock = new TextBlock(rect.left, rect.top, rect.right, rect.bottom, block.getText());
            for (Text.Line line : block.getLines()) {
                rect = line.getBoundingBox();
                if (rect == null) {
                    continue;
                }
                // Rotation estimate: cosine of the angle of the top edge from the first two corner points
                float rotation;
                if (line.getCornerPoints() != null) {
                    int x = line.getCornerPoints()[1].x - line.getCornerPoints()[0].x;
                    int y = line.getCornerPoints()[1].y - line.getCornerPoints()[0].y;
                    // Absolute cosine of the top edge's angle: corners (0,0) and (30,40) give
                    // x=30, y=40, sqrt(2500)=50, so 0.6. Level text, whether upright or upside
                    // down, gives 1. Two identical corners give 0/0, which yields NaN.
                    rotation = (float) Math.abs(x / Math.sqrt(x * x + y * y));
                } else {
                    // Without corner points the line is treated as level.
                    rotation = 1;
                }
                TextLine textLine = new TextLine(rect.left, rect.top, rect.right, rect.bottom, line.getText(), rotation);
                for (Text.Element element : line.getElements()) {
                    rect = element.getBoundingBox();
                    if (rect == null) {
                        continue;
                    }
                    if (element.getCornerPoints() != null) {
                        int x = element.getCornerPoints()[1].x - element.getCornerPoints()[0].x;
                        int y = element.getCornerPoints()[1].y - element.getCornerPoints()[0].y;
                        rotation = (float) Math.abs(x / Math.sqrt(x * x + y * y));
                    } else {
                        rotation = 1;
                    }
                    WordElement wordElement = new WordElement(rect.left, rect.top, rect.right, rect.bottom, element.getText(), rotation);
                    textLine.elements.add(wordElement);
                }
                textBlock.lines.add(textLine);
            }
            result.blocks.add(textBlock);
        }
        return result;
    }

    /**
     * Returns true without inspecting the context.
     */
    public static boolean isAvailable(Context context) {
        return true;
    }
}
