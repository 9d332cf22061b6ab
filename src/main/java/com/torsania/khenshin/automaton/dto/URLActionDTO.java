/*
 * Holds a single address string, read and written through a plain getter and setter.
 */
package com.torsania.khenshin.automaton.dto;

public class URLActionDTO {
    private String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
