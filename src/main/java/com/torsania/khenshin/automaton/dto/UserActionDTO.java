/*
 * Holds one message string, exposed only through a plain getter and setter.
 */
package com.torsania.khenshin.automaton.dto;

public class UserActionDTO {


    private String message;


    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
