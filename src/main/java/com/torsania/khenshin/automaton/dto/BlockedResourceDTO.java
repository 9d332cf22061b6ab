/*
 * Wraps a single string value for a blocked resource.
 */
package com.torsania.khenshin.automaton.dto;

public class BlockedResourceDTO {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
