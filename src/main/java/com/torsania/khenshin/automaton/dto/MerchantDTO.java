/*
 * Pairs a merchant name with an ImagesDTO holding its small, medium and big images; plain
 * accessors, no logic.
 */
package com.torsania.khenshin.automaton.dto;

public class MerchantDTO {

    private String name;

    private ImagesDTO images;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ImagesDTO getImages() {
        return images;
    }

    public void setImages(ImagesDTO images) {
        this.images = images;
    }
}
