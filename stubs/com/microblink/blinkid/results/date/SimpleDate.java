/*
 * Stand-in for the recognizer SDK's SimpleDate (com.microblink.blinkid, not served): a date as
 * read, each part 0 when absent.
 */
package com.microblink.blinkid.results.date;

public class SimpleDate {

    private final int day;
    private final int month;
    private final int year;

    public SimpleDate(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }
}
