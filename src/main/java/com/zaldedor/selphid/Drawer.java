/*
 * Renders the screens of an ID-document capture widget onto an Android Canvas. setCanvasSize must
 * run first: it reads density, padding and card proportions, computes the card rectangle, the
 * centred square and the other layout fields, and sets canvasReady. getLayout then asks
 * getElementRect for each element's built-in rectangle, which resolveAnchoredRect may replace with
 * anchored x/y/w/h values from the resource manager. draw dispatches on the node type to a private
 * routine. Several of these share one fade rule keyed on "firstTimeCapturing", and they post a
 * "Timer" message that getDrawerMessage hands out once. The Paint objects are shared, so each
 * routine sets the style, color and shader it needs and resets the stroke width or shader
 * afterwards.
 */
package com.zaldedor.selphid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.zaldedor.fphiselphidwidgetcore.FPhiSurface;
import com.zaldedor.fphiselphidwidgetcore.FPhiWidgetDrawerC.FPhiWidgetDrawerAbstract;
import com.zaldedor.fphiselphidwidgetcore.WidgetResourceManager;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDDocumentSide;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDDocumentType;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDScanMode;

import java.util.HashMap;
import java.util.Locale;

import static com.zaldedor.fphiselphidwidgetcore.FPhiSelphIDUtils.CLAMP01;
import static com.zaldedor.fphiselphidwidgetcore.FPhiSelphIDUtils.LERP;
import static com.zaldedor.fphiselphidwidgetcore.FPhiSelphIDUtils.easingInCubic;
import static com.zaldedor.fphiselphidwidgetcore.FPhiSelphIDUtils.easingInQuint;
import static com.zaldedor.fphiselphidwidgetcore.FPhiSelphIDUtils.easingOutBack;
import static com.zaldedor.fphiselphidwidgetcore.FPhiSelphIDUtils.easingOutQuad;

/**
 * Most float fields are pixel values that setCanvasSize recomputes. Layout and draw code read them
 * together, so they must stay consistent with one canvas size.
 */
public class Drawer extends FPhiWidgetDrawerAbstract
{
    /**
     * Passed to the assert in getViewNameFromState. Because it is true, that assert never fails,
     * even when assertions are enabled.
     */
    private static final boolean m_assertionOff = true;

    private float canvasWidth;
    private float canvasHeight;
    private float density;
    private float margin;
    /**
     * Card size and corner radius in pixels, derived from the physical card proportions so the
     * frame keeps the card's aspect ratio.
     */
    private float cardWidth;
    private float cardHeight;
    private float cornerRadius;
    private float canvasCenterX;
    /**
     * Fixed to 0 and to the canvas height. Full-screen rectangles span these two edges, ignoring
     * the top and bottom padding.
     */
    private float topEdge;
    private float bottomEdge;
    /**
     * The square centred at (midX, squareCenterY) with half-side halfSize holds the video element.
     * drawImageBackground cuts the same square out, and the tip text and button positions are
     * placed below it.
     */
    private float squareCenterY;
    private float cardCenterY;
    /**
     * Equals the top padding from setCanvasSize. It is the reference line for the logo and the
     * corner buttons.
     */
    private float topOffset;
    /**
     * Canvas height minus the bottom padding. Buttons, pagination and the footer are laid out
     * upward from this line.
     */
    private float contentBottom;
    private float midX;
    private float halfSize;
    private RectF cardRect;
    /**
     * Area between the top and bottom padding. It is the reference area for anchored rectangles in
     * getLayout.
     */
    private RectF layoutRect;
    private final float halfValue;
    private final float oneAndHalfValue;
    private final float oneValue;
    /**
     * Used by getTransitionRect both as the animation duration in seconds and as the midpoint
     * threshold of the normalised progress.
     */
    private final float halfStepValue;

    // String to communicate messages to the SelphID Activity.
    private String drawerMessage;

    private Paint shapePaint;
    private Paint bitmapPaint;
    private TextPaint textPaint;

    private Rect textBounds;    // in-place memory used by getTextBounds()

    private boolean layoutNoLimits = false;     // true when the full screen is to be used on the device
    /**
     * Chosen from the config "camera_scale". Only "ASPECT_FIT" makes it true, and then the camera
     * rectangle is scaled to fit rather than to fill.
     */
    private boolean aspectFit;
    /**
     * Stays false until setCanvasSize has run. While false, draw returns at once, because the
     * layout fields are still zero.
     */
    private boolean canvasReady;

    /**
     * Only allocates the paints and rectangles and sets the fixed constants. All geometry waits
     * for setCanvasSize.
     */
    public Drawer(
            WidgetResourceManager rm,
            WidgetSelphIDDocumentType documentType,
            WidgetSelphIDDocumentSide documentSide,
            WidgetSelphIDScanMode scanMode
            )
    {
        super(rm, documentType, documentSide, scanMode);

        halfValue = 0.5f;
        oneAndHalfValue = 1.5f;
        oneValue = 1f;
        halfStepValue = 0.5f;

        drawerMessage = null;

        shapePaint = new Paint();
        bitmapPaint = new Paint();
        textPaint = new TextPaint();
        canvasWidth = 0;
        canvasHeight = 0;
        cardRect = new RectF();
        layoutRect = new RectF();
        aspectFit = false;
        canvasReady = false;

        textPaint.setAntiAlias(true);
        textBounds = new Rect();
        bitmapPaint.setAntiAlias(true);
    }

    /**
     * Stretches a background image over rectDst but leaves out the rounded square used for video,
     * so nothing is painted over that square.
     */
    private void drawImageBackground (Canvas canvas, RectF rectDst, String view, String node, float initiTime, float currTime, String specialView, HashMap<String, Object> data) {
        // Get resource name and the corresponding image to draw.
        String resName = rm.getResourceId(view, node, "image");
        Bitmap image = rm.getImage(resName, false);

        // Initialize vars.
        canvas.save();
        float pos = scaleDp(2);
        // The square is inset by 2dp per side and snapped to whole pixels. With midX 540, halfSize
        // 480 and density 3, pos is 6, so the left edge is 60 + 6 = 66 and the right edge is 1020
        // - 6 = 1014.
        RectF s = new RectF(Math.round(midX - halfSize) + pos, Math.round(squareCenterY - halfSize) + pos, Math.round(midX + halfSize) - pos, Math.round(squareCenterY + halfSize) - pos);

        // Clip round rectangle.
        float radius = scaleDp(3);
        Path borderPath = new Path();
        borderPath.addRoundRect(s, radius, radius, Path.Direction.CW);
        // A DIFFERENCE clip excludes the square, so the bitmap paints only around it. save/restore
        // keeps the clip from affecting later draws.
        canvas.clipPath(borderPath, Region.Op.DIFFERENCE);

        // Draw bitmap
        rectDst.left = Math.round(rectDst.left);
        rectDst.top = Math.round(rectDst.top);
        rectDst.right = Math.round(rectDst.right);
        rectDst.bottom = Math.round(rectDst.bottom);
        canvas.drawBitmap(image, null, rectDst, bitmapPaint);

        canvas.restore();
    }

    /**
     * Draws the current frame from the FPhiSurface stored under "player" in data, stretched into
     * rectDst. A frame that is not ready yet (null bitmap) is skipped.
     */
    private void drawVideo(Canvas canvas, RectF rectDst, String view, String node, float initTime, float currTime, String specialView, HashMap<String, Object> data) {
        // Get Bitmap and draw it.
        Bitmap image = ((FPhiSurface) data.get("player")).getBitmap();
        if (image == null)
            return;

        // Draw bitmap.
        rectDst.left = Math.round(rectDst.left);
        rectDst.top = Math.round(rectDst.top);
        rectDst.right = Math.round(rectDst.right);
        rectDst.bottom = Math.round(rectDst.bottom);
        canvas.drawBitmap(image, null, rectDst, bitmapPaint);
    }

    /**
     * Fades in an overlay image near the end of the capture window, keyed on the capture start
     * time.
     */
    private void drawFrameIdOverlay (Canvas canvas, RectF rectDst, String view, String node, float initTime, float currTime, String specialView, HashMap<String, Object> data) {
        // Obtain image to draw.
        String resName = rm.getResourceId(view, node, "value");
        Bitmap image = rm.getImage(resName);
        if (image == null)
            return;

        // Use the current time if the capture start time is not defined.
        float ta = (Float) (data.get("firstTimeCapturing") == null ? currTime : data.get("firstTimeCapturing"));

        // check the fading interval: 1.5 -> 1.25
        float totalTime = 1.5f;
        float initTimeSwitch = 0f;
        float endTime = 0.25f;
        if (data.get("captureError") != null) {
            totalTime = 1.0f;
        }

        // Without an error the window is t = 1.25 to 1.5 s, so fadeTime is 0.25. With
        // "captureError" set, totalTime is 1.0 and the window is 0.75 to 1.0. For example, ta =
        // 1.375 gives dif / fadeTime = 0.5 before easing. Any ta at or before t clamps to 0,
        // leaving the overlay invisible.
        float t = Math.max(totalTime - endTime, initTimeSwitch);
        float dif = (ta - t);
        float fadeTime = Math.max(totalTime - t, 0.0f);
        float alp = easingOutQuad(CLAMP01(dif / fadeTime));

        // Opacity is mapped to 0-255 and reset to 255 afterwards, because the shared bitmapPaint
        // is also used for opaque draws.
        bitmapPaint.setAlpha(Math.round(alp * 255.0f));
        canvas.drawBitmap(image, null, rectDst, bitmapPaint);
        bitmapPaint.setAlpha(255);

        // Check if timer has finished
        if ((view.contains("Error") || view.contains("Success")) && currTime > totalTime) {
            drawerMessage = "Timer";
        }
    }

    /**
     * Draws one dot per page, centred on rectDst and spaced by "separation" dp, using the "on"
     * image for the current page.
     */
    private void drawPagination (Canvas canvas, RectF rectDst, String view, String node, float initTime, float currTime, String specialView, HashMap<String, Object> data) {
        // Get size, position, images, colors.
        float x = rectDst.centerX();
        float y = rectDst.centerY();
        // steps and page are stored as floats and rounded to ints. With fewer than two steps
        // nothing is drawn.
        int steps = Math.round(rm.getFloat(view, node, "steps"));
        int page = Math.round(rm.getFloat(view, node, "page"));
        String resName = rm.getResourceId(view, node, "image_on");
        Bitmap imageOn = rm.getImage(resName);
        resName = rm.getResourceId(view, node, "image_off");
        Bitmap imageOff = rm.getImage(resName);
        float separation = scaleDp(rm.getFloat(view, node, "separation"));
        if (steps < 2) return;

        // Draw circles (pages are numbered from 1).
        float startPos = x - separation * ((float) steps - 1f) / 2f;
        for (int i = 0; i < steps; ++i) {
            float currPos = startPos + (float) i * separation;
            // Pages are 1-based, so page 2 lights the middle dot of three. A page outside 1..steps
            // leaves every dot off.
            Bitmap image = (i + 1) == page ? imageOn : imageOff;
            canvas.drawBitmap(image, Math.round(currPos - image.getWidth() / 2f), Math.round(y - image.getHeight() / 2f), null);
        }
    }

    /**
     * Camera nodes reach this routine through draw but paint nothing here.
     */
    private void drawCamera (Canvas canvas, RectF rectDst, String view, String node, float initTime, float currTime, String specialView, HashMap<String, Object> data)
    {
        // Nothing to draw for the camera.
    }

    /**
     * Strokes the document frame. Its color depends on the view: fixed on ShowID, animated during
     * the side-change transition, and cross-faded toward the capture color otherwise.
     */
    private void drawFrameId (Canvas canvas, RectF rectDst, String view, String node, float initTime, float currTime, String specialView, HashMap<String, Object> data) {
        // Get data.
        float space = scaleDp(rm.getFloat("config", "", "border_width"));
        int idColor = rm.getSetupColor("config", "", "border_color_capture");
        int panelColor = rm.getSetupColor("CaptureIDFront", "IDPanel", "color");
        int frameColor = rm.getSetupColor(view, node, "color");

        // Check line width.
        float ratio = CLAMP01(rectDst.width() / rectDst.height());

        // Check which view needs to be drawn.
        switch (view) {
            case "ShowID": {
                // Prepare parameters to draw.
                shapePaint.setStyle(Paint.Style.STROKE);
                shapePaint.setStrokeWidth(space);
                shapePaint.setStrokeCap(Paint.Cap.ROUND);
                shapePaint.setStrokeJoin(Paint.Join.ROUND);
                shapePaint.setColor(frameColor);
                float radius = cornerRadius;
                canvas.drawRoundRect(rectDst, radius, radius, shapePaint);
                // Resets to hairline width so later users of the shared paint do not inherit the
                // border width.
                shapePaint.setStrokeWidth(0);
                break;
            }

            // A 0.5 s animation: a white flash rises to its peak at the midpoint and falls back,
            // while the frame color moves toward the CaptureIDFront frame color.
            case "CaptureOtherSideTransition": {
                float time = 0.5f;

                // Check if timer has finished
                if (currTime >= time)
                    drawerMessage = "Timer";

                // Get colors.
                int color = rm.getSetupColor("CaptureIDFront", "frame", "color");

                // Prepare alpha.
                float s = CLAMP01(currTime / time);
                float v = s * 2f;
                // alpha is a triangle over s. currTime 0.125 gives s 0.25 and alpha 0.5. currTime
                // 0.25 gives the peak of 1. currTime 0.375 gives s 0.75 and alpha 0.5 again.
                float alpha = (s > 0.5f) ? CLAMP01(2f - v) : v;

                // Draw box.
                if (s >= 0.5f) {
                    shapePaint.setStyle(Paint.Style.FILL);
                    shapePaint.setColor(panelColor);
                    float radius = cornerRadius * ratio;
                    canvas.drawRoundRect(rectDst, radius, radius, shapePaint);
                }

                // Draw outer frame.
                alpha = easingInQuint(alpha) * 255.0f * 0.9f;
                alpha = Math.round(alpha);
                shapePaint.setStyle(Paint.Style.FILL);
                shapePaint.setColor(Color.argb((int) alpha, 255, 255, 255));
                float radius = cornerRadius * ratio;
                canvas.drawRoundRect(rectDst, radius, radius, shapePaint);

                // Each channel moves linearly from frameColor to the target color as s goes from 0
                // to 1. For example, an alpha going from 0 to 255 is 127.5 at s 0.5, which
                // Math.round makes 128.
                alpha = Math.round(LERP((float) Color.alpha(frameColor), (float) Color.alpha(color), s));
                int red = Math.round(LERP((float) Color.red(frameColor), (float) Color.red(color), s));
                int green = Math.round(LERP((float) Color.green(frameColor), (float) Color.green(color), s));
                int blue = Math.round(LERP((float) Color.blue(frameColor), (float) Color.blue(color), s));
                int newColor = Color.argb((int) alpha, red, green, blue);

                // Draw line.
                shapePaint.setStyle(Paint.Style.STROKE);
                shapePaint.setStrokeWidth(space);
                shapePaint.setStrokeCap(Paint.Cap.ROUND);
                shapePaint.setStrokeJoin(Paint.Join.ROUND);
                shapePaint.setColor(newColor);
                radius = cornerRadius * ratio;
                canvas.drawRoundRect(rectDst, radius, radius, shapePaint);
                shapePaint.setStrokeWidth(0);
                break;
            }

            // Capture views use the same fade window as drawFrameIdOverlay (1.25-1.5 s, or
            // 0.75-1.0 s after an error). Over it, the frame color cross-fades from the node color
            // to "border_color_capture".
            default: {
                // Use the current time if the capture start time is not defined.
                float ta = (Float) (data.get("firstTimeCapturing") == null ? currTime : data.get("firstTimeCapturing"));

                // check the fading interval: 1.5 -> 1.25
                float totalTime = 1.5f;
                float startTime = 0f;
                float endTime = 0.25f;
                if (data.get("captureError") != null) {
                    totalTime = 1.0f;
                }

                float t = Math.max(totalTime - endTime, startTime);
                float dif = (ta - t);
                float fadeTime = Math.max(totalTime - t, 0.0f);

                // Smooth color transition.
                dif = easingOutQuad(CLAMP01(dif / fadeTime));
                float alpha = Math.round(LERP((float) Color.alpha(frameColor), (float) Color.alpha(idColor), dif));
                int red = Math.round(LERP((float) Color.red(frameColor), (float) Color.red(idColor), dif));
                int green = Math.round(LERP((float) Color.green(frameColor), (float) Color.green(idColor), dif));
                int blue = Math.round(LERP((float) Color.blue(frameColor), (float) Color.blue(idColor), dif));
                int newColor = Color.argb((int) alpha, red, green, blue);

                // Draw line.
                shapePaint.setStyle(Paint.Style.STROKE);
                shapePaint.setStrokeWidth(space);
                shapePaint.setStrokeCap(Paint.Cap.ROUND);
                shapePaint.setStrokeJoin(Paint.Join.ROUND);
                shapePaint.setColor(newColor);
                float radius = cornerRadius;
                canvas.drawRoundRect(rectDst, radius, radius, shapePaint);
                shapePaint.setStrokeWidth(0);

                // Check if timer has finished
                if ((view.contains("Error") || view.contains("Success")) && currTime > totalTime) {
                    drawerMessage = "Timer";
                }
                break;
            }
        }
    }

    /**
     * Untranslated tip text (translate false), used by drawText when no translation is found.
     */
    private String getFallbackText (String view, String node, float initTime, float currTime, String specialView, HashMap<String, Object> data) {
        return getTipText(false, view, node, initTime, currTime, specialView, data);
    }

    /**
     * Fills rectDst with a solid color or a linear gradient, except inside the card-shaped cutout
     * from getTransitionRect. In full-screen layouts on API 26+ it also restyles the system bars.
     */
    private void drawGradientBackground (Context ctx, Canvas canvas, RectF rectDst, String view, String node, float initTime, float currTime, String specialView, HashMap<String, Object> data) {
        // Get colors and positions.
        int colorStart = rm.getSetupColor(view, node, "colorStart");
        int colorEnd = rm.getSetupColor(view, node, "colorEnd");
        float xStart = rm.getFloat(view, node, "xStart");
        float yStart = rm.getFloat(view, node, "yStart");
        float xEnd = rm.getFloat(view, node, "xEnd");
        float yEnd = rm.getFloat(view, node, "yEnd");

        // Apply gradient background to status bar.
        if (layoutNoLimits && Build.VERSION.SDK_INT >= 26) {
            // Picks the gradient color at the top edge for the status bar and the one at the
            // bottom for the navigation bar. When yStart < yEnd the start color is at the top.
            int color = (yStart < yEnd ? colorEnd : colorStart);
            int col = (yStart < yEnd ? colorStart : colorEnd);
            float threshold = 0.5f;
            applyStatusBarStyle(ctx, col, threshold);
            applyNavigationBarStyle(ctx, color, threshold);
        }

        // Calculate the clipping path.
        Path path = new Path();
        // The cutout is the card rectangle, or the narrowing rectangle while the view is
        // CaptureOtherSideTransition, so the camera area stays unpainted.
        RectF s = getTransitionRect(view, node, initTime, currTime, specialView, data);
        float ratio = CLAMP01(s.width() / s.height());

        // Draw the gradient.
        canvas.save();
        float radius = cornerRadius * ratio;
        // A radius under 1dp falls back to a plain rectangle.
        if (radius >= scaleDp(1))
            path.addRoundRect(s, radius, radius, Path.Direction.CW);
        else
            path.addRect(s, Path.Direction.CW);
        canvas.clipPath(path, Region.Op.DIFFERENCE);

        shapePaint.setStyle(Paint.Style.FILL);
        // Full paint alpha, so the gradient shader is not dimmed by a value left over from an
        // earlier draw.
        shapePaint.setAlpha(255);
        if (colorEnd == colorStart) {
            shapePaint.setColor(colorStart);
            canvas.drawRect(rectDst, shapePaint);
        } else {
            // The gradient endpoints are fractions of rectDst. xStart 0, yStart 0, xEnd 0 and yEnd
            // 1 give a vertical gradient from the top edge to the bottom edge.
            float x0 = LERP(rectDst.left, rectDst.right, xStart);
            float y0 = LERP(rectDst.top, rectDst.bottom, yStart);
            float x1 = LERP(rectDst.left, rectDst.right, xEnd);
            float y1 = LERP(rectDst.top, rectDst.bottom, yEnd);
            Shader shader = new LinearGradient(x0, y0, x1, y1, colorStart, colorEnd, Shader.TileMode.CLAMP);
            shapePaint.setShader(shader);
            canvas.drawRect(rectDst, shapePaint);
            // Clearing the shader returns the shared paint to solid-color drawing.
            shapePaint.setShader(null);
        }

        canvas.restore();
    }

    /**
     * Stretches the "value" image into rectDst. A missing image draws nothing, and the rectangle
     * is rounded in place as in drawVideo.
     */
    private void drawImage (Canvas canvas, RectF rectDst, String view, String node, float initTime, float currTime, String specialView, HashMap<String, Object> data) {
        // Get resource and draw image.
        String resName = rm.getResourceId(view, node, "value");
        Bitmap image = rm.getImage(resName);
        if (image == null)
            return;

        // Draw bitmap.
        rectDst.left = Math.round(rectDst.left);
        rectDst.top = Math.round(rectDst.top);
        rectDst.right = Math.round(rectDst.right);
        rectDst.bottom = Math.round(rectDst.bottom);
        canvas.drawBitmap(image, null, rectDst, bitmapPaint);
    }

    /**
     * Fills an 8dp-rounded panel with a solid color or a gradient. Only the "capturePanel" node
     * fades out over the capture window.
     */
    private void drawGradientPanel (Canvas canvas, RectF rectDst, String view, String node, float initTime, float currTime, String specialView, HashMap<String, Object> data) {
        // Get colors and check if they are the same.
        int colorStart = rm.getSetupColor(view, node, "colorStart");
        int colorEnd = rm.getSetupColor(view, node, "colorEnd");
        // Decided before the alpha change. Both colors are scaled by the same factor, so equal
        // colors stay equal.
        boolean isSolid = (colorStart == colorEnd);

        // Initialze fill paint.
        shapePaint.setAlpha(255);
        shapePaint.setStyle(Paint.Style.FILL);

        // Border radius.
        float radius = scaleDp(8);

        // Check if this is the information panel.
        float alpha = 1f;
        // Opacity is 1 before t, fades across the window and is 0 after it. Without an error that
        // means 1 until 1.25 s and 0 from 1.5 s on.
        if (node.equals("capturePanel")) {
            float ta = (Float) (data.get("firstTimeCapturing") == null ? currTime : data.get("firstTimeCapturing"));

            // Check the fading interval: 1.5 -> 1.25
            float totalTime = 1.5f;
            float startTime = 0f;
            float endTime = 0.25f;
            if (data.get("captureError") != null) {
                totalTime = 1.0f;
            }

            // Check the fading interval.
            float t = Math.max(totalTime - endTime, startTime);
            float dif = (ta - t);
            totalTime = Math.max(totalTime - t, 0.0f);

            alpha = 1 - easingOutQuad(CLAMP01(dif / totalTime));

            // Change alpha channel .
            colorStart = Color.argb((int) (alpha * Color.alpha(colorStart)), Color.red(colorStart), Color.green(colorStart), Color.blue(colorStart));
            colorEnd = Color.argb((int) (alpha * Color.alpha(colorEnd)), Color.red(colorEnd), Color.green(colorEnd), Color.blue(colorEnd));
        }

        // Don't draw if not visible.
        if (!isVisible(alpha))
            return;

        // Draw box.
        if (isSolid) {
            shapePaint.setColor(colorStart);
            canvas.drawRoundRect(rectDst, radius, radius, shapePaint);
        } else {
            float xStart = rm.getFloat(view, node, "xStart");
            float yStart = rm.getFloat(view, node, "yStart");
            float xEnd = rm.getFloat(view, node, "xEnd");
            float yEnd = rm.getFloat(view, node, "yEnd");
            float x0 = LERP(rectDst.left, rectDst.right, xStart);
            float y0 = LERP(rectDst.top, rectDst.bottom, yStart);
            float x1 = LERP(rectDst.left, rectDst.right, xEnd);
            float y1 = LERP(rectDst.top, rectDst.bottom, yEnd);
            Shader shader = new LinearGradient(x0, y0, x1, y1, colorStart, colorEnd, Shader.TileMode.CLAMP);
            shapePaint.setShader(shader);
            canvas.drawRoundRect(rectDst, radius, radius, shapePaint);
            shapePaint.setShader(null);
        }
    }

    // Modify text to improve recognition performance in Talkback
    private String normalizeText(String text) {
        // Null passes through. "Place the ID\nin the frame..." becomes "place the id in the
        // frame". ROOT locale keeps lowercasing independent of the device language.
        if (text == null) return null;
        return text.replace("\n", " ")      // Replace line breaks by spaces
                    .replace("...", "")     // Delete ellipsis
                    .toLowerCase(Locale.ROOT); // Change to lowercase
    }
    
    /**
     * Draws a rounded panel that fades out over the capture window. It posts "Timer" on
     * Error/Success views after endTime, and adds a progress bar while waiting for a capture.
     */
    private void drawPanel (Canvas canvas, RectF rectDst, String view, String node, float initTime, float currTime, String specialView, HashMap<String, Object> data) {
        // Check if likeness ended.
        float endTime = 1.5f;
        if (data.get("captureError") != null)
            endTime = 1.0f;
        if ((view.contains("Error") || view.contains("Success")) && currTime > endTime)
            drawerMessage = "Timer";

        // Get configuration data.
        int panelColor = rm.getSetupColor(view, node, "color");
        int idColor = rm.getSetupColor("config", "", "border_color_capture");
        String state = (String) data.get("state");
        Integer progress = (Integer) data.get("progress");

        // Fade the panel out.
        float ta = (Float) (data.get("firstTimeCapturing") == null ? currTime : data.get("firstTimeCapturing"));
        float totalTime = endTime;
        float initTime2 = 0f;
        float endTime2 = 0.25f;
        // Same window rule as the other fades, with totalTime taken from endTime: 1.25-1.5 s
        // normally, 0.75-1.0 s after an error.
        float t = Math.max(totalTime - endTime2, initTime2);
        float dif = (ta - t);
        totalTime = Math.max(totalTime - t, 0.0f);
        float alpha = 1 - easingOutQuad(CLAMP01(dif / totalTime));

        // Draw panel.
        if (isVisible(alpha)) {
            // Only the panel color's own alpha is scaled. The RGB channels are kept as they are.
            alpha = Color.alpha(panelColor) * alpha;
            alpha = Math.round(alpha);
            int red = Color.red(panelColor);
            int green = Color.green(panelColor);
            int blue = Color.blue(panelColor);
            int newColor = Color.argb((int) alpha, red, green, blue);
            shapePaint.setStyle(Paint.Style.FILL);
            shapePaint.setColor(newColor);
            float radius = cornerRadius;
            canvas.drawRoundRect(rectDst, radius, radius, shapePaint);
        }

        // Draw progress bar.
        if (state.equals("UCWaitingCapture") && progress != null) {
            drawProgressBar(canvas, rectDst, progress, idColor, currTime);
        }
    }
    /**
     * Full-screen flash that stays fully opaque until "delay", then fades to nothing over
     * "duration" seconds.
     */
    private void drawFlash (Canvas canvas, RectF rectDst, String view, String node, float initTime, float currTime, String specialView, HashMap<String, Object> data) {
        // Compute sizes and alpha.
        float delay = rm.getFloat(view, node, "delay");
        float duration = rm.getFloat(view, node, "duration");
        // With delay 0.1, duration 0.4 and currTime 0.3, the clamped input is 0.2 / 0.4 = 0.5.
        // Before the delay the input clamps to 0, so the flash is fully opaque.
        float alpha = 1f - easingOutQuad(CLAMP01((currTime - delay) / duration));
        if (!isVisible(alpha))
            return;

        // Apply alpha channel and draw.
        int color = rm.getSetupColor(view, node, "color");
        alpha = Color.alpha(color) * alpha;
        alpha = Math.round(alpha);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int newColor = Color.argb((int) alpha, red, green, blue);
        shapePaint.setStyle(Paint.Style.FILL);
        shapePaint.setColor(newColor);
        canvas.drawRect(rectDst, shapePaint);
    }

    /**
     * Entry point for each element. It dispatches on the node type, and unknown types draw
     * nothing.
     */
    @Override
    public void draw (Context ctx, Canvas canvas, RectF rectDst, String view, String node, String type, float initTime, float currTime, String specialView, HashMap<String, Object> data) {
        // Prevent from drawing if canvas size is not set yet.
        if (!canvasReady)
            return;

        // The view is null when drawing the full background
        if (view == null) {
            drawBackground(ctx, canvas, rectDst, "ShowID", "background", initTime, currTime, specialView, data);
            return;
        }

        // The type string must match the names that getElementRect uses, so each element gets both
        // a rectangle and a painter.
        switch (type) {
            case "background": {
                // Draw the full background color using this node in any view
                drawBackground(ctx, canvas, rectDst, view, node, initTime, currTime, specialView, data);
                break;
            }
            case "text": {
                drawText(ctx, canvas, rectDst, view, node, initTime, currTime, specialView, data);
                break;
            }
            case "labeledIcon": {
                drawLabeledIcon(ctx, canvas, rectDst, view, node, initTime, currTime, specialView, data);
                break;
            }
            case "video": {
                drawVideo(canvas, rectDst, view, node, initTime, currTime, specialView, data);
                break;
            }
            case "camera": {
                drawCamera(canvas, rectDst, view, node, initTime, currTime, specialView, data);
                break;
            }
            case "frameIDOverlay": {
                drawFrameIdOverlay(canvas, rectDst, view, node, initTime, currTime, specialView, data);
                break;
            }
            case "frameID": {
                drawFrameId(canvas, rectDst, view, node, initTime, currTime, specialView, data);
                break;
            }
            case "panel": {
                drawPanel(canvas, rectDst, view, node, initTime, currTime, specialView, data);
                break;
            }
            case "gradientPanel": {
                drawGradientPanel(canvas, rectDst, view, node, initTime, currTime, specialView, data);
                break;
            }
            case "buttonImage": {
                drawCenteredImage(canvas, rectDst, view, node, initTime, currTime, specialView, data);
                break;
            }
            case "image": {
                drawImage(canvas, rectDst, view, node, initTime, currTime, specialView, data);
                break;
            }
            case "button": {
                drawButton(ctx, canvas, rectDst, view, node, initTime, currTime, specialView, data);
                break;
            }
            case "gradientBackground": {
                drawGradientBackground(ctx, canvas, rectDst, view, node, initTime, currTime, specialView, data);
                break;
            }
            case "pagination": {
                drawPagination(canvas, rectDst, view, node, initTime, currTime, specialView, data);
                break;
            }
            case "imageBackground": {
                drawImageBackground(canvas, rectDst, view, node, initTime, currTime, specialView, data);
                break;
            }
            case "documentImage": {
                drawDocumentImage(canvas, rectDst, view, node, initTime, currTime, specialView, data);
                break;
            }
            case "flash": {
                drawFlash(canvas, rectDst, view, node, initTime, currTime, specialView, data);
                break;
            }
        }
    }

    // Function to retrieve the text inside the tip panel
    private String getTipText(boolean translate, String view, String node, float initTime, float currTime, String specialView, HashMap<String, Object> data)
    {
        String prevView = (String) data.get("state_prev");
        // The previous state from "state_prev" is mapped through getViewNameFromState, so the old
        // page's text can stay visible during the slide.
        String prevViewName = getViewNameFromState(prevView, documentSide);
        float delay = 0f;
        float duration = 0.5f;

        // The nested conditional clamps (currTime - delay) / duration to [0, 1] before easing.
        // This is the same curve getElementRect uses to slide the text.
        float t = easingOutBack(((currTime - delay) / duration) > 1f ? 1f : ((currTime - delay) / duration) < 0f ? 0f : ((currTime - delay) / duration));

        // Until the eased value reaches 0.5 the previous view's text is shown. The switch to the
        // new text happens where getElementRect jumps the text from one side of the screen to the
        // other.
        if (node.equals("tip")) {
            // Write text.
            if (view.equals("ShowID"))
                return rm.translate("ShowIDInfo", translate);
            else
                view = (t < 0.5f ? prevViewName : view);

            switch (view) {
                case "Tutorial1": {
                    return rm.translate("Tutorial1", translate);
                }
                case "Tutorial2": {
                    return rm.translate("Tutorial2", translate);
                }
                case "Tutorial3": {
                    return rm.translate("Tutorial3", translate);
                }
                case "Tutorial1_PP":
                    return rm.translate("Tutorial1_PP", translate);
                case "Tutorial2_PP":
                    return rm.translate("Tutorial2_PP", translate);
                case "Tutorial3_PP":
                    return rm.translate("Tutorial3_PP", translate);
                default:
                    return "";
            }
        }

        return "";

    }

    /**
     * Returns spoken accessibility text for an element, or null for types with no description. The
     * result is normalised through normalizeText.
     */
    @Override
    public String getContentDescriptor(boolean skipTransitions, String view, String node, String viewType, float currTime, float viewTime, String specialView, HashMap<String, Object> data) {

        // Initialize variables
        String value = null;

        switch (viewType) {
            case "video":
                // Video elements use the key formed by appending "Video" to the view name.
                value = rm.translate(view + "Video", false);
                break;
            case "frameIDOverlay":
                break;
            case "labeledIcon": {
                // Obtain capture error, if defined.
                String captureError = (String) data.get("captureError");

                // Write error text instead.
                if (captureError != null && (node.equals("errorCaptureFront") || node.equals("errorCaptureBack"))) {
                    if (captureError.equals("InvalidDocument"))
                        node = "CaptureError";
                    else
                        node = "";
                } else
                    node = rm.getResourceId(view, node, "text");

                value = rm.translate(node, true);

                break;
            }
            case "text": {
                // currTime and viewTime are passed into getTipText's initTime and currTime slots,
                // so viewTime drives which tip text is chosen.
                value = getTipText(true, view, node, currTime, viewTime, specialView, data);
                break;
            }
            case "button": {
                // Buttons get a description only when skipTransitions is true. TEXT_ID buttons use
                // their content text id, and others use the node name as the key.
                if (skipTransitions) {
                    node = (rm.getNodeType(view, node).equals("TEXT_ID") ? rm.getTextId(view, node, "content") : node);
                    value = rm.translate(node, true);
                }
                break;
            }
            case "buttonImage": {
                // The exit button on tutorial views reads a separate key, so "buttonExit" becomes
                // "buttonExitTutorial".
                if (view.startsWith("Tutorial") && node.equals("buttonExit"))
                    node += "Tutorial";
                value = rm.translate(node, true);
                break;
            }
        }

        // Remove line breaks and ellipsis so TalkBack reads the text as a single sentence.
        return normalizeText(value);
    }

    /**
     * Hands over the pending message and clears it, so each posted "Timer" is returned once.
     * Otherwise the result is null.
     */
    @Override
    public String getDrawerMessage() {
        String message = drawerMessage;
        drawerMessage = null;
        return message;
    }
    /**
     * Anchored values from resources, measured within layoutRect (the area between the paddings),
     * override the built-in rectangle. Either step can yield null.
     */
    @Override
    public RectF getLayout(Context ctx, String view, String node, String nodeType, float currTime, float viewTime, String specialView, HashMap<String, Object> data) {
        RectF rectFn = getElementRect(ctx, view, node, nodeType, currTime, viewTime, specialView, data);
        return resolveAnchoredRect (view, node, rectFn, layoutRect);
    }

    /**
     * Maps a state to the view name used as a resource key. States with no drawn view give "". An
     * unknown state logs an error and returns null.
     */
    @Override
    public String getViewNameFromState (String viewState, WidgetSelphIDDocumentSide documentSide) {
        String viewName = null;

        switch (viewState) {
            case "UCTutorial1":
                viewName = "Tutorial1";
                break;
            case "UCTutorial2":
                viewName = "Tutorial2";
                break;
            case "UCTutorial3":
                viewName = "Tutorial3";
                break;
            case "UCTutorial1_PP":
                viewName = "Tutorial1_PP";
                break;
            case "UCTutorial2_PP":
                viewName = "Tutorial2_PP";
                break;
            case "UCTutorial3_PP":
                viewName = "Tutorial3_PP";
                break;
            case "UCTutorialSelector":
                viewName = "";
                break;
            case "UCFinishPrev":
                viewName = "";
                break;
            case "UCShow":
                viewName = "ShowID";
                break;
            case "UCRetryCapture":
                viewName = "ShowID";
                break;
            case "UCTimeout":
                viewName = "";
                break;
            case "UCCancelByUserPrev":
                viewName = "";
                break;
            case "UCCancelByUser":
                viewName = "";
                break;
            case "UCFinish":
                viewName = "";
                break;
            case "UCCaptureFinish":
                viewName = "";
                break;
            case "UCShowFinish":
                viewName = "ShowID";
                break;
            case "UCNothing":
                // When idle, the document side picks the front or back capture view. Any side
                // other than DSBack falls back to the front view.
                if (documentSide == WidgetSelphIDDocumentSide.DSFront)
                    viewName = "CaptureIDFront";
                else if (documentSide == WidgetSelphIDDocumentSide.DSBack)
                    viewName = "CaptureIDBack";
                else
                    viewName = "CaptureIDFront";
                break;

            case "UCWaitingCapture":
            case "UCCapture":
                if (documentSide == WidgetSelphIDDocumentSide.DSFront)
                    viewName = "CaptureIDFront";
                else if (documentSide == WidgetSelphIDDocumentSide.DSBack)
                    viewName = "CaptureIDBack";
                else {
                    // The asserted value is always true, so this branch just falls back to the
                    // front view.
                    assert (m_assertionOff);
                    viewName = "CaptureIDFront";
                }
                break;

            case "UCAnalyzeFrontImageDocument":
            case "UCCaptureFront":
            case "UCCaptureMaskFront":
                viewName = "CaptureIDFront";
                break;
            case "UCCaptureErrorFront":
                viewName = "CaptureIDFrontError";
                break;
            case "UCCaptureSuccessFront":
                viewName = "CaptureIDFrontSuccess";
                break;
            case "UCAnalyzeBackImageDocument":
            case "UCCaptureBack":
            case "UCCaptureMaskBack":
                viewName = "CaptureIDBack";
                break;
            case "UCCaptureErrorBack":
                viewName = "CaptureIDBackError";
                break;
            case "UCCaptureSuccessBack":
                viewName = "CaptureIDBackSuccess";
                break;
            case "UCCaptureOtherSideTransition":
                viewName = "CaptureOtherSideTransition";
                break;

            default:
                Log.e("<SelphID>", "No available view in Drawer for state: " + viewState);
                break;
        }

        return viewName;
    }

    /**
     * Computes all layout fields for a canvas of width × height pixels and then enables drawing.
     * ctx must be an Activity, because its window flags are read.
     */
    @Override
    public void setCanvasSize(Context ctx, float width, float height, HashMap<String, Object> data)
    {
        //
        // Check whether the window has FLAG_LAYOUT_NO_LIMITS activated and set the main layout accordingly.
        Activity activity = (Activity) ctx;
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        // FLAG_LAYOUT_NO_LIMITS means the canvas extends under the system bars. Only then do the
        // background draws restyle those bars.
        layoutNoLimits = ((attrs.flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0);

        //
        // Check the display density from the current context
        //
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // Display density sets the dp-to-pixel factor for every scaleDp call.
        density = dm.density;

        // Get padding sizes.
        float topPadding = getFloatFromMap(data, "topPadding", 0f);
        float bottomPadding = getFloatFromMap(data, "bottomPadding", 0f);

        // Get card size.
        float cardWidth = getFloatFromMap(data, "CARD_WIDTH", 85.60f);
        float cardHeight = getFloatFromMap(data, "CARD_HEIGHT", 53.98f);
        float cardRadius = getFloatFromMap(data, "CARD_RADIUS", 3.0f);

        // Calculate border width.
        float borderWidth = scaleDp(rm.getFloat("config", "", "border_width"));

        // Calculate coordinates.
        margin = scaleDp(16f);
        canvasWidth = width;
        canvasHeight = height;
        canvasCenterX = Math.round(width / 2f);
        // The card centre sits at 281/667 of the height. A 2000px height gives 842.6, rounded to
        // 843.
        cardCenterY = Math.round(281f * height / 667f);
        topOffset = topPadding;
        topEdge = 0f;
        contentBottom = height - bottomPadding;
        bottomEdge = height;
        layoutRect.set(0, topPadding, width, contentBottom);
        midX = Math.round(width / 2f);
        // The square centre sits at 243/667 of the height, so 2000px gives 729. halfSize leaves
        // 20dp on each side. Width 1080 at density 3 gives (1080 - 120) / 2 = 480.
        squareCenterY = Math.round(243f * height / 667f);
        halfSize = Math.round((width - scaleDp(40f)) / 2f);
        // If the square's bottom plus 213dp would run past the canvas, halfSize shrinks by half
        // the overflow. At height 1700 (centre 619, halfSize 480, 213dp = 639) the total is 1738,
        // so halfSize becomes 480 - 19 = 461.
        float transX = squareCenterY + halfSize + scaleDp(213f);
        if (transX > height) {
            float deltaY = (transX - height) / 2f;
            halfSize = Math.round(halfSize - deltaY);
        }

        //
        // Backdrop and Card Size and position
        //
        float cardRatio = cardWidth / cardHeight;

        // Card position and size.
        this.cardWidth = width - margin * 2f - borderWidth;
        this.cardHeight = this.cardWidth / cardRatio;
        // The corner radius keeps its proportion to the card height. 3.0 × 614.8 / 53.98 gives
        // about 34.2px.
        this.cornerRadius = (cardRadius * this.cardHeight) / cardHeight;

        cardRect.set(
                canvasCenterX - this.cardWidth / 2f,
                cardCenterY - this.cardHeight / 2f,
                canvasCenterX + this.cardWidth / 2f,
                cardCenterY + this.cardHeight / 2f);

        // A missing or unrecognised camera_scale leaves fill mode (aspectFit false).
        String scaleMode = rm.getString("config", "", "camera_scale");
        if (scaleMode != null) {
            // Expected value is either ASPECT_FIT or ASPECT_FILL.
            if (scaleMode.toUpperCase().equals("ASPECT_FIT"))
                aspectFit = true;
            else if (scaleMode.toUpperCase().equals("ASPECT_FILL"))
                aspectFit = false;
            else
                aspectFit = false;
        } else
            aspectFit = false;

        // Ready to draw.
        canvasReady = true;
    }

    /**
     * Paints a button as a gradient, a flat fill with border, or a shadowed box, then draws its
     * text or image inside with 16dp padding.
     */
    private void drawButton (Context ctx, Canvas canvas, RectF rectDst, String view, String node, float initTime, float currTime, String specialView, HashMap<String, Object> data) {
        // Colors.
        int foreground = rm.getSetupColor(view, node, "foreground");
        int background = rm.getSetupColor(view, node, "background");
        // Without a "decorator" color, the background color is used for the shadow, border or
        // gradient start.
        int decorator = (rm.isAttribute(view, node, "decorator") ? rm.getSetupColor(view, node, "decorator") : background);

        // Element position and type of gradient.
        int align = rm.getAlign(view, node, "align");
        String contentType = rm.getNodeType(view, node);
        float radius = scaleDp(8);
        String grad = rm.getString(view, node, "type");
        if (grad == null)
            grad = "SHADOW";
        // A "radius" value in dp replaces the 8dp default but is capped at half the shorter side.
        // A 144px-tall button with radius "100" at density 3 gets 72px, a full pill.
        String r = rm.getString(view, node, "radius");
        if(r != null)
        {
            float userRadius = scaleDp(Float.parseFloat(r));
            float height = rectDst.height();
            float width = rectDst.width();
            float maxRadius = Math.min(height, width) / 2f;
            radius = Math.min(userRadius, maxRadius);
        }

        float x0, y0, x1, y1;

        // Any type other than the two gradients and FLAT_WITH_BORDER, including a missing type, is
        // drawn as SHADOW.
        switch(grad)
        {
            case "HORIZONTAL_GRADIENT":
            case "VERTICAL_GRADIENT":
                if (grad.equals("HORIZONTAL_GRADIENT"))
                {
                    x0 = rectDst.left;
                    y0 = y1 = rectDst.top;
                    x1 = rectDst.right;
                }
                else
                {
                    x0 = x1 = rectDst.left;
                    y0 = rectDst.top;
                    y1 = rectDst.bottom;
                }

                // Initialize
                shapePaint.setStyle(Paint.Style.FILL);
                shapePaint.setAlpha (255);

                // Gradient
                Shader shader = new LinearGradient (x0, y0, x1, y1, decorator, background, Shader.TileMode.CLAMP);
                shapePaint.setShader (shader);
                canvas.drawRoundRect(rectDst, radius, radius, shapePaint);
                shapePaint.setShader (null);
                break;

            case "FLAT_WITH_BORDER":
                float border = scaleDp(1);

                // Draw background
                shapePaint.setStyle(Paint.Style.FILL);
                shapePaint.setColor(background);
                canvas.drawRoundRect(rectDst, radius, radius, shapePaint);

                // Draw the border
                shapePaint.setStyle(Paint.Style.STROKE);
                shapePaint.setStrokeWidth(border);
                shapePaint.setColor(decorator);
                canvas.drawRoundRect(rectDst, radius, radius, shapePaint);
                // Returns the shared paint to FILL after the border stroke.
                shapePaint.setStyle(Paint.Style.FILL);
                break;

            // The decorator box is shifted 4dp down and the background box is cut 4dp short at the
            // bottom, so a 4dp strip of decorator shows below it as a shadow.
            default: //SHADOW
                float delta = scaleDp (4);

                // Draw shadow.
                shapePaint.setStyle(Paint.Style.FILL);
                shapePaint.setColor (decorator);
                RectF s = new RectF (rectDst.left, rectDst.top + delta, rectDst.right, rectDst.bottom);
                canvas.drawRoundRect(s, radius, radius, shapePaint);

                // Draw top box.
                shapePaint.setColor(background);
                RectF box = new RectF (rectDst.left, rectDst.top, rectDst.right, rectDst.bottom - delta);
                canvas.drawRoundRect(box, radius, radius, shapePaint);
                break;
        }

        // Draw text or image.
        float pad = scaleDp(16);
        if (contentType.equals("TEXT_ID")) {
            // Text case, get text information.
            String idText = rm.getTextId(view, node, "content");
            String text = rm.translate(idText);
            float font_size = scaleDp(rm.getFloat(view, node, "font_size"));
            Typeface font = rm.getFont(ctx, rm.getResourceId(view, node, "font"));

            // Draw text.
            textPaint.setTypeface(font);
            textPaint.setColor(foreground);
            textPaint.setTextSize(font_size);
            // The text bounds are measured to centre the text: the baseline is placed half the
            // bounds height below the centre line.
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            if (align == Gravity.LEFT)
                canvas.drawText(text, rectDst.left + pad, rectDst.centerY() + textBounds.height() / 2f, textPaint);
            else if (align == Gravity.RIGHT)
                canvas.drawText(text, rectDst.right - pad - textBounds.width(), rectDst.centerY() + textBounds.height() / 2f, textPaint);
            else
                canvas.drawText(text, rectDst.centerX() - textBounds.width() / 2f, rectDst.centerY() + textBounds.height() / 2f, textPaint);
        } else {
            String resourceName = rm.getResourceId(view, node, "content");
            Bitmap image = rm.getImage(resourceName);
            if (image == null)
                return;

            if (align == Gravity.LEFT)
                canvas.drawBitmap(image, Math.round(rectDst.left + pad), Math.round(rectDst.centerY() - image.getHeight() / 2f), null);
            else if (align == Gravity.RIGHT)
                canvas.drawBitmap(image, Math.round(rectDst.right - pad - image.getWidth()), Math.round(rectDst.centerY() - image.getHeight() / 2f), null);
            else
                canvas.drawBitmap(image, Math.round(rectDst.centerX() - image.getWidth() / 2f), Math.round(rectDst.centerY() - image.getHeight() / 2f), null);
        }
    }
    /**
     * Returns the card rectangle, or during CaptureOtherSideTransition a rectangle of card height
     * whose width narrows and widens around the card centre.
     */
    private RectF getTransitionRect (String view, String node, float initTime, float currTime, String specialView, HashMap<String, Object> data) {
        // If another side needs to be captured:
        if (view.equals("CaptureOtherSideTransition")) {
            // Calculate animation.
            float s = CLAMP01(currTime / halfStepValue);
            float v = s * 2f;
            // w goes 0 → 1 → 0 over 0.5 s. currTime 0.125 gives s 0.25 and w 0.5, and currTime
            // 0.375 gives s 0.75 and w 0.5. The width is cardWidth times (1 minus eased w).
            float w = s > halfStepValue ? CLAMP01(2f - v) : v;
            float dropWidth = 1f - easingInCubic(w);
            dropWidth *= cardWidth;

            // Return drop width.
            return new RectF(
                    canvasCenterX - dropWidth / 2f,
                    cardCenterY - cardHeight / 2f,
                    canvasCenterX + dropWidth / 2f,
                    cardCenterY + cardHeight / 2f);
        } else {
            return new RectF (cardRect);
        }
    }
    /**
     * Draws an icon with a translated label. The pair is laid out by "icon_align", shifted toward
     * an edge of rectDst by "align", and faded over the capture window.
     */
    private void drawLabeledIcon (Context ctx, Canvas canvas, RectF rectDst, String view, String node, float initTime, float currTime, String specialView, HashMap<String, Object> data)
    {
        float endTime = 1.5f;
        if (data.get("captureError") != null)
            endTime = 1.0f;
        if ((view.contains("Error") || view.contains("Success")) && currTime > endTime)
            drawerMessage = "Timer";

        // Fade the label out once capturing starts.
        float ta = (Float) (data.get("firstTimeCapturing") == null ? currTime : data.get("firstTimeCapturing"));

        // Check the fading interval: 1.5 -> 1.25
        float totalTime = endTime;
        float initTime2 = 0f;
        float endTime2 = 0.25f;
        float t = Math.max(totalTime - endTime2, initTime2);
        float dif = (ta - t);
        totalTime = Math.max(totalTime - t, 0.0f);
        float alpha = 1 - easingOutQuad(CLAMP01(dif / totalTime));
        // The info labels ignore the fade and stay fully opaque.
        if (node.equals("infoCaptureFront") || node.equals("infoCaptureBack"))
            alpha = 1.0f; // Info labels do not fade.
        if (!isVisible(alpha))
            return;

        // Get data to draw image.
        String iconName = rm.getResourceId(view, node, "icon");
        Bitmap icon = rm.getImage(iconName);
        int align = rm.getAlign(view, node, "icon_align");
        float separation = scaleDp(rm.getFloat(view, node, "separation"));
        String captureError = (String) data.get("captureError");
        String textId = "";
        int col;
        Typeface font;
        float fontSize, lineHeight;
        int textAlign;
        col = rm.getSetupColor(view, node, "text_color");
        font = rm.getFont(ctx, rm.getResourceId(view, node, "font"));
        fontSize = rm.getFloat(view, node, "font_size");
        lineHeight = rm.getFloat(view, node, "line_height");
        textAlign = rm.getAlign(view, node, "text_align");

        // Write error text instead.
        if (captureError != null && (node.equals("errorCaptureFront") || node.equals("errorCaptureBack"))) {
            if (captureError.equals("InvalidDocument"))
                textId = "CaptureError";
            else
                textId = "";
        } else {
            textId = rm.getResourceId(view, node, "text");
        }

        // Get information.
        String text = rm.translate ( textId );
        // measureText takes font size and line height in dp and returns a pixel box, zero when
        // there is no text or font.
        PointF textSize = measureText (text, fontSize, lineHeight, font);

        // Draw textBox.
        float x0, y0, aw, ah, iconX, iconY, textX, textY;
        float x_c = (rectDst.left + rectDst.right) / 2f;
        float y_c = (rectDst.top + rectDst.bottom) / 2f;
        float iconWidth = (icon != null ? icon.getWidth() : 0);
        float iconHeight = (icon != null ? icon.getHeight() : 0);

        // With LEFT, the icon is to the left of the text. The group width is icon + separation +
        // text, and both parts are vertically centred.
        if ( align == Gravity.LEFT )
        {
            aw = iconWidth + separation + textSize.x;
            ah = Math.max ( iconHeight, textSize.y);
            x0 = x_c - aw / 2f;
            y0 = y_c - ah / 2f;
            textX = x0 + iconWidth + separation;
            textY = y_c - textSize.y/2f;
            iconX = x0;
            iconY = y_c - iconHeight/2f;
        }
        else if ( align == Gravity.RIGHT )
        {
            aw = textSize.x + separation + iconWidth;
            ah = Math.max ( iconHeight, textSize.y);
            x0 = x_c - aw / 2f;
            y0 = y_c - ah / 2f;
            
            // Revert order
            textX = x0;
            textY = y_c - textSize.y/2f;
            iconX = x0 + textSize.x + separation;
            iconY = y_c - iconHeight/2f;
        }
        else if ( align == Gravity.BOTTOM )
        {
            aw = Math.max ( iconWidth, textSize.x );
            ah = iconHeight + separation + textSize.y;
            iconX = x_c - iconWidth/2f;
            iconY = y_c - iconHeight/2f;
            textX = x_c - textSize.x/2f;
            textY = iconY - separation - textSize.y;
            x0 = Math.min ( iconX, textX );
            y0 = Math.min ( iconY, textY );
        }
        else
        {
            //default: Gravity.TOP
            aw = Math.max ( iconWidth, textSize.x );
            ah = iconHeight + separation + textSize.y;
            iconX = x_c - iconWidth/2f;
            iconY = y_c - iconHeight/2f;
            textX = x_c - textSize.x/2f;
            textY = iconY + iconHeight + separation;
            x0 = Math.min ( iconX, textX );
            y0 = Math.min ( iconY, textY );
        }


        // Check the labeled icon alignment.
        float dx = 0f;
        float dy = 0f;
        int labelAlign = rm.getAlign ( view, node, "align" );
        switch ( labelAlign ) {
        case Gravity.TOP:
            dy = rectDst.top + separation - y0;
            break;
        case Gravity.LEFT:
            dx = rectDst.left + separation - x0;
            break;
        case Gravity.RIGHT:
            dx = (rectDst.right - separation - aw) - x0;
            break;
        case Gravity.BOTTOM:
            dy = (rectDst.bottom - separation - ah) - y0;
            break;
        }

        // x0 and y0 are reused for the shifted icon position, and x1 and y1 for the shifted text
        // position.
        x0 = iconX + dx;
        y0 = iconY + dy;
        float x1 = textX + dx;
        float y1 = textY + dy;

        // Draw icon and text.
        float intX0 = (float) Math.round ( x0 );
        float intY0 = (float) Math.round ( y0 );
        if ( icon != null )
        {
            bitmapPaint.setAlpha ( Math.round ( 255f * alpha ));
            canvas.drawBitmap( icon, intX0, intY0, bitmapPaint );
            bitmapPaint.setAlpha (255);
        }
        // The text color's alpha is scaled by the same fade as the icon.
        col = Color.argb( Math.round(Color.alpha(col)*alpha), Color.red(col), Color.green(col), Color.blue(col) );
        drawTextLines( canvas, text, new RectF(x1, y1, x1 + textSize.x, y1 + textSize.y), fontSize, lineHeight, col, font, textAlign);
    }

    /**
     * Builds a rectangle from optional resource values x, y, w and h within area. A missing value
     * reads as +infinity and falls back to defaultRect. Any invalid anchor returns null.
     */
    private RectF resolveAnchoredRect(String view, String node, RectF defaultRect, RectF area) {
        if (view == null || node == null || area == null)
            return defaultRect;

        // Anchoring is not present, return the default rectangle.
        float x = rm.getFloatOrDefault ( view, node, "x", Float.POSITIVE_INFINITY );
        float y = rm.getFloatOrDefault ( view, node, "y", Float.POSITIVE_INFINITY );
        float w = rm.getFloatOrDefault ( view, node, "w", Float.POSITIVE_INFINITY );
        float h = rm.getFloatOrDefault ( view, node, "h", Float.POSITIVE_INFINITY );
        if ( x == Float.POSITIVE_INFINITY && y == Float.POSITIVE_INFINITY &&
            w == Float.POSITIVE_INFINITY && h == Float.POSITIVE_INFINITY )
            return defaultRect;

        // A zero width or height yields null, so the element gets no rectangle.
        if ( w == 0 )
            return null;
        if ( h == 0 )
            return null;

        // Get sizes.
        float areaWidth = area.width();
        float areaHeight = area.height();

        // Obtain the X and Y position.
        float x1, y1, x0, y0, deltaX, deltaY;
        if ( x != Float.POSITIVE_INFINITY || y != Float.POSITIVE_INFINITY ) {
            // Apply density scaling to x.
            if ( Math.abs ( x ) <= 1f )
                deltaX = areaWidth * x;
            else
                deltaX = scaleDp ( x );

            // Apply density scaling to y.
            if ( Math.abs ( y ) <= 1f )
                deltaY = areaHeight * y;
            else
                deltaY = scaleDp ( y );

            // Apply the final values to X and Y.
            if ( x == Float.POSITIVE_INFINITY ) {
                // A missing coordinate takes defaultRect's edge, which is then still added to or
                // subtracted from the anchor like any other offset.
                if ( defaultRect == null )
                    return null;
                else
                    deltaX = defaultRect.left;
            }
            if ( y == Float.POSITIVE_INFINITY ) {
                if ( defaultRect == null )
                    return null;
                else
                    deltaY = defaultRect.top;
            }

            // Check the anchors.
            String ax = rm.getString ( view, node, "ax" );
            String ay = rm.getString ( view, node, "ay" );

            if ( ax == null || ay == null ) {
                Log.e ( "<SelphID>", "You must supply both 'ax' and 'ay' anchor points for element " + node );
                return null;
            }

            // Initialize
            switch ( ax )  {
            // RIGHT and BOTTOM measure the offset inward from that edge. CENTER adds it to the
            // area centre.
            case "LEFT":
                x0 = area.left + deltaX;
                break;
            case "CENTER":
                x0 = area.centerX() + deltaX;
                break;
            case "RIGHT":
                x0 = area.right - deltaX;
                break;
            default:
                Log.e ( "<SelphID>", ax + " is not a valid anchor point for element " + node );
                return null;
            }
            switch ( ay ) {
            case "TOP":
                y0 = area.top + deltaY;
                break;
            case "CENTER":
                y0 = area.centerY() + deltaY;
                break;
            case "BOTTOM":
                y0 = area.bottom - deltaY;
                break;
            default:
                Log.e ( "<SelphID>", ay + " is not a valid anchor point for element " + node );
                return null;
            }
        } else {
            if ( defaultRect == null )
                return null;
            x0 = defaultRect.left;
            y0 = defaultRect.top;
        }

        // Get width.
        if ( w != Float.POSITIVE_INFINITY ) {
            // w and h use the same fraction-or-dp rule, but the test is w ≤ 1 without the absolute
            // value.
            if ( w <= 1f )
                deltaX = areaWidth * w;
            else
                deltaX = scaleDp ( w );
        } else {
            if ( defaultRect == null )
                return null;
            deltaX = defaultRect.width();
        }

        // Get height.
        if ( h != Float.POSITIVE_INFINITY ) {
            if ( h <= 1f )
                deltaY = areaHeight * h;
            else
                deltaY = scaleDp ( h );
        } else {
            if ( defaultRect == null )
                return null;
            deltaY = defaultRect.height();
        }

        // Get the position anchoring.
        deltaX = Math.round ( deltaX );
        deltaY = Math.round ( deltaY );
        // aw and ah choose which point of the element sits at (x0, y0). ax CENTER, x 0, w 0.5 and
        // aw CENTER on a 1080px area give width 540 and left edge 540 - 270 = 270.
        String aw = rm.getString ( view, node, "aw" );
        String ah = rm.getString ( view, node, "ah" );

        if ( aw == null || ah == null ) {
            Log.e ( "<SelphID>", "You must supply both 'aw' and 'ah' anchor points for element " + node);
            return null;
        }

        // Calculate final position
        switch ( aw ) {
        case "LEFT":
            x1 = x0;
            break;
        case "CENTER":
            x1 = x0 - deltaX / 2f;
            break;
        case "RIGHT":
            x1 = x0 - deltaX;
            break;
        default:
            Log.e ( "<SelphID>", aw + " is not a valid anchor point for element " + node );
            return null;
        }
        switch ( ah ) {
        case "TOP":
            y1 = y0;
            break;
        case "CENTER":
            y1 = y0 - deltaY / 2f;
            break;
        case "BOTTOM":
            y1 = y0 - deltaY;
            break;
        default:
            Log.e("<SelphID>", ah + " is not a valid anchor point for element " + node );
            return null;
        }

        x0 = Math.round ( x1 );
        y0 = Math.round ( y1 );
        return new RectF ( x0, y0, x0 + deltaX, y0 + deltaY );
    }
    /**
     * Draws the last captured document image clipped to the rounded card shape. During the
     * side-change transition it is hidden from the midpoint on.
     */
    private void drawDocumentImage (Canvas canvas, RectF rectDst, String view, String node, float initTime, float currTime, String specialView, HashMap<String, Object> data) {
        // Get last document capture and do nothing if not available.
        Bitmap image = (Bitmap) data.get("lastDocumentImage");
        if (image == null)
            return;

        // Hide the document image during the second half of the transition.
        if (view.equals("CaptureOtherSideTransition")) {
            float s = CLAMP01(currTime / 0.5f);
            // s reaches 0.5 at currTime 0.25, where the panel fill in drawFrameId takes over.
            if (s >= 0.5f)
                return;
        }

        // Code to clip bitmap as a rounded rectangle.
        float ratio = CLAMP01(rectDst.width() / rectDst.height());
        canvas.save();
        Path path = new Path();
        float radius = cornerRadius * ratio;
        if (radius >= scaleDp(1))
            path.addRoundRect(rectDst, radius, radius, Path.Direction.CW);
        else
            path.addRect(rectDst, Path.Direction.CW);
        // An intersecting clip keeps the bitmap inside the rounded rectangle. restore removes the
        // clip afterwards.
        canvas.clipPath(path);
        canvas.drawBitmap(image, null, rectDst, null);
        canvas.restore();
    }

    /**
     * Converts dp to whole pixels. 16dp at density 2.625 is 42px.
     */
    private float scaleDp (float p)
    {
        return (float)(Math.round ( p * density ));
    }

    /**
     * Luma scaled by alpha. A fully transparent color counts as dark, and white at alpha 128 gives
     * about 0.502.
     */
    private float effectiveBrightness (int color) {
        return brightness(color) * Color.alpha(color) / 255.0F;
    }

    /**
     * Below the threshold, the light-status-bar appearance is cleared so the icons are light.
     * Otherwise it is set so the icons are dark. Both the API 30+ controller and the older flags
     * are updated.
     */
    private void applyStatusBarStyle(Context context, int color, float threshold) {
        Activity activity = (Activity)context;
        View decorView = activity.getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();

        if (effectiveBrightness(color) < threshold) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                decorView.getWindowInsetsController().setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            decorView.setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                decorView.getWindowInsetsController().setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | flags);
        }
    }
    /**
     * Draws centred text. If the translation is missing, the untranslated tip text is used
     * instead. The line height is 1.222 times the font size, both in dp.
     */
    private void drawText (Context ctx, Canvas canvas, RectF rectText, String view, String node, float initTime, float currTime, String specialView, HashMap<String, Object> data) {
        // Get text information.
        float fontSize = rm.getFloat(view, node, "font_size");
        int col = rm.getSetupColor(view, node, "color");
        Typeface font = rm.getFont(ctx, rm.getResourceId(view, node, "font"));

        // Draw text.
        String resId = rm.getResourceId(view, node, "text");
        String text = rm.translate(resId);
        if (text == null)
            text = getFallbackText(view, node, initTime, currTime, specialView, data);

        // Draw text.
        float lineHeight = fontSize * 1.222f;
        drawTextLines(canvas, text, rectText, fontSize, lineHeight, col, font, Gravity.CENTER);
    }

    /**
     * Returns the built-in pixel rectangle for an element, or null when it should not be laid out.
     * A null view stands for the camera preview.
     */
    private RectF getElementRect(Context ctx, String view, String node, String nodeType, float initTime, float currTime, String specialView, HashMap<String, Object> data) {
        // Get state for further calculations.
        String state = (String) data.get("state");
        String nextState = (String) data.get("state_prev");
        // Both "state" and "state_prev" must be present in data. Otherwise an AssertionError is
        // thrown.
        if (state == null || nextState == null)
            throw new AssertionError();

        // Get correct rectangle for the camera.
        if (view == null) {
            // No camera rectangle is given in tutorial, finish, cancel or timeout states.
            if (state.startsWith("UCTutorial")) {
                return null;
            } else if (state.startsWith("UCFinish") || state.startsWith("UCCancel") || state.startsWith("UCTimeout")) {
                return null;
            }

            // Use resolution from the configuration.
            int width = (Integer) data.get("camera_width");
            int height = (Integer) data.get("camera_height");

            // Get the main canvas rect.
            float scale, x, y;
            // Fit scales by the smaller ratio and centres on the card. Fill scales by the larger
            // ratio and centres on the canvas. A 1280×720 camera on a 1080×2000 canvas fills at
            // about 2.78, roughly 3555 px wide, spilling past both sides.
            if (aspectFit) {
                scale = Math.min(canvasWidth / width, canvasHeight / height);
                x = cardRect.centerX();
                y = cardRect.centerY();
            } else {
                scale = Math.max(canvasWidth / width, canvasHeight / height);
                x = canvasWidth / 2f;
                y = canvasHeight / 2f;
            }

            // Set camera coordinates and exit.
            width = (int) (width * scale);
            height = (int) (height * scale);
            return new RectF(x - width / 2f, y - height / 2f, x + width / 2f, y + height / 2f);
        }

        // Video uses the centred square computed in setCanvasSize.
        if (nodeType.equals("video")) {
            return new RectF(midX - halfSize, squareCenterY - halfSize, midX + halfSize, squareCenterY + halfSize);
        }

        if (nodeType.equals("frameIDOverlay") || nodeType.equals("frameID") || nodeType.equals("documentImage")) {
            return getTransitionRect(view, node, initTime, currTime, specialView, data);
        }

        if (nodeType.equals("gradientBackground") || nodeType.equals("background")) {
            return new RectF(0, topEdge, canvasWidth, bottomEdge);
        }

        // The logo keeps the bitmap's pixel size, centred 32dp below the top padding plus optional
        // offsets in dp.
        if (nodeType.equals("image") && node.equals("logo")) {
            String resName = rm.getResourceId(view, node, "value");
            Bitmap image = rm.getImage(resName);
            if (image == null)
                return null;

            // Calculate center position.
            float offX = rm.getFloatOrDefault(view, node, "offsetX", 0f);
            float offY = rm.getFloatOrDefault(view, node, "offsetY", 0f);
            float ox = (float) image.getWidth();
            float oy = (float) image.getHeight();
            float x = canvasCenterX + scaleDp(offX);
            float y = topOffset + scaleDp(32f + offY);
            return new RectF(x - ox / 2f, y - oy / 2f, x + ox / 2f, y + oy / 2f);
        }

        if (nodeType.equals("buttonImage")) {
            String resName = rm.getResourceId(view, node, "value");
            Bitmap image = rm.getImage(resName);
            if (image == null)
                return null;

            // Corner buttons are 48dp squares, 8dp in from the side and 8dp below the top padding.
            // Info sits on the left and exit on the right, unless swap_exit_info_positions is
            // "true".
            float size = scaleDp(48f);
            float y0 = topOffset + scaleDp(8f);
            float x = scaleDp(8);
            String swapIcons = rm.getString("config", "", "swap_exit_info_positions");
            boolean inverted = (swapIcons != null && swapIcons.equals("true"));

            if (node.equals("buttonInfo")) {
                if (inverted)
                    return new RectF(canvasWidth - x - size, y0, canvasWidth - x, y0 + size);
                else
                    return new RectF(x, y0, x + size, y0 + size);
            } else if (node.startsWith("buttonExit")) {
                if (inverted)
                    return new RectF(x, y0, x + size, y0 + size);
                else
                    return new RectF(canvasWidth - x - size, y0, canvasWidth - x, y0 + size);
            }
        }

        if (nodeType.equals("button")) {
            // Check if the button is to be drawn.
            String btnText = rm.getString(view, node, "content");
            // A button with no content id is hidden by returning null.
            if (btnText == null || btnText.isEmpty())
                return null;

            // Initialize button parameters.
            float y1 = squareCenterY + halfSize + scaleDp(66f);
            float x1 = scaleDp(16f);
            float shortHeightMargin = scaleDp(16f);
            float pad = scaleDp(16);
            float shortWidthButton = scaleDp(380f);
            float shortWidth = Math.min(shortWidthButton, canvasWidth - 2f * x1);
            float shortHeight = scaleDp(56f);
            float bottomWidth = canvasWidth / 3f;
            float bottomHeight = scaleDp(45f);

            float bottomY1 = contentBottom - scaleDp(48f) - bottomHeight / 2f;
            float bottomY2 = contentBottom - scaleDp(48f) + bottomHeight / 2f;

            // Check if the button needs to be scaled down.
            float scale = 1f;
            // If the space under the square is less than two stacked buttons need, the height
            // drops from 56 to 50dp. At density 3 with contentBottom 2000 the limit is 2000 - 48 -
            // 336 - 96 = 1520, and y1 = 729 + 480 + 198 = 1407 passes.
            if (y1 > contentBottom - shortHeightMargin - 2f * shortHeight - 2f * pad) {
                scale = 50f / 56f;
                shortHeight = Math.round(shortHeight * scale);
                // 339.2857 is 380 × 50/56, keeping the width in proportion to the reduced height.
                shortWidthButton = 339.2857f;
                shortWidth = Math.min(scaleDp(shortWidthButton), canvasWidth - 2f * x1);
            }

            // Check if the button needs an additional scale.
            if (y1 > contentBottom - shortHeightMargin - 2f * shortHeight - 2f * pad) {
                x1 = scaleDp(10f);
                pad = scaleDp(10f);
                shortHeightMargin = scaleDp(10f);
                shortWidth = Math.min(scaleDp(scale * 380f), canvasWidth - 2f * x1);
            }

            // Get alignment properties.
            String oneLine = rm.getString("config", "", "same_line_accept_retry_positions");
            boolean sameLine = (oneLine != null && oneLine.equals("true"));
            String invert = rm.getString("config", "", "swap_accept_retry_positions");
            boolean swapAcceptRetry = (invert != null && invert.equals("true"));

            // With same_line, accept sits right of centre and retry left, each at most half the
            // width minus three margins in total. Otherwise they are stacked with accept at the
            // bottom, swapped by swap_accept_retry_positions. Back and next take the outer thirds,
            // centred 48dp above contentBottom.
            switch (node) {
            case "buttonAccept":
                if (sameLine) {
                    shortWidth = Math.min(shortWidth, (canvasWidth - 3f * x1)/2f);
                    return new RectF(canvasCenterX + x1/2f, contentBottom - shortHeightMargin - shortHeight, shortWidth + canvasCenterX + x1/2f, contentBottom - shortHeightMargin);
                } else if (swapAcceptRetry) 
                    return new RectF(canvasCenterX - shortWidth/2f, contentBottom - shortHeightMargin - shortHeight - pad - shortHeight, canvasCenterX + shortWidth/2f, contentBottom - shortHeightMargin - shortHeight - pad);
                else
                    return new RectF(canvasCenterX - shortWidth/2f, contentBottom - shortHeightMargin - shortHeight, canvasCenterX + shortWidth/2f, contentBottom - shortHeightMargin);
            case "buttonRetry":
                if (sameLine) {
                    shortWidth = Math.min(shortWidth, (canvasWidth - 3f * x1)/2f);
                    return new RectF(canvasCenterX - x1/2f - shortWidth, contentBottom - shortHeightMargin - shortHeight, canvasCenterX - x1/2f, contentBottom - shortHeightMargin);
                } else if (swapAcceptRetry) 
                    return new RectF(canvasCenterX - shortWidth/2f, contentBottom - shortHeightMargin - shortHeight, canvasCenterX + shortWidth/2f, contentBottom - shortHeightMargin);
                else
                    return new RectF(canvasCenterX - shortWidth/2f, contentBottom - shortHeightMargin - shortHeight - pad - shortHeight, canvasCenterX + shortWidth/2f, contentBottom - shortHeightMargin - shortHeight - pad);
            case "buttonBack":
                return new RectF(x1, bottomY1, x1 + bottomWidth, bottomY2);
            case "buttonNext":
                return new RectF(canvasWidth - x1 - bottomWidth, bottomY1, canvasWidth - x1, bottomY2);
            }
        }

        if (nodeType.equals("flash")) {
            return new RectF(0, topEdge, canvasWidth, bottomEdge);
        }

        // SCALE_FILL stretches to the canvas, ASPECT_FILL covers it and ASPECT_FIT fits inside it.
        // Any other mode keeps the image's pixel size. The result is always centred on the canvas.
        if (nodeType.equals("imageBackground")) {
            // Get scale mode and image.
            String resName = rm.getResourceId(view, node, "image");
            Bitmap image = rm.getImage(resName, false);
            String scaleMode = rm.getString(view, node, "scale");

            // Initialize sizes.
            float widthImage = (float) image.getWidth();
            float heightImage = (float) image.getHeight();

            // Select scale mode.
            switch (scaleMode) {
            case "SCALE_FILL": {
                // Full screen.
                widthImage = canvasWidth;
                heightImage = canvasHeight;
                break;
            }

            case "ASPECT_FILL": {
                // Best fit aspect ratio.
                float scaleP = Math.max(canvasWidth / widthImage, canvasHeight / heightImage);
                widthImage *= scaleP;
                heightImage *= scaleP;
                break;
            }

            case "ASPECT_FIT": {
                // Fixed aspect ratio.
                float scaleP = Math.min(canvasWidth / widthImage, canvasHeight / heightImage);
                widthImage *= scaleP;
                heightImage *= scaleP;
                break;
            }
            }
            return new RectF(canvasWidth / 2f - widthImage / 2f, canvasHeight / 2f - heightImage / 2f, canvasWidth / 2f + widthImage / 2f, canvasHeight / 2f + heightImage / 2f);
        }

        if (nodeType.equals("text")) {
            // The tip band is full width and 66dp tall, directly below the square.
            float y0 = squareCenterY + halfSize;
            float y1 = y0 + scaleDp(66f);
            float x0 = canvasWidth / 2f;
            RectF tip = new RectF(x0 - canvasWidth / 2f, y0, x0 + canvasWidth / 2f, y1);

            if (view.equals("ShowID") && node.equals("tip"))
                return tip;

            // The footer height is the measured text block, placed "margin" above contentBottom. A
            // missing translation gives null.
            if (node.equals("footer")) {
                int marginFooter = (int) margin;

                // Get text properties.
                String textId = rm.getResourceId(view, node, "text");
                String text = rm.translate(textId);
                if (text == null)
                    return null;

                String fontId = rm.getResourceId(view, node, "font");
                Typeface font = rm.getFont(ctx, fontId);
                float fontSize = rm.getFloat(view, node, "font_size");
                PointF textBox = measureText(text, fontSize, fontSize * 1.222f, font);
                return new RectF(x0 - canvasWidth / 2f, contentBottom - marginFooter - textBox.y, x0 + canvasWidth / 2f, contentBottom - marginFooter);
            }

            // Translate the text message.
            float t = easingOutBack(CLAMP01(currTime / 0.5f));
            if ((state.startsWith("UCTutorial2") && nextState.startsWith("UCTutorial1")) ||
                    (state.startsWith("UCTutorial3") && nextState.startsWith("UCTutorial2"))) {
                x0 = LERP(t > 0.5f ? canvasWidth * 2f : canvasWidth / 2f, t > 0.5f ? canvasWidth * 0.5f : -canvasWidth, t);
            } else if ((state.startsWith("UCTutorial1") && nextState.startsWith("UCTutorial2")) ||
                    (state.startsWith("UCTutorial2") && nextState.startsWith("UCTutorial3"))) {
                x0 = LERP(t > 0.5f ? -canvasWidth : canvasWidth * 0.5f, t > 0.5f ? canvasWidth / 2f : canvasWidth * 2f, t);
            }
            return new RectF(x0 - canvasWidth / 2f, y0, x0 + canvasWidth / 2f, y1);
        }

        // Pagination is a quarter of the width and 50dp tall, centred on the same line as the back
        // and next buttons.
        if (nodeType.equals("pagination")) {
            float x_size = canvasWidth / 4f;
            float y1 = scaleDp(50f);
            float y_c = contentBottom - scaleDp(48f);
            return new RectF(canvasWidth / 2f - x_size / 2f, y_c - y1 / 2f, canvasWidth / 2f + x_size / 2f, y_c + y1 / 2f);
        }

        if (nodeType.equals("gradientPanel") || nodeType.equals("labeledIcon") || nodeType.equals("panel")) {
            // Info panels sit 20dp below the card, 82dp tall, with 32dp side margins. The local
            // margin hides the field of the same name.
            if (node.equals("infoCaptureFront") || node.equals("infoCaptureBack") || node.equals("infoPanel")) {
                // Tip rectangle.
                float margin = scaleDp(32f);
                float verticalMargin = scaleDp(20f);
                float x_size = canvasWidth - 2f * margin;
                float y_size = scaleDp(82f);
                float x_c = canvasWidth / 2f;
                float y0 = cardRect.bottom + verticalMargin;
                return new RectF(x_c - x_size / 2f, y0, x_c + x_size / 2f, y0 + y_size);
            }

            if (node.equals("capturePanel")) {
                float width = scaleDp(256f);
                float height = scaleDp(72f);
                return new RectF(cardRect.centerX() - width / 2f, cardRect.centerY() - height / 2f, cardRect.centerX() + width / 2f, cardRect.centerY() + height / 2f);
            }

            // Other panels and labels take the card or transition rectangle.
            return getTransitionRect(view, node, initTime, currTime, specialView, data);
        }

        // Node types with no rule here get no rectangle.
        return null;
    }

    /**
     * Fills rectDst with one color. In full-screen layouts on API 26+ it matches both system bars
     * to that color's brightness.
     */
    private void drawBackground (Context ctx, Canvas canvas, RectF rectDst, String view, String node, float initTime, float currTime, String specialView, HashMap<String, Object> data) {
        // Get color.
        int color = rm.getSetupColor (view, node, "color");

        // Apply the background color style to status bar and navigation bar.
        if (layoutNoLimits && Build.VERSION.SDK_INT >= 26) {
            float threshold = 0.5f;
            applyStatusBarStyle(ctx, color, threshold);
            applyNavigationBarStyle(ctx, color, threshold);
        }

        shapePaint.setStyle ( Paint.Style.FILL );
        shapePaint.setColor ( color );
        canvas.drawRect(rectDst, shapePaint);
    }

    /**
     * Returns the default when the key is absent. A present value must be a Float, or the cast
     * fails.
     */
    private float getFloatFromMap (HashMap<String, Object> map, String key, float other)
    {
        float ret = other;
        Object o = map.get (key);
        if (o != null)
            ret = (Float) o;
        return ret;
    }
    private float brightness (int color) {
        float red = (float) Color.red(color);
        float green = (float) Color.green(color);
        float blue = (float) Color.blue(color);

        // Standard luma weights, giving 0-1. Pure green gives 0.587.
        return (red * 0.299f / 255.0f + green * 0.587f / 255.0f + blue * 0.114f / 255.0f);
    }

    private void applyNavigationBarStyle(Context context, int color, float threshold) {
        Activity activity = (Activity) context;
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();

        // The navigation bar becomes almost transparent black or white (alpha 1). The
        // light-navigation appearance is set for bright colors and cleared for dark ones.
        if (effectiveBrightness(color) < threshold) {
            window.setNavigationBarColor(Color.argb(1, 0, 0, 0));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                decorView.getWindowInsetsController().setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            decorView.setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        else {
            window.setNavigationBarColor(Color.argb(1, 255, 255, 255));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                decorView.getWindowInsetsController().setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | flags);
        }
    }
    private void drawProgressBar (Canvas canvas, RectF rectDst, int progress, int color, float currTime)
    {
        // Check value ranges.
        if (progress < 0 || progress >= 100)
            return;

        // Obtain dimensions.
        int progressBarW = (int)(rectDst.width() * 0.95f);
        int progressBarH = (int)(scaleDp(1));
        // Full length is reached at 97. With a 950px bar, progress 50 gives 0.515 × 950, truncated
        // to 489px.
        int finalProgress = (int) (CLAMP01(progress / 97f) * progressBarW);
        int x00 = (int) (rectDst.centerX() - finalProgress / 2f);
        int y = (int) rectDst.bottom - (int) (scaleDp(5));

        // Prepare
        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setStrokeCap(Paint.Cap.BUTT);
        shapePaint.setStrokeJoin(Paint.Join.MITER);
        shapePaint.setStrokeWidth(progressBarH);
        int x0 = (int) (rectDst.centerX() - progressBarW / 2f);
        // The base line uses the same color at alpha 128.
        int baseColor = Color.argb(128, Color.red(color), Color.green(color), Color.blue(color));

        // Draw base line.
        shapePaint.setColor(baseColor);
        canvas.drawLine(x0, y, x0 + progressBarW, y, shapePaint);

        // Draw progress.
        shapePaint.setColor(color);
        canvas.drawLine(x00, y, x00 + finalProgress, y, shapePaint);
    }

    /**
     * Draws the "value" bitmap at its own pixel size, centred in rectDst, without scaling.
     */
    private void drawCenteredImage (Canvas canvas, RectF rectDst, String view, String node, float initTime, float currTime, String specialView, HashMap<String, Object> data)
    {
        // Obtain image to load.
        String resName = rm.getResourceId ( view, node, "value" );
        Bitmap image = rm.getImage(resName);
        if (image == null)
            return;

        // Draw image centered
        canvas.drawBitmap ( image, Math.round ( rectDst.centerX() - image.getWidth() / 2f ), Math.round ( rectDst.centerY() - image.getHeight() / 2f ), null );
    }
    /**
     * Draws text split on newlines, with sizes given in dp, as a block centred vertically in
     * rectDst. Null or empty text, or a null font, draws nothing.
     */
    private void drawTextLines ( Canvas canvas, String text, RectF rectDst, float textSize, float yGap, int color, Typeface font, int align )
    {
        if (text == null)
            return;
        if (text.equals(""))
            return;
        if (font == null)
            return;

        // Prepare.
        textPaint.setTypeface ( font );
        textSize = scaleDp(textSize);
        yGap = scaleDp(yGap);
        textPaint.setTextSize(textSize);
        textPaint.setColor(color);
        textPaint.setStrokeWidth( 0 );

        // Get text content, line number and text height.
        String[] lines = text.split("\\n");
        // Block height is ascent plus one gap per extra line plus descent. Two lines with ascent
        // 30, gap 40 and descent 8 give 78.
        float textHeight = Math.abs(textPaint.ascent()) + (lines.length - 1) * yGap + textPaint.descent();

        // Calculate position.
        float x_center = rectDst.centerX();

        // Draw text line by line.
        float posY = rectDst.centerY();
        // The first baseline is the centre plus ascent minus half the block. In that example it is
        // centreY - 9, and the second line is at centreY + 31.
        posY = posY + Math.abs(textPaint.ascent()) - textHeight / 2f;
        for(String line: lines){
            if ( align == Gravity.LEFT )
                canvas.drawText( line, rectDst.left, posY, textPaint);
            else if ( align == Gravity.RIGHT )
                canvas.drawText( line, rectDst.right - textPaint.measureText(line), posY, textPaint);
            else
                //default: Gravity.CENTER_HORIZONTAL or Gravity.CENTER
                canvas.drawText( line, x_center - textPaint.measureText(line)/2f, posY, textPaint);
            posY += yGap;
        }
    }

    /**
     * Returns the pixel size of the block drawTextLines would draw: the widest line and the same
     * height formula. It also leaves the shared textPaint set to this font and size.
     */
    private PointF measureText ( String text, float textSize, float yGap, Typeface font )
    {
        if (text == null)
            return new PointF(0,0);
        if (text.equals(""))
            return new PointF(0,0);
        if (font == null)
            return new PointF(0,0);

        // Prepare.
        textPaint.setTypeface ( font );
        textSize = scaleDp(textSize);
        yGap = scaleDp(yGap);
        textPaint.setTextSize(textSize);
        textPaint.setStrokeWidth( 0 );

        // Get text width and line number.
        float textWidth = 0;
        String[] lines = text.split("\\n");

        // Get text width.
        for(String line: lines){
            if ( textPaint.measureText(line) > textWidth )
                textWidth = textPaint.measureText(line);
        }

        // Calculate text height.
        float textHeight = Math.abs(textPaint.ascent()) + (lines.length - 1)*yGap + textPaint.descent();
        return new PointF(textWidth, textHeight);
    }

    /**
     * Opacity at or below 0.001 counts as invisible, so a fully faded element skips its draw
     * calls.
     */
    private boolean isVisible (float alpha)
    {
        return (alpha > 0.001);
    }
}
