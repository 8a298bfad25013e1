package com.evbenex.tcc.phonesystem.avaya;

import java.io.Serializable;

/**
 * An agent logged in at an extension of a monitored ACD split, as the adapter knows it.
 */
public class AvayaAgent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String extension;
    private String agentID;
    private String name;

    public AvayaAgent(String extension, String agentID, String name) {
        this.extension = extension;
        this.agentID = agentID;
        this.name = name;
    }

    public String getExtension() {
        return extension;
    }

    public String getAgentID() {
        return agentID;
    }

    public void setAgentID(String agentID) {
        this.agentID = agentID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
