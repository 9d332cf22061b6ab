/*
 * Stand-in for the recognizer SDK's BarcodeElements (com.microblink.blinkid, not served): the
 * elements of an identity-document barcode. Nothing here reads one, so no instance is made.
 */
package com.microblink.blinkid.entities.recognizers.blinkid.idbarcode;

public interface BarcodeElements {
    String getValue(BarcodeElementKey key);
}
