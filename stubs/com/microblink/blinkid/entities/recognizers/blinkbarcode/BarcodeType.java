/*
 * Stand-in for the recognizer SDK's BarcodeType (com.microblink.blinkid, not served): the
 * symbologies a barcode is read in.
 */
package com.microblink.blinkid.entities.recognizers.blinkbarcode;

public enum BarcodeType {
    None,
    QRCode,
    EAN8,
    EAN13,
    Code39,
    Code128,
    PDF417
}
