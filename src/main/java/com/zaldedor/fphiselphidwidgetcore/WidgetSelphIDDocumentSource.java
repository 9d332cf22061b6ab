package com.zaldedor.fphiselphidwidgetcore;

/**
 * Where a field was read; toString is the middle part of a field key, e.g. "Front/MRZ/Issuer".
 */
public enum WidgetSelphIDDocumentSource {
    SOURCE_VIZ("VIZ"),
    SOURCE_MRZ("MRZ"),
    SOURCE_PDF417("PDF417"),
    SOURCE_BARCODE("BARCODE");

    private final String name;

    WidgetSelphIDDocumentSource(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
