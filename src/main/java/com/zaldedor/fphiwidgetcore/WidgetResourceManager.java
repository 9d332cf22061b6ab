package com.zaldedor.fphiwidgetcore;

import android.content.Context;

/**
 * Resources of the widget's screens: the language they are shown in, which is the device's.
 */
public class WidgetResourceManager {

    private final Context context;

    public WidgetResourceManager(Context context) {
        this.context = context;
    }

    /**
     * Get the language of the texts, as its ISO 639 code.
     * @return The language, for example "en".
     */
    public String getLanguage() {
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }
}
