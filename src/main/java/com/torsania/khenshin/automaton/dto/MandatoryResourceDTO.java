/*
 * Holds one package-visible string value with a getter and setter.
 */
package com.torsania.khenshin.automaton.dto;

public class MandatoryResourceDTO {
    String value;

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }
}
