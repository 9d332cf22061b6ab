/*
 * Maps the four timeout levels to the integers 0 to 3 and back; getEnum turns any other integer,
 * such as 7 or -1, into Short.
 */
package com.zaldedor.fphiselphidwidgetcore;

public enum WidgetTimeout {
    Short(0),
    Medium(1),
    Long(2),
    VeryLong(3);

    private final int value;

    WidgetTimeout(int value) {
        this.value = value;
    }

    public static WidgetTimeout getEnum(int value) {
        switch (value) {
            case 0:
                return Short;
            case 1:
                return Medium;
            case 2:
                return Long;
            case 3:
                return VeryLong;
        }

        return Short;
    }

    /**
     * Passing null throws a NullPointerException when the value field is read.
     */
    public static int getValue(com.zaldedor.fphiselphidwidgetcore.WidgetTimeout result) {
        return result.value;
    }
}
