package com.evbenex.tcc.manager;

/**
 * The agent statuses known to Tenfold. The constant names are the upper case of the status names.
 */
public enum AgentStatusType {
    AVAILABLE("Available"),
    BUSY("Busy"),
    WRAPUP("WrapUp"),
    OFFLINE("Offline");

    private final String name;

    AgentStatusType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
