package com.zaldedor.fphiwidgetcore;

import android.graphics.Bitmap;

import com.zaldedor.sdk.extractor.ExtractionResult;

/**
 * Class to save captured images with associated information.
 */
public class FPhiImage {


    private Bitmap image;
    /**
     * The array always has one slot, filled at index 0 by the full constructor.
     */
    ExtractionResult[] detectResults;
    long timeDetect;
    int rotation;
    private int width;
    private int height;
    private Bitmap.Config format;

    /**
     * Leaves detectResults null, so getDetectResult throws NullPointerException on an instance
     * built this way.
     */
    public FPhiImage() {}

    /**
     * Construction.
     * @param image The captured image.
     * @param detectResults Share information of the detection.
     * @param timeDetect Time to detect a face.
     * @param rotation Rotation of image.
     */
    public FPhiImage(Bitmap image, ExtractionResult detectResults, long timeDetect,int rotation) {

        this.image         = image;
        this.detectResults = new ExtractionResult[1];
        this.detectResults[0]   = detectResults;
        this.timeDetect    = timeDetect;
        this.rotation      = rotation;
        // Width, height and config are read once from the bitmap, which must be non-null. The
        // setters change only these fields, never the bitmap.
        this.width         = image.getWidth();
        this.height        = image.getHeight();
        this.format        = image.getConfig();
    }
    /**
     * Returns only the first entry of the array.
     */
    public ExtractionResult getDetectResult(){ return detectResults[0];}
    /**
     * Get the format image
     * @return format
     */
    public Bitmap.Config getFormat() { return format; }
    /**
     * Get the height image
     * @return height
     */
    public int getHeight() {
        return height;
    }
    /**
     * Get the image
     * @return image
     */
    public Bitmap getImage(){return image;}
    /**
     * Get the rotation image
     * @return rotation
     */
    public int getRotation() {
        return rotation;
    }
    public long getTimeDetect(){ return timeDetect; }

    /**
     * Get the width image
     * @return width
     */
    public int getWidth() {
        return width;
    }
    public void setFormat(Bitmap.Config format) { this.format = format; }
    public void setHeight(int height) {
        this.height = height;
    }
    public void setWidth(int width) {
        this.width = width;
    }
}
