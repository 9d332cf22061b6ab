/*
 * Stand-in for the recognizer SDK's TemplatingClass (com.microblink.blinkid, not served): the
 * processor groups run on a detected document.
 */
package com.microblink.blinkid.entities.recognizers.templating;

import android.graphics.Bitmap;

public class TemplatingClass {

    private ProcessorGroup[] classificationProcessorGroups = new ProcessorGroup[0];
    private ProcessorGroup[] nonClassificationProcessorGroups = new ProcessorGroup[0];

    public void setClassificationProcessorGroups(ProcessorGroup... groups) {
        classificationProcessorGroups = groups;
    }

    public void setNonClassificationProcessorGroups(ProcessorGroup... groups) {
        nonClassificationProcessorGroups = groups;
    }

    /**
     * Runs every group on the document.
     */
    public void process(Bitmap document) {
        for (ProcessorGroup group : classificationProcessorGroups) {
            group.process(document);
        }
        for (ProcessorGroup group : nonClassificationProcessorGroups) {
            group.process(document);
        }
    }
}
