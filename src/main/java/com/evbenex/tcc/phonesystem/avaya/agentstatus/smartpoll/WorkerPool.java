/*
 * Limits how many agent state requests are waiting on one SmartCmapiXMLConnector. startWork
 * records each invoke ID with its send time, onWorkFinished removes it when the connector reports
 * the answer, and isWorkerAvailable first drops stale entries and then says whether another
 * request fits. startWork does not check the limit itself, so callers ask isWorkerAvailable first.
 */
package com.evbenex.tcc.phonesystem.avaya.agentstatus.smartpoll;

import com.evbenex.tcc.phonesystem.avaya.CmapiConnectorParameters;
import com.evbenex.tcc.phonesystem.avaya.agentstatus.AgentStatusPollPriorityModifier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the agent state requests over one CM API connection and keeps at most pollingQueueSize of them waiting
 * for their answer. A request unanswered after REQUEST_TIMEOUT_MS no longer takes a place.
 */
public class WorkerPool implements WorkFinishedNotifier {
    private static final Logger logger = LoggerFactory.getLogger(WorkerPool.class);
    private static final long REQUEST_TIMEOUT_MS = 5000;

    private final int pollingQueueSize;
    /**
     * Maps each invoke ID to its send time in milliseconds. The map is concurrent, so answer
     * callbacks and the expiry sweep can remove entries while startWork adds them.
     */
    private final Map<Integer, Long> pendingRequests = new ConcurrentHashMap<>();
    private final SmartCmapiXMLConnector connector;

    public WorkerPool(AgentStatusPollPriorityModifier agentStatusPollPriorityModifier, int pollingQueueSize,
            CmapiConnectorParameters cmapiConnectorParameters) {
        this.pollingQueueSize = pollingQueueSize;
        // The pool passes itself to the connector as its WorkFinishedNotifier, so answers arrive
        // at onWorkFinished.
        this.connector = new SmartCmapiXMLConnector(this, agentStatusPollPriorityModifier, cmapiConnectorParameters);
    }

    public boolean isWorkerAvailable() {
        long now = System.currentTimeMillis();
        pendingRequests.entrySet().removeIf(request -> {
            // An entry expires only when it is strictly older than 5000 ms: a request sent at 1000
            // is dropped at 6001 but not at 6000. A late answer for it then removes nothing.
            boolean expired = now - request.getValue() > REQUEST_TIMEOUT_MS;
            if (expired) {
                logger.warn("No answer to agent state request {} in {} ms", request.getKey(), REQUEST_TIMEOUT_MS);
            }
            return expired;
        });
        // With pollingQueueSize 10, ten live entries give false. A size of 0 or less never gives
        // true.
        return pendingRequests.size() < pollingQueueSize;
    }

    public void startWork(String agentId) {
        int invokeId = connector.getInvokeId();
        // The entry is stored before sending, so an answer that arrives at once still finds it and
        // removes it.
        pendingRequests.put(invokeId, System.currentTimeMillis());
        connector.sendGetAgentStateRequest(invokeId, agentId);
    }

    @Override
    public void onWorkFinished(int invokeId) {
        pendingRequests.remove(invokeId);
    }

    public void stopConnector() {
        connector.cleanUp();
    }

    public void reconnectConnector() {
        connector.restoreConnection();
    }

    public void refreshSession() {
        connector.refreshSession();
    }
}
