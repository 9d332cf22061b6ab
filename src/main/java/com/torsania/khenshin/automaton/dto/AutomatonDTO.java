/*
 * Carries one automaton definition: identity and display data, colors, the user agent, behavior
 * flags, parameters, scripts, global tests and the ordered list of action definitions. It is a
 * plain holder. The constructor creates an empty action list, addAction appends to whatever list
 * is current, and setActions replaces that list entirely.
 */
package com.torsania.khenshin.automaton.dto;

import java.util.ArrayList;
import java.util.List;

public class AutomatonDTO {
    /**
     * A Long, so an absent id stays null instead of becoming 0.
     */
    private Long id;
    private String type;
    private String name;
    private String userAgent;
    private String externalId;
    private String imageURL;
    private String technologyInsideImageURL;
    private ColorsDTO colors;


    /**
     * These three flags are primitives and read false when never set, so unlike ActionDTO's
     * Boolean flags they need no null handling.
     */
    private boolean followPopups;
    private boolean uploadAllCheckpoints;
    private boolean syncNotifyOperationComplete;
    private ParametersDTO params;
    private JavascriptsDTO javascripts;
    /**
     * Tests at automaton level, in contrast to the tests held by each ActionDTO.
     */
    private TestsDTO globalTests;
    /**
     * Order is kept as added. Actions added after setActions go into the list that was passed in,
     * and a null list given to setActions makes addAction throw NullPointerException.
     */
    private List<ActionDTO> actions;

    /**
     * The empty list lets addAction work on a fresh instance before any setActions call.
     */
    public AutomatonDTO() {
        this.actions = new ArrayList<>();
    }

    public boolean isSyncNotifyOperationComplete() {
        return syncNotifyOperationComplete;
    }

    public void setSyncNotifyOperationComplete(boolean syncNotifyOperationComplete) {
        this.syncNotifyOperationComplete = syncNotifyOperationComplete;
    }

    public boolean isUploadAllCheckpoints() {
        return uploadAllCheckpoints;
    }

    public void setUploadAllCheckpoints(boolean uploadAllCheckpoints) {
        this.uploadAllCheckpoints = uploadAllCheckpoints;
    }

    public JavascriptsDTO getJavascripts() {
        return javascripts;
    }

    public void setJavascripts(JavascriptsDTO javascripts) {
        this.javascripts = javascripts;
    }

    public ColorsDTO getColors() {
        return colors;
    }

    public void setColors(ColorsDTO colors) {
        this.colors = colors;
    }

    public String getTechnologyInsideImageURL() {
        return technologyInsideImageURL;
    }

    public void setTechnologyInsideImageURL(String technologyInsideImageURL) {
        this.technologyInsideImageURL = technologyInsideImageURL;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public ParametersDTO getParams() {
        return params;
    }

    public void setParams(ParametersDTO params) {
        this.params = params;
    }

    public List<ActionDTO> getActions() {
        return actions;
    }

    public void setActions(List<ActionDTO> actions) {
        // Stores the caller's list itself, so later changes through either reference are shared.
        this.actions = actions;
    }

    public TestsDTO getGlobalTests() {
        return globalTests;
    }

    public void setGlobalTests(TestsDTO globalTests) {
        this.globalTests = globalTests;
    }

    public void addAction(ActionDTO action) {
        this.actions.add(action);
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public boolean isFollowPopups() {
        return followPopups;
    }

    public void setFollowPopups(boolean followPopups) {
        this.followPopups = followPopups;
    }
}
