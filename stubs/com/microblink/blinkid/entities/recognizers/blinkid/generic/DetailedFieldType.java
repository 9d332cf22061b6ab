/*
 * Stand-in for the recognizer SDK's DetailedFieldType (com.microblink.blinkid, not served): a
 * field in one alphabet.
 */
package com.microblink.blinkid.entities.recognizers.blinkid.generic;

public class DetailedFieldType {

    private final FieldType fieldType;
    private final AlphabetType alphabetType;

    public DetailedFieldType(FieldType fieldType, AlphabetType alphabetType) {
        this.fieldType = fieldType;
        this.alphabetType = alphabetType;
    }
}
