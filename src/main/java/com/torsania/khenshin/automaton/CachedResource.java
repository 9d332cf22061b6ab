/*
 * Pairs a MIME type and an encoding with an int resource id, all fixed at construction.
 */
package com.torsania.khenshin.automaton;

public class CachedResource {
    String mimeType;
    String encoding;
    int resourceId;

    public CachedResource(String mimeType, String encoding, int resourceId) {
        this.mimeType = mimeType;
        this.encoding = encoding;
        this.resourceId = resourceId;
    }
}
