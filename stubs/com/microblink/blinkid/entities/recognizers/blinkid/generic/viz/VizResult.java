/*
 * Stand-in for the recognizer SDK's VizResult (com.microblink.blinkid, not served): the fields
 * read from the visual zone of a side. Nothing here reads one, so no instance is made.
 */
package com.microblink.blinkid.entities.recognizers.blinkid.generic.viz;

import com.microblink.blinkid.entities.recognizers.blinkid.generic.DateResult;
import com.microblink.blinkid.entities.recognizers.blinkid.generic.StringResult;

public interface VizResult {
    StringResult getAdditionalAddressInformation();
    StringResult getAdditionalNameInformation();
    StringResult getAdditionalPersonalIdNumber();
    StringResult getAddress();
    StringResult getBloodType();
    StringResult getDocumentAdditionalNumber();
    StringResult getDocumentNumber();
    StringResult getDocumentOptionalAdditionalNumber();
    StringResult getDocumentSubtype();
    StringResult getEmployer();
    StringResult getFathersName();
    StringResult getFirstName();
    StringResult getFullName();
    StringResult getIssuingAuthority();
    StringResult getLastName();
    StringResult getLocalizedName();
    StringResult getMaritalStatus();
    StringResult getMothersName();
    StringResult getNationality();
    StringResult getPersonalIdNumber();
    StringResult getPlaceOfBirth();
    StringResult getProfession();
    StringResult getRace();
    StringResult getReligion();
    StringResult getRemarks();
    StringResult getResidencePermitType();
    StringResult getResidentialStatus();
    StringResult getSex();
    StringResult getSponsor();
    StringResult getVisaType();
    DateResult getDateOfBirth();
    DateResult getDateOfExpiry();
    DateResult getDateOfIssue();
    DriverLicenseDetailedInfo getDriverLicenseDetailedInfo();
}
