package com.evbenex.tcc.manager;

/**
 * What happened to a phone system resource.
 */
public enum ResourceAction {
    ADDED("CREATED"),
    REMOVED("DELETED"),
    UPDATED("UPDATED"),
    VOICEMAIL("VOICEMAIL"),
    RECORDING_ON("RECORDING_ON"),
    RECORDING_OFF("RECORDING_OFF"),
    RECORDING_PAUSED("RECORDING_PAUSED");

    private final String action;

    ResourceAction(String action) {
        this.action = action;
    }

    /**
     * @return the name of the action in the events sent to the Tenfold cloud
     */
    public String getAction() {
        return action;
    }
}
