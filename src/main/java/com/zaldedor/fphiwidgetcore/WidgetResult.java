package com.zaldedor.fphiwidgetcore;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaldedor.sdk.extractor.FinalDiagnostic;
import com.zaldedor.sdk.extractor.LivenessDiagnostic;
import com.zaldedor.sdk.extractor.TemplateInfo;

import java.util.List;

/**
 * Class that represents the result of the operation of the widget.
 * The result contains different information depending on the action requested.
 */

public class WidgetResult implements Parcelable {

    private byte[] template;
    private byte[] templateRaw;
    private TemplateInfo templateInfo;
    private FinalDiagnostic finalDiagnostic;
    private String qrData;

    private int facialScoreDiagnostic;

    private WidgetException exception;
    /**
     * Defaults to NotRated, so it is parceled as present even when never set, and a missing flag
     * on read leaves NotRated, not null.
     */
    private LivenessDiagnostic livenessDiagnostic = LivenessDiagnostic.NotRated;


    /**
     * Constructor.
     */
    public WidgetResult() {
    }

    /**
     * Build the widget result when there is a exception during widget execution. {@link WidgetException}
     *
     * @param exception Exception that determine the error in the widget result. {@link WidgetException}
     */
    public WidgetResult(WidgetException exception) {
        // Only the exception is set. Arrays, info, diagnostic and QR data stay null, and the score
        // stays 0.
        this.exception = exception;
    }

    /**
     * Build the widget result.
     *
     * @param result                FinalDiagnostic. {@link FinalDiagnostic}
     * @param template              Template obtained.
     * @param templateRaw           TemplateRaw obtained.
     * @param templateInfo          Template information {@link TemplateInfo}
     * @param livenessResult        LivenessResult. {@link LivenessDiagnostic}
     * @param qrData                QR data string.
     * @param facialScoreDiagnostic Facial score diagnostic.
     * @param statistics            Statistics string.
     */
    public WidgetResult(FinalDiagnostic result, byte[] template, byte[] templateRaw, TemplateInfo templateInfo
            , LivenessDiagnostic livenessResult, String qrData, int facialScoreDiagnostic, String statistics) {
        this.finalDiagnostic = result;

        // Arrays are stored by reference, not copied.
        this.template = template;
        this.templateRaw = templateRaw;
        this.templateInfo = templateInfo;
        this.livenessDiagnostic = livenessResult;
        this.qrData = qrData;
        this.facialScoreDiagnostic = facialScoreDiagnostic;

        // Statistics go to the shared singleton, not this object, so the last value set is what
        // every result's getStatistics returns.
        setStatistics(statistics);
    }
    /**
     * Add image captured.
     *
     * @param fphiImage The image captured.
     */
    public void addImage(FPhiImage fphiImage) {
        // Images and best images live in the singleton, not in this result. They are not parceled
        // and are cleared by WidgetPersistentData.Reset for every result.
        WidgetPersistentData.getInstance().addImage(fphiImage);
    }
    /**
     * Get the best image recovered.
     *
     * @return The best image.
     * @see FPhiImage
     */
    public FPhiImage getBestImage() {
        return WidgetPersistentData.getInstance().getBestImage();
    }

    /**
     * Get the best cropped image recovered.
     *
     * @return The best image.
     * @see FPhiImage
     */
    public FPhiImage getBestImageCropped() {
        return WidgetPersistentData.getInstance().getBestImageCropped();
    }

    /**
     * Get the images recovered.
     *
     * @return The list of images.
     * @see FPhiImage
     */
    public List<FPhiImage> getImages() {
        return WidgetPersistentData.getInstance().getImageList();
    }
    /**
     * Get the string with statistics at opreation.
     *
     * @return The statistics.
     */
    public String getStatistics() {
        return WidgetPersistentData.getInstance().getStatistics();
    }
    /**
     * Set the best image recovered {@link FPhiImage}.
     *
     * @param bestImage best image.
     */
    public void setBestImage(FPhiImage bestImage) {
        WidgetPersistentData.getInstance().setBestImage(bestImage);
    }
    /**
     * Set the String with statistics.
     *
     * @param stat Statistics.
     */
    public void setStatistics(String stat) {
        WidgetPersistentData.getInstance().setStatistics(stat);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Each nullable field is written as a 1 or 0 presence flag, followed by its data only when
        // the flag is 1. createFromParcel must read the same flags in the same order.
        if (template != null) {
            out.writeInt(1);
            // writeByteArray also stores its own length, but readByteArray needs an array of
            // exactly that length, so this extra int is what the reader uses to size it.
            out.writeInt(template.length);
            out.writeByteArray(template);
        } else {
            out.writeInt(0);
        }

        if (templateRaw != null) {
            out.writeInt(1);
            out.writeInt(templateRaw.length);
            out.writeByteArray(templateRaw);
        } else {
            out.writeInt(0);
        }

        if (templateInfo != null) {
            out.writeInt(1);
            // Only these two scores survive parceling. Any other TemplateInfo state is lost.
            out.writeFloat(templateInfo.getEyeGlassesScore());
            out.writeFloat(templateInfo.getTemplateScore());
        } else {
            out.writeInt(0);
        }

        if (finalDiagnostic != null) {
            out.writeInt(1);
            // Enums are written as their getValue codes, not ordinals, and read back with getEnum.
            out.writeInt(FinalDiagnostic.getValue(finalDiagnostic));
        } else {
            out.writeInt(0);
        }

        if (livenessDiagnostic != null) {
            out.writeInt(1);
            out.writeInt(LivenessDiagnostic.getValue(livenessDiagnostic));
        } else {
            out.writeInt(0);
        }

        if (exception != null) {
            out.writeInt(1);
            // The exception is nested as a Parcelable and read back with WidgetException's class
            // loader.
            out.writeParcelable(exception, flags);
        } else {
            out.writeInt(0);
        }

        if (qrData != null) {
            out.writeInt(1);
            out.writeString(qrData);
        } else {
            out.writeInt(0);
        }

        // Always written last, with no presence flag.
        out.writeInt(facialScoreDiagnostic);
    }

    public static final Parcelable.Creator<WidgetResult> CREATOR = new Parcelable.Creator<WidgetResult>() {
        @Override
        public WidgetResult[] newArray(int size) {
            return new WidgetResult[size];
        }

        @Override
        public WidgetResult createFromParcel(Parcel in) {
            WidgetResult result = new WidgetResult();
            // templateInfo stays null unless its presence flag is set.
            result.templateInfo = null;

            if (in.readInt() != 0) {
                // The array is sized from the parcel, so a negative length throws
                // NegativeArraySizeException.
                int tl = in.readInt();
                byte[] t = new byte[tl];
                in.readByteArray(t);
                result.template = t;
            }

            if (in.readInt() != 0) {
                int tl = in.readInt();
                byte[] t = new byte[tl];
                in.readByteArray(t);
                result.templateRaw = t;
            }

            if (in.readInt() != 0) {
                float eyeGlassesScore = in.readFloat();
                float templateScore = in.readFloat();
                result.templateInfo = new TemplateInfo();
                result.templateInfo.setEyeGlassesScore(eyeGlassesScore);
                result.templateInfo.setTemplateScore(templateScore);
            }

            if (in.readInt() != 0) {
                result.finalDiagnostic = FinalDiagnostic.getEnum(in.readInt());
            }

            if (in.readInt() != 0) {
                // A null diagnostic written with flag 0 comes back as NotRated, because of the
                // field default.
                result.livenessDiagnostic = LivenessDiagnostic.getEnum(in.readInt());
            }

            if (in.readInt() != 0) {
                result.exception = in.readParcelable(WidgetException.class.getClassLoader());
            }

            if (in.readInt() != 0) {
                result.qrData = in.readString();
            }

            // Read last, matching the write order.
            result.facialScoreDiagnostic = in.readInt();

            return result;
        }
    };

    /**
     * Get the diagnosis of exception of the widget.
     *
     * @return Exception of widget. {@link WidgetException}
     */
    public WidgetException getException() {
        return exception;
    }

    /**
     * Get the facial score diagnostic.
     *
     * @return Facial score diagnostic.
     */
    public int getFacialScoreDiagnostic() {
        return facialScoreDiagnostic;
    }

    /**
     * Get the diagnosis of operation of the widget. {@link FinalDiagnostic}
     *
     * @return Diagnosis of operation of the widget. {@link FinalDiagnostic}
     */
    public FinalDiagnostic getFinalDiagnostic() {
        return finalDiagnostic;
    }

    /**
     * Get the liveness diagnostic.
     *
     * @return LivenessDiagnostic.
     */
    public LivenessDiagnostic getLivenessDiagnostic() {
        return livenessDiagnostic;
    }

    /**
     * Get the QR data string.
     *
     * @return QR data.
     */
    public String getQRData() {
        return qrData;
    }

    /**
     * Get the template data.
     *
     * @return Template Data.
     */
    @Deprecated
    public byte[] getTemplate() {
        return template;
    }

    /**
     * Get the template information data.
     *
     * @return Template Information.
     */
    @Deprecated
    public TemplateInfo getTemplateInfo() {
        return templateInfo;
    }

    /**
     * Get the template raw data.
     *
     * @return Template raw Data.
     */
    public byte[] getTemplateRaw() {
        return templateRaw;
    }

    /**
     * Set the widget exception.
     *
     * @param exception Widget exception {@link WidgetException}
     */
    public void setException(WidgetException exception) {
        this.exception = exception;
    }

    public void setLivenessDiagnostic(LivenessDiagnostic livenessDiagnostic) {
        this.livenessDiagnostic = livenessDiagnostic;
    }

}
