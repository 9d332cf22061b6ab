/*
 * Stand-in for the recognizer SDK's DocumentSpecification (com.microblink.blinkid, not served):
 * the shape of the document a detector looks for.
 */
package com.microblink.blinkid.entities.detectors.quad.document;

public class DocumentSpecification {

    private final float aspectRatio;

    private DocumentSpecification(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * ID1 cards are 85.6 x 54 mm, ID2 cards 105 x 74 mm.
     */
    public static DocumentSpecification createFromPreset(DocumentSpecificationPreset preset) {
        if (preset == DocumentSpecificationPreset.DOCUMENT_SPECIFICATION_PRESET_ID1_CARD) {
            return new DocumentSpecification(85.6f / 54f);
        }
        return new DocumentSpecification(105f / 74f);
    }

    public float getAspectRatio() {
        return aspectRatio;
    }
}
