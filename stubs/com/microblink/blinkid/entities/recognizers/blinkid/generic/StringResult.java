/*
 * Stand-in for the recognizer SDK's StringResult (com.microblink.blinkid, not served): a text
 * field as read, in each alphabet. Nothing here reads one, so no instance is made.
 */
package com.microblink.blinkid.entities.recognizers.blinkid.generic;

public interface StringResult {
    boolean isEmpty();
    String value();
    String value(AlphabetType alphabetType);
}
