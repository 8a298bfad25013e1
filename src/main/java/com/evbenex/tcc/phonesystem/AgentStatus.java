package com.evbenex.tcc.phonesystem;

/**
 * The status of the agent logged in on an extension, as reported by the phone system.
 */
public class AgentStatus {

    private final String agentId;
    private final StatusReasonCodePair statusReasonCodePair;

    public AgentStatus(String agentId, StatusReasonCodePair statusReasonCodePair) {
        this.agentId = agentId;
        this.statusReasonCodePair = statusReasonCodePair;
    }

    public String getAgentId() {
        return agentId;
    }

    public StatusReasonCodePair getStatusReasonCodePair() {
        return statusReasonCodePair;
    }

    @Override
    public String toString() {
        return agentId + "::" + statusReasonCodePair;
    }
}
