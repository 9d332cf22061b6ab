/*
 * Stand-in for the recognizer SDK's ClassInfo (com.microblink.blinkid, not served): the class a
 * document was recognized as. Nothing here reads one, so no instance is made.
 */
package com.microblink.blinkid.entities.recognizers.blinkid.generic.classinfo;

public interface ClassInfo {
    boolean isEmpty();
    Country getCountry();
    Region getRegion();
    Type getType();
    String getIsoAlpha2CountryCode();
    String getIsoAlpha3CountryCode();
}
