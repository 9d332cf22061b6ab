package com.zaldedor.fphiwidgetcore;

import android.content.Context;

import com.zaldedor.fphiselphidwidgetcore.FPhiSelphIDUtils;
import com.zaldedor.sdk.extractor.ExtractionResult;
import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.imaging.ImageFormat;

/**
 * Params when extraction is called raw images.
 * <p><ul>
 * <li> ExtractImageData : Raw image buffer.
 * <li> Width : Image width.
 * <li> Height : Image height.
 * <li> Rotation : Rotation of image.
 * <li> ImageFormat : Image format {@link ImageFormat}.
 * <li> ExtractionResult : Extraction result obtained in captured image.{@link ExtractionResult}.
 * <li> Time : Time obtained to calculate extraction.
 */
public class ExtractParams {

    private byte[] extractImageData;
    private ExtractionResult extractionResult;
    private int extractRotation;

    private int width;
    private int height;
    private long time;
    private ImageFormat format;


    /**
     * Construction.
     * @param context The context (not used).
     * @param extractImageData Raw image buffer.
     * @param time Time obtained to calculate extraction.
     * @param extractRotation Rotation of image.
     * @param width Image width.
     * @param height Image height.
     */
    public ExtractParams(Context context,byte[] extractImageData,long time,int extractRotation,int width,int height)
    {
        // Cloning the buffer means later writes to the caller's array do not change this object. A
        // null buffer throws NullPointerException here.
        this.extractImageData = extractImageData.clone();
        // This constructor never has an extraction result, so getExtractionResult returns null
        // until setExtractionResult is called.
        extractionResult = null;
        this.extractRotation = extractRotation;
        this.width = width;
        this.height = height;
        this.time = time;
        // The format is always NV21 for this constructor. Buffers in any other format must use the
        // constructor that takes an ImageFormat.
        format = ImageFormat.YUV_NV21;

    }
    /**
     * Construction.
     * @param bufferCaptured Raw image buffer.
     * @param extractionResult Extraction result obtained in captured image.{@link ExtractionResult}.
     * @param time Time obtained to calculate extraction.
     * @param rotation Rotation of image.
     * @param width Image width.
     * @param height Image height.
     * @param format Image format {@link ImageFormat}.
     */
    public ExtractParams(byte[] bufferCaptured,ExtractionResult extractionResult,long time,int rotation,int width,int height, ImageFormat format)
    {
        // The buffer is copied here as well. A null bufferCaptured throws NullPointerException.
        this.extractImageData = bufferCaptured.clone();
        this.extractionResult = extractionResult;
        extractRotation = rotation;

        this.width = width;
        this.height = height;

        this.time = time;
        this.format = format;

    }
    /**
     * Leaves the buffer, result and format null, and rotation, width, height and time at zero.
     */
    public ExtractParams() {}

    /**
     * Get the raw image buffer captured.
     * @return The raw image buffer.
     */
    public byte[] getExtractImageData() { return extractImageData; }
    /**
     * Get the rotation image to extract.
     * @return The rotation image to extract.
     */
    public int getExtractRotation() { return extractRotation;}
    /**
     * Get the detection extract information
     * @return The detection extract information
     */
    public ExtractionResult getExtractionResult() { return extractionResult; }
    /**
     * Get the image format object type {@link ImageFormat}.
     * @return the image format object.
     */
    public ImageFormat getFormat() { return format; }
    /**
     * Get the height image
     * @return height
     */
    public int getHeight() { return height; }
    /**
     * Get the time extraction process.
     * @return Time extraction process.
     */
    public long getTime() {
        return time;
    }
    /**
     * Get the width image.
     * @return width image
     */
    public int getWidth() {
        return width;
    }

    /**
     * Turns the image into the engine's upright form: the NV21 buffer is turned clockwise by its
     * rotation, so a quarter turn swaps width and height, and the rotation becomes 0.
     * @param context The context (not used).
     * @throws ExtractorException When the image is not NV21.
     */
    public void normalize(Context context) throws ExtractorException {
        if (format != ImageFormat.YUV_NV21)
            throw new ExtractorException("InvalidImageFormat", "Only NV21 images are normalized, not " + format);
        int quarterTurns = ((extractRotation / 90) % 4 + 4) % 4;
        extractImageData = FPhiSelphIDUtils.rotateNV21(extractImageData, width, height, quarterTurns);
        if (quarterTurns % 2 == 1) {
            int oldWidth = width;
            width = height;
            height = oldWidth;
        }
        extractRotation = 0;
    }

    /**
     * Stores the array as given, without the copy the constructors make, so later writes by the
     * caller are visible here.
     */
    public void setExtractImageData(byte[] extractImageData) { this.extractImageData = extractImageData; }
    public void setExtractRotation(int extractRotation) { this.extractRotation = extractRotation; }
    public void setExtractionResult(ExtractionResult extractionResult) { this.extractionResult = extractionResult; }
    public void setFormat(ImageFormat format) { this.format = format; }
    public void setHeight(int height) { this.height = height; }
    public void setTime(long time) { this.time = time; }
    public void setWidth(int width) { this.width = width; }
}
