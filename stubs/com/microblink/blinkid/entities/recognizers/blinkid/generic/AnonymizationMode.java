/*
 * Stand-in for the recognizer SDK's AnonymizationMode (com.microblink.blinkid, not served): how
 * read fields are masked.
 */
package com.microblink.blinkid.entities.recognizers.blinkid.generic;

public enum AnonymizationMode {
    None,
    ImageOnly,
    ResultFieldsOnly,
    FullResult
}
