/*
 * The configuration's scan mode, SMGeneric by default; its parcel carries the ordinal, so the
 * order matters.
 */
package com.zaldedor.fphiselphidwidgetcore;

public enum WidgetSelphIDScanMode {
    SMGeneric,
    SMSearch,
    SMSpecific
}
