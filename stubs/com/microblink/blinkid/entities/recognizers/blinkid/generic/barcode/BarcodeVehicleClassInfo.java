/*
 * Stand-in for the recognizer SDK's BarcodeVehicleClassInfo (com.microblink.blinkid, not served):
 * one vehicle class of a driving-licence barcode. Nothing here reads one, so no instance is made.
 */
package com.microblink.blinkid.entities.recognizers.blinkid.generic.barcode;

import com.microblink.blinkid.entities.recognizers.blinkid.generic.DateResult;

public interface BarcodeVehicleClassInfo {
    String getVehicleClass();
    String getLicenceType();
    DateResult getEffectiveDate();
    DateResult getExpiryDate();
}
