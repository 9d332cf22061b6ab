/*
 * Stand-in for the recognizer SDK's DocumentSpecificationPreset (com.microblink.blinkid, not
 * served): the document sizes a detector looks for.
 */
package com.microblink.blinkid.entities.detectors.quad.document;

public enum DocumentSpecificationPreset {
    DOCUMENT_SPECIFICATION_PRESET_ID1_CARD,
    DOCUMENT_SPECIFICATION_PRESET_ID2_CARD
}
