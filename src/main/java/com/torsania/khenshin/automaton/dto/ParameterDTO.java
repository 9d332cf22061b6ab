/*
 * A key and value pair of strings, each set on its own and stored without any check.
 */
package com.torsania.khenshin.automaton.dto;

public class ParameterDTO {

    private String key;

    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }


    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
