/*
 * Stand-in for the recognizer SDK's AlphabetType (com.microblink.blinkid, not served): the
 * alphabets a field is read in.
 */
package com.microblink.blinkid.entities.recognizers.blinkid.generic;

public enum AlphabetType {
    Latin,
    Cyrillic,
    Arabic,
    Greek
}
