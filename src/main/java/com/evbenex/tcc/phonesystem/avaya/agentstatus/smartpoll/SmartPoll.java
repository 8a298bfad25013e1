/*
 * Passes the adapter's PollAlgorithm calls on to one AgentStatusPoller, which it builds from the
 * settings and the CM API parameters. initialize starts the poller, and close stops polling and
 * then the monitor pool. Login and logout move an agent between the high and low priority groups,
 * and hook changes ask for one immediate poll.
 */
package com.evbenex.tcc.phonesystem.avaya.agentstatus.smartpoll;

import com.evbenex.tcc.phonesystem.avaya.CmapiConnectorParameters;
import com.evbenex.tcc.phonesystem.avaya.agentstatus.PollAlgorithm;

import java.util.Properties;

/**
 * Agent status polling over the CM API that polls logged in agents in every cycle and logged out agents less often,
 * and polls an agent at once when its login or call state changes.
 */
public class SmartPoll implements PollAlgorithm {
    private final AgentStatusPoller poller;

    public SmartPoll(Properties config, CmapiConnectorParameters cmapiConnectorParameters) {
        // The poller gets this object as its AgentStatusPollPriorityModifier, so its
        // moveToHighPriority, moveToLowPriority and deleteAgent calls come back through the
        // methods below.
        this.poller = new AgentStatusPoller(this, new SmartPollConfig(config), cmapiConnectorParameters);
    }

    @Override
    public void initialize() {
        poller.start();
    }

    @Override
    public void handleAgentLogin(String agentId) {
        // A login passes true; moveToHighPriority through the modifier interface passes false for
        // the same move.
        poller.moveToHighPriority(agentId, true);
    }

    @Override
    public void handleAgentLogout(String agentId) {
        poller.moveToLowPriority(agentId, true);
    }

    /**
     * Both on-hook and off-hook read the agent's state again at once, the same as doSinglePoll, so
     * a call that starts or ends shows up without waiting for the next cycle.
     */
    @Override
    public void handleAgentOnHook(String agentId) {
        poller.doSinglePoll(agentId);
    }

    @Override
    public void handleAgentOffHook(String agentId) {
        poller.doSinglePoll(agentId);
    }

    @Override
    public void doSinglePoll(String agentId) {
        poller.doSinglePoll(agentId);
    }

    @Override
    public void moveToHighPriority(String agentId) {
        poller.moveToHighPriority(agentId, false);
    }

    @Override
    public void moveToLowPriority(String agentId) {
        poller.moveToLowPriority(agentId, false);
    }

    @Override
    public void deleteAgent(String agentId) {
        poller.deleteAgent(agentId);
    }

    @Override
    public void restoreConnection() {
        poller.restoreConnection();
    }

    @Override
    public void refreshSession() {
        // The session refresh goes to the poller's refreshAesSession.
        poller.refreshAesSession();
    }

    @Override
    public void close() {
        poller.stopPolling();
        poller.stopMonitorPool();
    }
}
