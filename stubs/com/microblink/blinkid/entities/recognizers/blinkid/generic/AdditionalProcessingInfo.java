/*
 * Stand-in for the recognizer SDK's AdditionalProcessingInfo (com.microblink.blinkid, not served):
 * what the processing of a side left out.
 */
package com.microblink.blinkid.entities.recognizers.blinkid.generic;

public class AdditionalProcessingInfo {

    private final FieldType[] missingMandatoryFields;

    public AdditionalProcessingInfo(FieldType[] missingMandatoryFields) {
        this.missingMandatoryFields = missingMandatoryFields;
    }

    public FieldType[] getMissingMandatoryFields() {
        return missingMandatoryFields;
    }
}
