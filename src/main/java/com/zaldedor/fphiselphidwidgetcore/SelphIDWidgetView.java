/*
 * Hosts a widget configuration inside a RelativeLayout, taken from a creation Bundle or defaulted.
 */
package com.zaldedor.fphiselphidwidgetcore;

import android.content.Context;
import android.os.Bundle;
import android.widget.RelativeLayout;

public class SelphIDWidgetView extends RelativeLayout {

    private WidgetSelphIDConfiguration configuration;


    /**
     * Reads the Parcelable stored under "configuration". A null bundle or a missing key falls back
     * to a new default configuration, so after construction the field is non-null unless
     * setConfiguration(null) is called later.
     */
    protected SelphIDWidgetView(Context context, Bundle bundle) {
        super(context);
        if (bundle != null) {
            this.configuration = (WidgetSelphIDConfiguration) bundle.getParcelable("configuration");
        }
        if (this.configuration == null) {
            this.configuration = new WidgetSelphIDConfiguration();
        }
    }

    protected WidgetSelphIDConfiguration getConfiguration() {
        return this.configuration;
    }

    /**
     * Replaces the stored configuration as given; a null argument is stored too.
     */
    protected void setConfiguration(WidgetSelphIDConfiguration configuration) {
        this.configuration = configuration;
    }
}
