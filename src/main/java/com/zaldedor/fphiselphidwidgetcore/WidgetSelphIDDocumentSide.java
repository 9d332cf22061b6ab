/*
 * Names which side of a document is meant: its front or its back.
 */
package com.zaldedor.fphiselphidwidgetcore;

public enum WidgetSelphIDDocumentSide {
    DSFront,
    DSBack
}
