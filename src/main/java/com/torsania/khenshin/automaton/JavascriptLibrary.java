/*
 * Plain holder that pairs a stored library's metadata, copied from a JavascriptDTO at
 * construction, with its source code; the public fields are never refreshed from the DTO
 * afterwards.
 */
package com.torsania.khenshin.automaton;

import com.torsania.khenshin.automaton.dto.JavascriptDTO;

public class JavascriptLibrary {
    public String libId;
    public String id;
    public String name;
    public String comment;
    public String versionNumber;
    public String code;

    public JavascriptLibrary(JavascriptDTO localLibrary, String code) {
        this.libId = localLibrary.getLibId();
        this.id = localLibrary.getId();
        this.name = localLibrary.getName();
        this.comment = localLibrary.getComment();
        this.versionNumber = localLibrary.getVersionNumber();
        this.code = code;
    }
}
