package com.evbenex.tcc.manager;

/**
 * The kind of phone system resource a resource change event is about.
 */
public enum ResourceType {
    USER("USER"),
    DEVICE("NODE"),
    VOICEMAIL("VOICEMAIL"),
    CALL_RECORDING("CALL_RECORDING"),
    OUTBOUND_CAMPAIGN("OUTBOUND_CAMPAIGN"),
    PREVIEW_RECORD("PREVIEW_RECORD"),
    CALLBACK_SERVICE("CALLBACK_SERVICE");

    private final String type;

    ResourceType(String type) {
        this.type = type;
    }

    /**
     * @return the name of the resource type in the events sent to the Tenfold cloud
     */
    public String getType() {
        return type;
    }
}
