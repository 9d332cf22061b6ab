package com.zaldedor.fphiselphidwidgetcore;

import android.hardware.Camera;
import android.os.Parcel;
import android.os.Parcelable;

import com.zaldedor.fphiselphidandroidlib.FPBSelphIDDocumentRawData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the capture widget is told to do. It travels to the widget as the "configuration" extra.
 */
public class WidgetSelphIDConfiguration implements Parcelable {

    private static final String WIDGET_VERSION = "1.0.0";

    /** Asset name of the widget's resource bundle (views, texts, images, fonts, documents). */
    public String resourcesPath = "selphid-widget-resources.zip";
    /** Language of the texts, e.g. "en"; texts missing in it come in English. */
    public String locale = "en";
    public String license = "";
    public WidgetSelphIDDocumentType documentType = WidgetSelphIDDocumentType.DTIDCard;
    public WidgetSelphIDScanMode scanMode = WidgetSelphIDScanMode.SMGeneric;
    /** Country the document must come from, as its alpha-2 code, or "ALL". */
    public String country = "ALL";
    public String documentVersion = "ANY";
    public WidgetTimeout timeout = WidgetTimeout.Medium;
    /** 0: capture at once; 1: show the document first (ShowID); 2: tutorial first. */
    public int initialMessageType = 0;
    public boolean showProgress = true;
    public boolean showStatus = true;
    public int cameraId = 0;
    /** Extraction options by setupExtraction's names ("Face", "MRZ", "Barcode", ...). */
    public HashMap<String, String> extractionOptions = new HashMap<>();

    public WidgetSelphIDConfiguration() {
    }

    /**
     * The ids of the device's cameras.
     */
    public ArrayList<String> getDeviceCameras() {
        ArrayList<String> cameras = new ArrayList<>();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            cameras.add(Integer.toString(i));
        }
        return cameras;
    }

    public static String getWidgetVersion() {
        return WIDGET_VERSION;
    }

    /**
     * The text as a raw-data token: a Base64 record holding it.
     */
    public String tokenize(String text) {
        if (text == null) {
            throw new NullPointerException("Nothing to tokenize");
        }
        FPBSelphIDDocumentRawData rawData = new FPBSelphIDDocumentRawData();
        HashMap<String, String> data = new HashMap<>();
        data.put("data", text);
        rawData.addExtraData(data);
        rawData.formatRawData();
        return rawData.getFormattedRawBase64();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(resourcesPath);
        out.writeString(locale);
        out.writeString(license);
        out.writeInt(documentType.ordinal());
        out.writeInt(scanMode.ordinal());
        out.writeString(country);
        out.writeString(documentVersion);
        out.writeInt(WidgetTimeout.getValue(timeout));
        out.writeInt(initialMessageType);
        out.writeInt(showProgress ? 1 : 0);
        out.writeInt(showStatus ? 1 : 0);
        out.writeInt(cameraId);
        out.writeSerializable(extractionOptions);
    }

    public static final Parcelable.Creator<WidgetSelphIDConfiguration> CREATOR = new Parcelable.Creator<WidgetSelphIDConfiguration>() {
        @Override
        @SuppressWarnings("unchecked")
        public WidgetSelphIDConfiguration createFromParcel(Parcel in) {
            WidgetSelphIDConfiguration configuration = new WidgetSelphIDConfiguration();
            configuration.resourcesPath = in.readString();
            configuration.locale = in.readString();
            configuration.license = in.readString();
            configuration.documentType = WidgetSelphIDDocumentType.values()[in.readInt()];
            configuration.scanMode = WidgetSelphIDScanMode.values()[in.readInt()];
            configuration.country = in.readString();
            configuration.documentVersion = in.readString();
            configuration.timeout = WidgetTimeout.getEnum(in.readInt());
            configuration.initialMessageType = in.readInt();
            configuration.showProgress = in.readInt() != 0;
            configuration.showStatus = in.readInt() != 0;
            configuration.cameraId = in.readInt();
            configuration.extractionOptions = (HashMap<String, String>) in.readSerializable();
            return configuration;
        }

        @Override
        public WidgetSelphIDConfiguration[] newArray(int size) {
            return new WidgetSelphIDConfiguration[size];
        }
    };
}
