/*
 * Contract for an agent status polling strategy: the manager creates and initializes it, then
 * feeds it per-agent login, logout and hook changes until it is closed.
 */
package com.evbenex.tcc.phonesystem.avaya.agentstatus;

public interface PollAlgorithm extends AgentStatusPollPriorityModifier {
    void initialize();

    void handleAgentLogin(String agentId);

    void handleAgentLogout(String agentId);

    void handleAgentOnHook(String agentId);

    void handleAgentOffHook(String agentId);

    void doSinglePoll(String agentId);

    void restoreConnection();

    void refreshSession();

    void close();
}
