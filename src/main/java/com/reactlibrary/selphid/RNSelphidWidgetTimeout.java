/*
 * Maps timeout keys to the widget's WidgetTimeout values, from Short to VeryLong. Each constant
 * stores a key such as timeout_medium, returned by getName, and overrides getWidgetTimeout to
 * return its matching value.
 */
package com.reactlibrary.selphid;

import com.zaldedor.fphiselphidwidgetcore.WidgetTimeout;

public enum RNSelphidWidgetTimeout {
    TIMEOUT_SHORT("timeout_short") {
        @Override
        public WidgetTimeout getWidgetTimeout() {
            return WidgetTimeout.Short;
        }
    },
    TIMEOUT_MEDIUM("timeout_medium") {
        @Override
        public WidgetTimeout getWidgetTimeout() {
            return WidgetTimeout.Medium;
        }
    },
    TIMEOUT_LONG("timeout_long") {
        @Override
        public WidgetTimeout getWidgetTimeout() {
            return WidgetTimeout.Long;
        }
    },
    TIMEOUT_VERY_LONG("timeout_very_long") {
        @Override
        public WidgetTimeout getWidgetTimeout() {
            return WidgetTimeout.VeryLong;
        }
    };

    private final String name;

    RNSelphidWidgetTimeout(String n) {
        name = n;
    }

    public String getName() {
        return name;
    }

    /**
     * Abstract, so every constant must supply its own body; adding a constant without one fails to
     * compile.
     */
    public abstract WidgetTimeout getWidgetTimeout();
}
