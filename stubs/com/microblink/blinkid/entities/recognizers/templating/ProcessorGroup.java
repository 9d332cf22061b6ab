/*
 * Stand-in for the recognizer SDK's ProcessorGroup (com.microblink.blinkid, not served):
 * processors that work on one part of a detected document.
 */
package com.microblink.blinkid.entities.recognizers.templating;

import android.graphics.Bitmap;

import com.microblink.blinkid.entities.processors.Processor;
import com.microblink.blinkid.entities.recognizers.templating.dewarpPolicies.DPIBasedDewarpPolicy;
import com.microblink.blinkid.geometry.Rectangle;

public class ProcessorGroup {

    private final Rectangle location;
    private final DPIBasedDewarpPolicy dewarpPolicy;
    private final Processor<?>[] processors;

    public ProcessorGroup(Rectangle location, DPIBasedDewarpPolicy dewarpPolicy, Processor<?>... processors) {
        this.location = location;
        this.dewarpPolicy = dewarpPolicy;
        this.processors = processors;
    }

    /**
     * Cuts this group's part out of the document and hands it to each processor.
     */
    void process(Bitmap document) {
        int x = Math.round(location.getX() * document.getWidth());
        int y = Math.round(location.getY() * document.getHeight());
        int width = Math.min(Math.round(location.getWidth() * document.getWidth()), document.getWidth() - x);
        int height = Math.min(Math.round(location.getHeight() * document.getHeight()), document.getHeight() - y);
        Bitmap part = Bitmap.createBitmap(document, x, y, width, height);
        for (Processor<?> processor : processors) {
            processor.process(part);
        }
    }
}
