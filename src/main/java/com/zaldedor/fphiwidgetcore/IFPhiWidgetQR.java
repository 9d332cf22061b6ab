package com.zaldedor.fphiwidgetcore;

/**
 * Decides whether a QR code read by the widget is one it accepts.
 */
public interface IFPhiWidgetQR {
    boolean isValidQR(String qr);
}
