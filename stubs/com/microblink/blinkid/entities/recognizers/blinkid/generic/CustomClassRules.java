/*
 * Stand-in for the recognizer SDK's CustomClassRules (com.microblink.blinkid, not served): the
 * fields a document class must carry.
 */
package com.microblink.blinkid.entities.recognizers.blinkid.generic;

import com.microblink.blinkid.entities.recognizers.blinkid.generic.classinfo.Country;
import com.microblink.blinkid.entities.recognizers.blinkid.generic.classinfo.Region;
import com.microblink.blinkid.entities.recognizers.blinkid.generic.classinfo.Type;

/**
 * Kept but read by nothing here, so unlike in the SDK they change no result.
 */
public class CustomClassRules {

    private final Country country;
    private final Region region;
    private final Type type;
    private final DetailedFieldType[] detailedFieldTypes;

    public CustomClassRules(Country country, Region region, Type type, DetailedFieldType... detailedFieldTypes) {
        this.country = country;
        this.region = region;
        this.type = type;
        this.detailedFieldTypes = detailedFieldTypes;
    }
}
