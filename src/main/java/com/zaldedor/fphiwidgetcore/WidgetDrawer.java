package com.zaldedor.fphiwidgetcore;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Judges the face the engine found in the preview: it counts when its box holds both eyes, each
 * at its own place.
 */
public class WidgetDrawer {

    /**
     * Tell whether an extracted face can be used.
     * @param face The face box, in the camera's coordinates.
     * @param leftEye The left eye, in the camera's coordinates.
     * @param rightEye The right eye, in the camera's coordinates.
     * @param mode The widget's mode {@link FPhiMode}; both modes judge alike.
     * @return true when the box is not empty and holds both eyes at different places.
     */
    public boolean isValidExtractionResult(Rect face, Point leftEye, Point rightEye, FPhiMode mode) {
        return face != null && !face.isEmpty()
                && face.contains(leftEye.x, leftEye.y) && face.contains(rightEye.x, rightEye.y)
                && !leftEye.equals(rightEye);
    }
}
