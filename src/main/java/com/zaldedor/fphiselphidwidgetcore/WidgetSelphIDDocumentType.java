package com.zaldedor.fphiselphidwidgetcore;

/**
 * The kind of document to capture. The order is part of the result's parcel format (ordinals).
 */
public enum WidgetSelphIDDocumentType {
    DTIDCard,
    DTPassport,
    DTDriversLicense,
    DTForeignCard,
    DTVisa,
    DTCreditCard,
    DTCustom
}
