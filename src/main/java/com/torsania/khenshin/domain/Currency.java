/*
 * A payment's currency: its code, the symbols written left and right of an amount and the number
 * of decimal places shown.
 */
package com.torsania.khenshin.domain;

import java.io.Serializable;

public class Currency implements Serializable {

    private String code;
    private String symbolLeft;
    private String symbolRight;
    private int decimalPlaces;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSymbolLeft() {
        return symbolLeft;
    }

    public void setSymbolLeft(String symbolLeft) {
        this.symbolLeft = symbolLeft;
    }

    public String getSymbolRight() {
        return symbolRight;
    }

    public void setSymbolRight(String symbolRight) {
        this.symbolRight = symbolRight;
    }

    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    public void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }
}
