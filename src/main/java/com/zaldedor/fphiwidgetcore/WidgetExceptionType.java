package com.zaldedor.fphiwidgetcore;

/**
 * Kinds of widget exception {@link WidgetException}. Each is parceled as its code, its position
 * here.
 */
public enum WidgetExceptionType {

    /// <summary>
    /// An error of no known kind.
    /// </summary>
    Unknown;

    /**
     * Get the code of a type; a missing type has the code -1, which getEnum does not map.
     */
    public static int getValue(WidgetExceptionType type) {
        return type != null ? type.ordinal() : -1;
    }

    /**
     * Get the type of a code, or null when no type has it.
     */
    public static WidgetExceptionType getEnum(int value) {
        return value >= 0 && value < values().length ? values()[value] : null;
    }
}
