/*
 * Maps scan-mode keys to the widget's scan modes: each constant holds a lowercase key, returned by
 * getName, and overrides getScanMode to return its matching WidgetSelphIDScanMode value.
 */
package com.reactlibrary.selphid;

import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDScanMode;

public enum RNSelphidScanMode {
    SM_GENERIC("generic") {
        @Override
        public WidgetSelphIDScanMode getScanMode() {
            return WidgetSelphIDScanMode.SMGeneric;
        }

    },
    SM_SEARCH("search") {
        @Override
        public WidgetSelphIDScanMode getScanMode() {
            return WidgetSelphIDScanMode.SMSearch;
        }
    },
    SM_SPECIFIC("specific") {
        @Override
        public WidgetSelphIDScanMode getScanMode() {
            return WidgetSelphIDScanMode.SMSpecific;
        }
    };

    /**
     * getName returns this key rather than the constant name, so "generic", not "SM_GENERIC".
     */
    private final String name;

    RNSelphidScanMode(String n) {
        name = n;
    }

    public String getName() {
        return name;
    }

    public abstract WidgetSelphIDScanMode getScanMode();
}
