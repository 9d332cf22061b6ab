/*
 * Stand-in for the recognizer SDK's MrzResult (com.microblink.blinkid, not served): the fields of
 * a machine-readable zone. Nothing here reads one, so no instance is made.
 */
package com.microblink.blinkid.entities.recognizers.blinkid.mrtd;

import com.microblink.blinkid.entities.recognizers.blinkid.generic.DateResult;

public interface MrzResult {
    boolean isMrzParsed();
    boolean isMrzVerified();
    String getMrzText();
    String getSanitizedDocumentCode();
    String getSanitizedIssuer();
    String getSanitizedDocumentNumber();
    String getSanitizedOpt1();
    String getSanitizedOpt2();
    String getSanitizedNationality();
    String getGender();
    String getPrimaryId();
    String getSecondaryId();
    DateResult getDateOfBirth();
    DateResult getDateOfExpiry();
}
