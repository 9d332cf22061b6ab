/*
 * Holds three image references, small, medium and big, as plain strings with accessors;
 * MerchantDTO carries one of these for its images.
 */
package com.torsania.khenshin.automaton.dto;

public class ImagesDTO {

    private String small;

    private String medium;

    private String big;

    public String getSmall() {
        return small;
    }

    public void setSmall(String small) {
        this.small = small;
    }

    public String getMedium() {
        return medium;
    }

    public void setMedium(String medium) {
        this.medium = medium;
    }

    public String getBig() {
        return big;
    }

    public void setBig(String big) {
        this.big = big;
    }
}
