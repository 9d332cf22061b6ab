/*
 * Plain data holder for a JavaScript library entry: lib id, id, name, comment and version number.
 * All are strings with matching accessors and no logic.
 */
package com.torsania.khenshin.automaton.dto;

public class JavascriptDTO {

    /**
     * libId is kept apart from id, and nothing here checks how the two relate.
     */
    private String libId;
    private String id;
    private String name;
    private String comment;
    private String versionNumber;

    public String getLibId() {
        return libId;
    }

    public void setLibId(String libId) {
        this.libId = libId;
    }



    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }
}
