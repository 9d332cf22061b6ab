/*
 * Stand-in for the recognizer SDK's DriverLicenseDetailedInfo (com.microblink.blinkid, not
 * served): the driving-licence fields of the visual zone. Nothing here reads one, so no instance
 * is made.
 */
package com.microblink.blinkid.entities.recognizers.blinkid.generic.viz;

import com.microblink.blinkid.entities.recognizers.blinkid.generic.StringResult;

public interface DriverLicenseDetailedInfo {
    StringResult getConditions();
    StringResult getEndorsements();
    StringResult getRestrictions();
    StringResult getVehicleClass();
}
