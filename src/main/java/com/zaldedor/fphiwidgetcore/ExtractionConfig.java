package com.zaldedor.fphiwidgetcore;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.extractor.ImageQualityFilter;

/**
 *  Configuration parameters for extract.
 */
public class ExtractionConfig implements Parcelable{

    private ImageQualityFilter imageQualityFilter;
    private boolean cropImageDebug;
    private float cropImagePercent;

    /**
     * Constructor.
     * CropImageDebug : true.
     * CropImagePercent : 1.7f.
     * ImageQualityFilter : ImageQualityFilter.Low.
     */
    public ExtractionConfig(){
        cropImageDebug = true;
        cropImagePercent = 1.7f;
        imageQualityFilter = ImageQualityFilter.Low;
    }

    /**
     * Constructor from its own configuration.
     * @param configuration The configuration of the widget {@link WidgetConfiguration}.
     */
    public ExtractionConfig(WidgetConfiguration configuration){
        // A null configuration returns early with Java defaults: a null filter, debug false and a
        // percent of 0, not the no-arg constructor's values.
        if(configuration == null){
            return;
        }

        // With no nested extraction config, debug falls back to true and the percent to 1.7f,
        // matching the no-arg constructor.
        cropImageDebug = configuration.getExtractionConfig() == null || configuration.getExtractionConfig().getCropImageDebug();
        cropImagePercent = configuration.getExtractionConfig() != null? configuration.getExtractionConfig().getCropImagePercent(): 1.7f;
        // The quality filter is always Low here and is not taken from the configuration.
        imageQualityFilter = ImageQualityFilter.Low;
    }


    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is filter ordinal, debug flag, percent, and createFromParcel reads them
        // in that same order. The ordinal depends on the declaration order of ImageQualityFilter.
        out.writeInt(imageQualityFilter.ordinal());
        out.writeInt(cropImageDebug?1:0);
        out.writeFloat(cropImagePercent);
    }

    public static final Parcelable.Creator<ExtractionConfig> CREATOR  = new Parcelable.Creator<ExtractionConfig>() {
        @Override
        public ExtractionConfig[] newArray(int size) {
            return new ExtractionConfig[size];
        }

        @Override
        public ExtractionConfig createFromParcel(Parcel in) {
            // Starts from the no-arg defaults, so a failed filter set leaves the filter at Low.
            ExtractionConfig config = new ExtractionConfig();

            try {
                config.setImageQualityFilter(ImageQualityFilter.values()[in.readInt()]);

            } catch (ExtractorException e) {
                // An ExtractorException is only logged, and reading continues with the next field.
                Log.e("EXTRACTOR", e.getExceptionType() + " " + e.getLocalizedMessage());
            }

            // Only 1 reads as true. Any other value reads as false.
            config.setCropImageDebug(in.readInt()==1);
            config.setCropImagePercent(in.readFloat());

            return config;
        }
    };

    /**
     * Get the debug mode .
     * @return The debug mode .
     */
    public boolean getCropImageDebug() {
        return cropImageDebug;
    }
    /**
     * Get crop image percent.
     * @return crop image percent.
     */
    public float getCropImagePercent() { return cropImagePercent; }
    /**
     * Get image quality filter.
     * @return image quality filter.
     */
    public ImageQualityFilter getImageQualityFilter() { return imageQualityFilter; }

    /**
     * Set the debug mode with true o false.
     * @param cropImageDebug The debug mode .
     */
    public void setCropImageDebug(boolean cropImageDebug) {
        this.cropImageDebug = cropImageDebug;
    }
    /**
     * Set crop image percent.
     * @param cropImagePercent crop image percent.
     */
    public void setCropImagePercent(float cropImagePercent) {
        this.cropImagePercent = cropImagePercent;
    }
    /**
     * Set image quality filter.
     * @param imageQualityFilter image quality filter.
     * @throws ExtractorException Declared for callers; not thrown by this setter.
     */
    public void setImageQualityFilter(ImageQualityFilter imageQualityFilter) throws ExtractorException {
        this.imageQualityFilter = imageQualityFilter;
    }
}
