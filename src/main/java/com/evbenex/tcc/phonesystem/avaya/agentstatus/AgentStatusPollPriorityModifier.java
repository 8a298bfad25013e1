package com.evbenex.tcc.phonesystem.avaya.agentstatus;

/**
 * Changes how often an agent's status is polled: high priority for logged in agents, low for logged out ones.
 */
public interface AgentStatusPollPriorityModifier {
    void moveToHighPriority(String agentId);

    void moveToLowPriority(String agentId);

    void deleteAgent(String agentId);
}
