/*
 * Stand-in for the recognizer SDK's BarcodeDriverLicenseDetailedInfo (com.microblink.blinkid, not
 * served): the driving-licence fields of a barcode. Nothing here reads one, so no instance is
 * made.
 */
package com.microblink.blinkid.entities.recognizers.blinkid.generic.barcode;

public interface BarcodeDriverLicenseDetailedInfo {
    String getRestrictions();
    String getEndorsements();
    String getVehicleClass();
    String getConditions();
    BarcodeVehicleClassInfo[] getVehicleClassesInfo();
}
