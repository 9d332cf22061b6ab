/*
 * Carries the texts shown for a step: title, page title, info text, continue label, extra info
 * data as a FormDataDTO, and a ProgressDTO. It has only getters and setters. The continueLabel
 * accessors come before the field declarations, which Java allows.
 */
package com.torsania.khenshin.automaton.dto;

public class MessagesDTO {


    public String getContinueLabel() {
        return continueLabel;
    }

    public void setContinueLabel(String continueLabel) {
        this.continueLabel = continueLabel;
    }

    private String title;

    private String pageTitle;

    private String info;

    private String continueLabel;

    /**
     * Reuses FormDataDTO, the same type the select fields read their data from.
     */
    private FormDataDTO infoData;

    private ProgressDTO progress;

    public ProgressDTO getProgress() {
        return progress;
    }

    public void setProgress(ProgressDTO progress) {
        this.progress = progress;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public FormDataDTO getInfoData() {
        return infoData;
    }

    public void setInfoData(FormDataDTO infoData) {
        this.infoData = infoData;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }
}
