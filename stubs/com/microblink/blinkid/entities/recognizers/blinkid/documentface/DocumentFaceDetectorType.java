/*
 * Stand-in for the recognizer SDK's DocumentFaceDetectorType (com.microblink.blinkid, not served):
 * the document layouts the face recognizer looks for.
 */
package com.microblink.blinkid.entities.recognizers.blinkid.documentface;

public enum DocumentFaceDetectorType {
    IDENTITY_CARD_TD1,
    IDENTITY_CARD_TD2,
    PASSPORTS_AND_VISAS
}
