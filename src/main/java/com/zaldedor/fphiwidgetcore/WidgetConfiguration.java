package com.zaldedor.fphiwidgetcore;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration of the widget, handed to it in its bundle under the key "configuration".
 * <p><ul>
 * <li> Params : named values read by the widget and its states, for example "isPassive" = "y".
 * <li> TemplateRawOptimized : extract compressed raw templates.
 * <li> VideoFilename : where to record the session's video; empty for no video.
 * <li> LogImages : keep the frames of the liveness check among the results.
 * <li> ExtractionConfig : extraction settings {@link ExtractionConfig}; null for the defaults.
 */
public class WidgetConfiguration implements Parcelable {

    private final Map<String, String> params = new HashMap<>();
    private boolean templateRawOptimized;
    private String videoFilename = "";
    private boolean logImages;
    private ExtractionConfig extractionConfig;

    public WidgetConfiguration() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(params.size());
        for (Map.Entry<String, String> param : params.entrySet()) {
            out.writeString(param.getKey());
            out.writeString(param.getValue());
        }
        out.writeInt(templateRawOptimized ? 1 : 0);
        out.writeString(videoFilename);
        out.writeInt(logImages ? 1 : 0);
        out.writeParcelable(extractionConfig, flags);
    }

    public static final Parcelable.Creator<WidgetConfiguration> CREATOR = new Parcelable.Creator<WidgetConfiguration>() {
        @Override
        public WidgetConfiguration[] newArray(int size) {
            return new WidgetConfiguration[size];
        }

        @Override
        public WidgetConfiguration createFromParcel(Parcel in) {
            WidgetConfiguration configuration = new WidgetConfiguration();
            for (int i = in.readInt(); i > 0; i--) {
                configuration.setParam(in.readString(), in.readString());
            }
            configuration.templateRawOptimized = in.readInt() == 1;
            configuration.videoFilename = in.readString();
            configuration.logImages = in.readInt() == 1;
            configuration.extractionConfig = in.readParcelable(ExtractionConfig.class.getClassLoader());
            return configuration;
        }
    };

    /**
     * Get a named value.
     * @param key The name.
     * @return The value, or null when it is not set.
     */
    public String getParam(String key) { return params.get(key); }
    public ExtractionConfig getExtractionConfig() { return extractionConfig; }
    public String getVideoFilename() { return videoFilename; }
    public boolean isLogImages() { return logImages; }
    public boolean isTemplateRawOptimized() { return templateRawOptimized; }

    public void setParam(String key, String value) { params.put(key, value); }
    public void setExtractionConfig(ExtractionConfig extractionConfig) { this.extractionConfig = extractionConfig; }
    public void setVideoFilename(String videoFilename) { this.videoFilename = videoFilename; }
    public void setLogImages(boolean logImages) { this.logImages = logImages; }
    public void setTemplateRawOptimized(boolean templateRawOptimized) { this.templateRawOptimized = templateRawOptimized; }
}
