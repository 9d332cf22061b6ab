/*
 * Wraps one document extractor instance created per holder, plus a static check of an image type
 * string.
 */
package com.zaldedor.fphiselphidwidgetcore;

import android.util.Log;

public class DocumentExtractorHolder {

    static public boolean isMbType (String imageType) {
        // A null imageType throws NullPointerException here.
        if (imageType.equals("MB")) {
            return true;
        }
        return false;
    }

    private final IFPhiDocumentExtractor extractor = new BlinkIdDocumentExtractor();

    public DocumentExtractorHolder(String serverUrl){
        Log.i("<SelphID>", "Getting V1");
    }

    public IFPhiDocumentExtractor getExtractor() {
        return extractor;
    }

}
