/*
 * A bank the payer can pay from, with the message shown when it is picked.
 */
package com.torsania.khenshin.domain;

import java.io.Serializable;

public class Bank implements Serializable {

    private Integer id;
    private String name;
    private String message;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }
}
