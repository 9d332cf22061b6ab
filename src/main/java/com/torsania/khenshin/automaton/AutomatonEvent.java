/*
 * Holds one automaton event: its type, action, resource and start time, with endTimestamp left for
 * callers to set later.
 */
package com.torsania.khenshin.automaton;

public class AutomatonEvent {
    public String type;
    public String action;
    String resource;
    public long startTimestamp;
    public long endTimestamp;

    AutomatonEvent(String type, String action, String resource, long startTimestamp) {
        this.type = type;
        this.action = action;
        this.resource = resource;
        this.startTimestamp = startTimestamp;
    }
}
