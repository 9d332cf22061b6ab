package com.zaldedor.fphiwidgetcore;

import android.content.Context;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.zaldedor.sdk.extractor.ExtractorException;

/**
 * Class representing the base view in charge of managing the logic of the widget operation.
 */
public class FPhiWidgetBase extends RelativeLayout {


    private WidgetConfiguration configuration;
    private ExtractionConfig extractionConfig;
    /**
     * Listener to finish the widget with the result or exception.
     */
    protected interface OnFragmentFinished{
        void finish(WidgetResult result);
    }

    protected FPhiWidgetBase(Context context, Bundle savedInstanceState) throws ExtractorException {
        super (context);


        // Restores the configuration saved under the key "configuration". If there is no saved
        // state or no such entry, the default below is used.
        if(savedInstanceState != null){
            configuration = savedInstanceState.getParcelable("configuration");
        }

        if(configuration == null){
            configuration = new WidgetConfiguration();
        }

        // Built once from the configuration. A later setConfiguration does not rebuild it, so call
        // setExtractionConfig as well.
        extractionConfig = new ExtractionConfig(configuration);
    }

    protected void setExtractionConfig(WidgetConfiguration configuration){
        extractionConfig = new ExtractionConfig(configuration);
    }

    /**
     * Get the setting widget configuration present in the activity.
     *
     * @return The widget configuration.
     */
    public WidgetConfiguration getConfiguration(){ return configuration; }

    protected ExtractionConfig getExtractionConfig() { return extractionConfig; }

    /**
     * Set the widget configuration.
     *
     * @param configuration The widget configuration.
     */
    protected void setConfiguration(WidgetConfiguration configuration){
        this.configuration = configuration;
    }

    protected void setExtractionConfig(ExtractionConfig extractionConfig) { this.extractionConfig = extractionConfig; }
}
