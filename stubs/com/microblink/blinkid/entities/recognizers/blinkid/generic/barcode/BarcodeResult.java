/*
 * Stand-in for the recognizer SDK's BarcodeResult (com.microblink.blinkid, not served): the fields
 * read from the barcode of an identity document. Nothing here reads one, so no instance is made.
 */
package com.microblink.blinkid.entities.recognizers.blinkid.generic.barcode;

import com.microblink.blinkid.entities.recognizers.blinkbarcode.BarcodeType;
import com.microblink.blinkid.entities.recognizers.blinkid.generic.DateResult;
import com.microblink.blinkid.entities.recognizers.blinkid.idbarcode.BarcodeElements;

public interface BarcodeResult {
    boolean isEmpty();
    BarcodeType getBarcodeType();
    String getStringData();
    byte[] getRawData();
    String getAdditionalNameInformation();
    String getAddress();
    String getCity();
    String getDocumentAdditionalNumber();
    String getDocumentNumber();
    String getEmployer();
    String getFirstName();
    String getFullName();
    String getIssuingAuthority();
    String getJurisdiction();
    String getLastName();
    String getMaritalStatus();
    String getMiddleName();
    String getNationality();
    String getPersonalIdNumber();
    String getPlaceOfBirth();
    String getPostalCode();
    String getProfession();
    String getRace();
    String getReligion();
    String getResidentialStatus();
    String getSex();
    String getStreet();
    DateResult getDateOfBirth();
    DateResult getDateOfExpiry();
    DateResult getDateOfIssue();
    BarcodeDriverLicenseDetailedInfo getDriverLicenseDetailedInfo();
    BarcodeElements getExtendedElements();
}
