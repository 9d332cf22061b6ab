/*
 * Stand-in for the face engine's extractor (a native engine, not available here). It answers the
 * widget's calls plainly from the NV21 frames it is given, never from canned values:
 * - the face is the bounding box of the frame's bright pixels (luma 128 and up), the eyes sit at
 *   fixed places of that box once it is turned upright, and pitch and yaw follow how far the box
 *   lies from the frame's centre;
 * - a template is the face box's luma averaged on an 8x8 grid (16x16 for the raw template, made
 *   when the options ask for raw templates), and the facial score is how much brighter the box is
 *   than the rest of the frame;
 * - stabilization waits for the box to hold still for 500 ms (codes: 0 still waiting, 1
 *   stabilized, 3 too close, 4 too far, 5 moving);
 * - blink liveness looks for the eye band of the face turning darker and lighter again across the
 *   frames; head-move liveness looks for the face box moving by a quarter of its width across the
 *   frames extracted since the stabilization began.
 */
package com.zaldedor.sdk.extractor;

import android.graphics.Point;
import android.graphics.Rect;

import com.zaldedor.sdk.imaging.ImageFormat;
import com.zaldedor.sdk.imaging.ImagingException;

import java.util.ArrayList;
import java.util.List;

public class Extractor {

    private static final int BRIGHT = 128;
    private static final int STILL_MS = 500;

    private ExtractionOptions options;
    private final List<ExtractionResult> stream = new ArrayList<>();
    private Rect stillFace;
    private int stillSince;

    public synchronized ExtractionResult[] detect(ImageFormat format, byte[] data, int width, int height, int rotation) throws ExtractorException, ImagingException {
        ExtractionResult result = analyse(format, data, width, height, rotation);
        return result.faceAvailable ? new ExtractionResult[]{result} : new ExtractionResult[0];
    }

    public synchronized void initStreamExtractionSmart(ExtractionOptions options) throws ExtractorException {
        this.options = options;
        stream.clear();
    }

    /**
     * Extracts the next frame of the stream; the frames extracted since the stream or the
     * stabilization began are what evaluateLivenessHMCC looks at.
     */
    public synchronized ExtractionResult extractNextSmart(ImageFormat format, byte[] data, int width, int height, int rotation) throws ExtractorException, ImagingException {
        ExtractionResult result = analyse(format, data, width, height, rotation);
        if (result.faceAvailable) {
            result.setTemplate(grid(data, width, result.face, 8));
            if (options != null && options.getRawTemplates() > 0)
                result.setTemplateRaw(grid(data, width, result.face, 16));
            TemplateInfo info = new TemplateInfo();
            info.setTemplateScore(result.facialScore);
            result.setTemplateInfo(info);
        }
        stream.add(result);
        return result;
    }

    /** Ends the stream; the frames kept stay readable until the next stream begins. */
    public synchronized void stopStreamExtraction() throws ExtractorException {
    }

    public synchronized void initLivenessHMCCStabilization(ExtractionOptions options) {
        this.options = options;
        stream.clear();
        stillFace = null;
    }

    /**
     * @param time Milliseconds since the stabilization began.
     */
    public synchronized ExtractionResult nextLivenessHMCCStabilization(ImageFormat format, byte[] data, int width, int height, int rotation, int time) throws ExtractorException, ImagingException {
        ExtractionResult result = analyse(format, data, width, height, rotation);
        if (!result.faceAvailable) {
            stillFace = null;
        } else if (result.sampleDiagnostic != SampleDiagnostic.Ok) {
            stillFace = null;
            result.faceStabilizedStatus = result.sampleDiagnostic == SampleDiagnostic.FaceTooClose ? 3 : 4;
        } else if (stillFace == null) {
            stillFace = result.face;
            stillSince = time;
        } else if (Math.abs(result.face.centerX() - stillFace.centerX()) + Math.abs(result.face.centerY() - stillFace.centerY()) > width / 25) {
            stillFace = result.face;
            stillSince = time;
            result.faceStabilizedStatus = 5;
        } else if (time - stillSince >= STILL_MS) {
            result.faceStabilizedStatus = 1;
        }
        return result;
    }

    /**
     * Blink liveness over upright NV21 frames of one size: detected when the mean luma of the eye
     * band (the face box's rows from 30% to 50%) varies by more than 40 across them.
     */
    public synchronized LivenessResult evaluateLiveness(byte[][] images, int width, int height) throws ExtractorException, ImagingException {
        float darkest = 255, lightest = 0;
        for (byte[] image : images) {
            ExtractionResult r = analyse(ImageFormat.YUV_NV21, image, width, height, 0);
            if (!r.faceAvailable)
                continue;
            Rect f = r.face;
            float band = mean(image, width, new Rect(f.left, f.top + f.height() * 3 / 10, f.right, f.top + f.height() / 2));
            darkest = Math.min(darkest, band);
            lightest = Math.max(lightest, band);
        }
        boolean blink = lightest - darkest > 40;
        LivenessResult result = new LivenessResult();
        result.setLivenessDiagnostic(blink ? LivenessDiagnostic.LivenessDetected : LivenessDiagnostic.NotRated);
        result.setPenalty(blink ? 0 : 1);
        return result;
    }

    /**
     * Head-move liveness over the frames extracted since the stabilization began: detected when
     * the face box moved by a quarter of its width from where it first was. The result carries
     * the best-scored frame's template and that frame's index among them.
     */
    public synchronized ExtractionResult evaluateLivenessHMCC() throws ExtractorException {
        ExtractionResult first = null, best = null;
        float reach = 0;
        ExtractionResult result = new ExtractionResult();
        for (int i = 0; i < stream.size(); i++) {
            ExtractionResult r = stream.get(i);
            if (!r.faceAvailable)
                continue;
            if (first == null)
                first = r;
            float dx = r.face.exactCenterX() - first.face.exactCenterX();
            float dy = r.face.exactCenterY() - first.face.exactCenterY();
            reach = Math.max(reach, (float) Math.sqrt(dx * dx + dy * dy) / first.face.width());
            if (best == null || r.facialScore > best.facialScore) {
                best = r;
                result.livenessImageIndex = i;
            }
        }
        if (best != null) {
            result.setTemplate(best.getTemplate());
            result.setTemplateRaw(best.getTemplateRaw());
            result.setTemplateInfo(best.getTemplateInfo());
        }
        result.livenessDiagnostic = reach >= 0.25f ? LivenessDiagnostic.LivenessDetected : LivenessDiagnostic.NotRated;
        return result;
    }

    private static ExtractionResult analyse(ImageFormat format, byte[] data, int width, int height, int rotation) throws ImagingException {
        if (format != ImageFormat.YUV_NV21 || data == null || width <= 0 || height <= 0 || data.length < width * height)
            throw new ImagingException("Not an NV21 frame of " + width + "x" + height);
        int left = width, top = height, right = -1, bottom = -1, count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((data[y * width + x] & 0xff) >= BRIGHT) {
                    count++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        ExtractionResult result = new ExtractionResult();
        // A frame with no bright region is a good sample with no face in it.
        result.sampleDiagnostic = SampleDiagnostic.Ok;
        if (count < width * height / 100)
            return result;

        Rect face = new Rect(left, top, right + 1, bottom + 1);
        result.faceAvailable = true;
        result.validPatterns = 1;
        result.face = face;
        result.leftEye = upright(face, rotation, 0.3f, 0.4f);
        result.rightEye = upright(face, rotation, 0.7f, 0.4f);
        float size = Math.max(face.width() / (float) width, face.height() / (float) height);
        if (size > 0.9f)
            result.sampleDiagnostic = SampleDiagnostic.FaceTooClose;
        else if (size < 0.15f)
            result.sampleDiagnostic = SampleDiagnostic.FaceTooFar;
        result.yaw = 45f * (face.exactCenterX() - width / 2f) / (width / 2f);
        result.pitch = 45f * (face.exactCenterY() - height / 2f) / (height / 2f);

        float inside = mean(data, width, face);
        long all = 0;
        for (int i = 0; i < width * height; i++)
            all += data[i] & 0xff;
        int outsideCount = width * height - face.width() * face.height();
        float outside = outsideCount > 0 ? (all - inside * face.width() * face.height()) / outsideCount : 0;
        result.facialScore = Math.max(0, inside - outside) / 255f;
        result.facialScoreDiagnostic = result.facialScore >= 0.25f ? 0 : 1;
        return result;
    }

    /** The point at (u, v) of the face box seen upright, in the frame's own coordinates. */
    private static Point upright(Rect f, int rotation, float u, float v) {
        float x = u, y = v;
        switch (((rotation / 90) % 4 + 4) % 4) {
            case 1: x = v; y = 1 - u; break;
            case 2: x = 1 - u; y = 1 - v; break;
            case 3: x = 1 - v; y = u; break;
        }
        return new Point(f.left + Math.round(x * f.width()), f.top + Math.round(y * f.height()));
    }

    private static float mean(byte[] data, int width, Rect r) {
        long sum = 0;
        for (int y = r.top; y < r.bottom; y++)
            for (int x = r.left; x < r.right; x++)
                sum += data[y * width + x] & 0xff;
        return r.isEmpty() ? 0 : sum / (float) (r.width() * r.height());
    }

    private static byte[] grid(byte[] data, int width, Rect f, int n) {
        byte[] cells = new byte[n * n];
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                Rect cell = new Rect(f.left + f.width() * i / n, f.top + f.height() * j / n,
                        f.left + f.width() * (i + 1) / n, f.top + f.height() * (j + 1) / n);
                cells[j * n + i] = (byte) Math.round(mean(data, width, cell));
            }
        }
        return cells;
    }
}
