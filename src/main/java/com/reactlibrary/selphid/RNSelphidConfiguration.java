/*
 * Turns what JavaScript passed to a capture into a WidgetSelphIDConfiguration.
 * createWidgetConfiguration sets the fields that come as separate arguments first, then walks the
 * map's entries and converts each known key. scanMode and timeout find a name in their enums and
 * throw when nothing matches. Each call also sets a new RNSelphidEventListener on the
 * WidgetPersistentData singleton before returning the configuration.
 */
package com.reactlibrary.selphid;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.zaldedor.fphiselphidwidgetcore.WidgetPersistentData;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDConfiguration;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDDocumentType;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDScanMode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the widget's configuration from what JavaScript passed to a capture, and routes the
 * widget's events to the log model.
 */
public class RNSelphidConfiguration {

    /** The configuration keys that pass straight to the extraction's setup. */
    private static final List<String> EXTRACTION_OPTIONS = Arrays.asList(
            "Face", "MRZ", "PDF417", "Barcode", "AllowAnyDocument", "CreditCard", "Verifications", "Viz");

    /**
     * bundle is the widget's resource bundle (empty: the default one). The map may hold "license",
     * "documentType" (DTIDCard, DTPassport, ...), "scanMode" (generic, search, specific),
     * "country", "documentVersion", "timeout" (timeout_short ... timeout_very_long), "locale",
     * "cameraId" and the extraction options (Face, MRZ, PDF417, Barcode, ...); other keys are
     * left alone. An unknown type, scan mode or timeout throws IllegalArgumentException.
     */
    public static WidgetSelphIDConfiguration createWidgetConfiguration(String bundle, String initialMessageType, String showProgress,
                                                                       String showStatus, ReadableMap config, Activity activity,
                                                                       ReactApplicationContext reactContext) {
        WidgetSelphIDConfiguration configuration = new WidgetSelphIDConfiguration();
        // A null or empty bundle leaves resourcesPath at the configuration's default.
        if (bundle != null && !bundle.isEmpty()) {
            configuration.resourcesPath = bundle;
        }
        if (initialMessageType != null && !initialMessageType.isEmpty()) {
            // Must be a whole number in text; "abc" throws NumberFormatException out of this
            // method.
            configuration.initialMessageType = Integer.parseInt(initialMessageType);
        }
        // Only "false", in any case, turns these off; null or any other text turns them on, so
        // "FALSE" gives false and null gives true.
        configuration.showProgress = !"false".equalsIgnoreCase(showProgress);
        configuration.showStatus = !"false".equalsIgnoreCase(showStatus);
        // The device's first locale is the default; a "locale" key in the map overrides it,
        // because the loop below runs afterwards.
        configuration.locale = activity.getResources().getConfiguration().getLocales().get(0).getLanguage();

        // A null map is treated as an empty one, so only the fields set above apply.
        HashMap<String, Object> values = config != null ? config.toHashMap() : new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // Every value is read as text: a null becomes "null", and JavaScript numbers arrive as
            // Double, so 2 becomes "2.0".
            String value = String.valueOf(entry.getValue());
            switch (entry.getKey()) {
                case "license":
                    configuration.license = value;
                    break;
                case "documentType":
                    // valueOf needs the exact constant name, such as "DTPassport"; any other text
                    // throws IllegalArgumentException.
                    configuration.documentType = WidgetSelphIDDocumentType.valueOf(value);
                    break;
                case "scanMode":
                    configuration.scanMode = scanMode(value);
                    break;
                case "country":
                    configuration.country = value;
                    break;
                case "documentVersion":
                    configuration.documentVersion = value;
                    break;
                case "timeout":
                    configuration.timeout = timeout(value).getWidgetTimeout();
                    break;
                case "locale":
                    configuration.locale = value;
                    break;
                case "cameraId":
                    // Parsing as a double first accepts the "2.0" form of a JavaScript number, and
                    // the cast then gives 2.
                    configuration.cameraId = (int) Double.parseDouble(value);
                    break;
                default:
                    // Keys are matched case-sensitively; a key that is neither known above nor in
                    // the list is ignored.
                    if (EXTRACTION_OPTIONS.contains(entry.getKey())) {
                        // The option is stored as text, so a JavaScript true is passed on as
                        // "true".
                        configuration.extractionOptions.put(entry.getKey(), value);
                    }
                    break;
            }
        }

        WidgetPersistentData.getInstance().setIFPhiWidgetSelphIDEventListener(new RNSelphidEventListener());
        return configuration;
    }

    /**
     * Exact, case-sensitive search by name; the first mode whose name matches wins.
     */
    private static WidgetSelphIDScanMode scanMode(String name) {
        for (RNSelphidScanMode mode : RNSelphidScanMode.values()) {
            if (mode.getName().equals(name)) {
                return mode.getScanMode();
            }
        }
        throw new IllegalArgumentException("Unknown scanMode '" + name + "'");
    }

    private static RNSelphidWidgetTimeout timeout(String name) {
        for (RNSelphidWidgetTimeout timeout : RNSelphidWidgetTimeout.values()) {
            if (timeout.getName().equals(name)) {
                return timeout;
            }
        }
        throw new IllegalArgumentException("Unknown timeout '" + name + "'");
    }
}
