package com.zaldedor.fphiselphidwidgetcore;

/**
 * Why a capture ended. getValue and getEnum give the code that travels in a parcel.
 */
public enum WidgetExceptionType {
    None(0),
    Unknown(1),
    StoppedManually(2),
    Timeout(3),
    CameraPermissionDenied(4),
    SettingsPermissionDenied(5),
    HardwareError(6),
    ExtractionLicenseError(7),
    UnexpectedCaptureError(8),
    ControlNotInitializedError(9),
    BadExtractorConfiguration(10);

    private final int value;

    WidgetExceptionType(int value) {
        this.value = value;
    }

    /**
     * A null type gives Unknown's code.
     */
    public static int getValue(WidgetExceptionType type) {
        return type == null ? Unknown.value : type.value;
    }

    /**
     * An unknown code gives null.
     */
    public static WidgetExceptionType getEnum(int value) {
        for (WidgetExceptionType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
