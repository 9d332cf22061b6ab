package com.zaldedor.fphiwidgetcore;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that stores the information to be used throughout the widget, even through its fragments and activities.
 * It is a singleton.
 */
public class WidgetPersistentData {

    /**
     * Created on the first getInstance call and kept for the life of the process. The null check
     * and creation are not synchronized.
     */
    private static WidgetPersistentData instance = null;
    private IFPhiWidgetEventListener eventListener;
    private List<FPhiImage> imageList;
    private FPhiImage bestImage;
    private FPhiImage bestImageCropped;
    private String statistics;
    @Deprecated
    private boolean imagesEnabled;
    private boolean logImages;

    private WidgetPersistentData() {
        eventListener = null;
        // 30 is only the initial capacity, and the list grows past it.
        imageList = new ArrayList<>(30);
        bestImage = null;
        bestImageCropped = null;
        imagesEnabled = false;
        logImages = false;
    }


    /**
     * Appends with no limit and no duplicate check, so the same image can be added twice.
     */
    public void addImage(FPhiImage image){
        imageList.add(image);

    }
    /**
     * A null list reports as not empty, while an empty list reports true.
     */
    public boolean isEmptyImages(){
        if(imageList==null)
            return false;
        else
            return imageList.size() == 0;
    }
    /**
     * The old list is cleared before being replaced, so any caller still holding it from
     * getImageList sees it emptied. The listener and the log and image flags are not reset.
     */
    public static void Reset(){
        getInstance().imageList.clear();
        getInstance().imageList =  new ArrayList<>(30);
        getInstance().bestImage = null;
        getInstance().bestImageCropped = null;
        getInstance().statistics = null;

    }
    /**
     * Every WidgetResult reads and writes images and statistics through this shared instance.
     */
    public static WidgetPersistentData getInstance() {
        if (instance == null) {
            instance = new WidgetPersistentData();
        }
        return instance;
    }
    /**
     * Enable or disable saving images.
     *
     * @param imagesEnabled true to save images.
     */
    @Deprecated
    public void enableImages(boolean imagesEnabled){
        this.imagesEnabled = imagesEnabled;
    }
    /**
     * Get the best image recovered.
     *
     * @return The best image recovered. {@link FPhiImage}.
     */
    public FPhiImage getBestImage(){
        return this.bestImage;
    }
    /**
     * Get the best image cropped recovered.
     *
     * @return The best image recovered. {@link FPhiImage}.
     */
    public FPhiImage getBestImageCropped(){
        return this.bestImageCropped;
    }
    /**
     * Get the event listener registered before starting the widget. {@link IFPhiWidgetEventListener}.
     *
     * @return The event listener registered.
     */
    public IFPhiWidgetEventListener getIFPhiWidgetEventListener(){
        return this.eventListener;
    }
    /**
     * Get the images recovered during the widget processing. {@link FPhiImage}
     *
     * @return The images recovered.
     */
    public List<FPhiImage> getImageList(){ return this.imageList; }
    /**
     * Get the statistics obtained during the operation of the widget.
     *
     * @return A string with statistical information.
     */
    public String getStatistics(){
        return this.statistics;
    }
    /**
     * Get save images status.
     *
     * @return true, if saves images.
     */
    @Deprecated
    public boolean isImagesEnabled(){
        return this.imagesEnabled;
    }
    /**
     * Get log images status.
     *
     * @return true, if log images.
     */
    public boolean isLogImages() {
        return logImages;
    }
    public void logImages(boolean logImages) {
        this.logImages = logImages;
    }
    /**
     * Set the best image recovered. {@link FPhiImage}
     *
     * @param bestImage The best image recovered.
     */
    public void setBestImage(FPhiImage bestImage){
        this.bestImage = bestImage;
    }
    /**
     * Set the best cropped image recovered. {@link FPhiImage}
     *
     * @param bestImage The best image recovered.
     */
    public void setBestImageCropped(FPhiImage bestImage){
        this.bestImageCropped = bestImage;
    }
    /**
     * Set the event listener registered. {@link IFPhiWidgetEventListener}
     *
     * @param eventListener The event listener.
     */
    public void setIFPhiWidgetEventListener(IFPhiWidgetEventListener eventListener){
        this.eventListener = eventListener;
    }
    /**
     * Set the statistic information.
     *
     * @param stat A string with statistic information.
     */
    public void setStatistics(String stat){
        this.statistics = stat;
    }
}
