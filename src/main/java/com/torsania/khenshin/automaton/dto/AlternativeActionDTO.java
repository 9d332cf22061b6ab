/*
 * Describes an alternative action by its id, with a display label and the name of the action it
 * refers to; a plain holder with getters and setters.
 */
package com.torsania.khenshin.automaton.dto;

public class AlternativeActionDTO {
    private String id;
    private String label;
    private String actionName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }
}
