/*
 * Runs a background loop that repeatedly drains two queues of agent ids, high priority first,
 * handing each id to a worker pool that performs the status request. Priority changes and removals
 * only touch the concurrent "next" sets. The working queues are rebuilt from those sets whenever
 * they run empty, so a change takes effect at the next refill. Each cycle lasts at least
 * desiredPollingFrequency milliseconds and must also cover a minimum share of the low priority
 * agents, then sleeps off any leftover time. start launches the loop, and stopPolling is checked
 * before each new cycle.
 */
package com.evbenex.tcc.phonesystem.avaya.agentstatus.smartpoll;

import com.google.common.collect.Sets;
import com.evbenex.tcc.phonesystem.avaya.CmapiConnectorParameters;
import com.evbenex.tcc.phonesystem.avaya.agentstatus.AgentStatusPollPriorityModifier;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls agent statuses in cycles, high priority agents first.
 *
 */
public class AgentStatusPoller {
    private static final Logger logger = LoggerFactory.getLogger(AgentStatusPoller.class);

    private final WorkerPool monitorPool;

    // Stricly for polling
    private Queue<String> lowPriorityAgentsToPoll; // Logged out
    /**
     * These concurrent sets are written by callers on other threads and hold the lasting
     * membership of each priority. The loop only copies them into the working queues.
     */
    private final Set<String> nextLowPriorityAgentsToPoll;
    /**
     * Working queues are used only by the polling thread. They are replaced by fresh copies on
     * refill, not cleared.
     */
    private Queue<String> highPriorityAgentsToPoll;
    private final Set<String> nextHighPriorityAgentsToPoll;
    /**
     * Minimum cycle length in milliseconds. It serves both as the time threshold for ending a
     * cycle and as the target for the post-cycle sleep.
     */
    private final int desiredPollingFrequency;
    /**
     * Fraction of allLowAgents that must be taken before a cycle may end. The config gives a
     * percentage, so 25 becomes 0.25.
     */
    private final float minPercentOfLowPriorityAgentsToPollInCycle;
    // Counting variables
    private int lowPolledInCycle = 0;
    /**
     * Size of the low queue at its last refill and the denominator of the polled fraction. It is
     * kept across cycles until the low queue empties again.
     */
    private int allLowAgents;
    // Auxiliary for sleep
    private long cycleStartTime;
    private boolean stopPolling = false;

    public AgentStatusPoller(AgentStatusPollPriorityModifier agentStatusPollPriorityModifier, SmartPollConfig smartPollConfig, CmapiConnectorParameters cmapiConnectorParameters) {
        this.monitorPool = new WorkerPool(agentStatusPollPriorityModifier, smartPollConfig.getPollingQueueSize(), cmapiConnectorParameters);
        this.lowPriorityAgentsToPoll = new LinkedList<>();
        this.highPriorityAgentsToPoll = new LinkedList<>();
        this.nextLowPriorityAgentsToPoll = Sets.newConcurrentHashSet();
        this.nextHighPriorityAgentsToPoll = Sets.newConcurrentHashSet();

        this.desiredPollingFrequency = smartPollConfig.getDesiredPollingFrequency();
        this.minPercentOfLowPriorityAgentsToPollInCycle = smartPollConfig.getMinPercentOfLowPriorityAgentsToPollInCycle() / 100F;
    }

    public void start(){
        Thread pollingThread = new Thread(() -> {

        while (!stopPolling) {
            // Refill a queue when empty
            if (highPriorityAgentsToPoll.isEmpty()) {
                logger.trace("Refilling high priority agents queue");
                highPriorityAgentsToPoll = new LinkedList<>(nextHighPriorityAgentsToPoll);
            }
            logger.trace("Size of high priority agents queue: {}", highPriorityAgentsToPoll.size());

            // The low queue refills only once fully drained, which can span several cycles.
            // Example: with 200 low agents and a 10% minimum, each cycle must take 20 of them
            // before it may end.
            if (lowPriorityAgentsToPoll.isEmpty()) {
                logger.trace("Refilling low priority agents queue");
                lowPriorityAgentsToPoll = new LinkedList<>(nextLowPriorityAgentsToPoll);
                allLowAgents = lowPriorityAgentsToPoll.size();
            }
            logger.trace("Size of low priority agents queue: {}", lowPriorityAgentsToPoll.size());

            // This start time is shared with executePollingCycle and remainingSleep, so the sleep
            // accounts for the time spent polling.
            cycleStartTime = System.currentTimeMillis();
            lowPolledInCycle = 0;
            executePollingCycle();

            remainingSleep();
        }});
        pollingThread.start();
    }

    /**
     * Perform one poll of agent from outside of the regular sequential polling loop.
     */
    public void doSinglePoll(String agent) {
        // Hands the agent straight to the pool without going through the queues or the cycle
        // counters.
        monitorPool.startWork(agent);
    }

    /**
     * The working queues are copies, so an agent already queued under its old priority is still
     * polled there until that queue is rebuilt.
     */
    public void moveToLowPriority(String agent, boolean pollAfterChangingPriority){
        logger.info("Move to low priority: {}", agent);
        this.nextHighPriorityAgentsToPoll.remove(agent);
        this.nextLowPriorityAgentsToPoll.add(agent);

        if(pollAfterChangingPriority) {
            monitorPool.startWork(agent);
        }
    }

    public void moveToHighPriority(String agentId, boolean pollAfterChangingPriority){
        logger.info("Move to high priority: {}", agentId);
        this.nextLowPriorityAgentsToPoll.remove(agentId);
        this.nextHighPriorityAgentsToPoll.add(agentId);

        if(pollAfterChangingPriority) {
            monitorPool.startWork(agentId);
        }
    }

    public void stopPolling() {
        stopPolling = true;
    }

    public void stopMonitorPool(){
        monitorPool.stopConnector();
    }

    /**
     * Feeds agents to free workers until the cycle time has passed and the low share is reached.
     * It ends early when both queues return null, leaving the rest of the period to
     * remainingSleep.
     */
    private void executePollingCycle() {
        long elapsed = 0;
        float polledLowPercent = 0;
        while (true) {
            // When no worker is free, the loop waits 1 ms and checks again instead of blocking.
            if(monitorPool.isWorkerAvailable()) {
                String nextAgent = getNextAgent();
                if (nextAgent == null) {
                    break;
                }
                monitorPool.startWork(nextAgent);
            } else{
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Keep polling until the cycle time has passed and enough low priority agents have been polled.
            elapsed = System.currentTimeMillis() - cycleStartTime;
            polledLowPercent = getLowPriorityPolledPercent();

            // Example: with a frequency of 1000 ms, a minimum of 0.1 and 50 low agents, the loop
            // continues past 1000 ms until 5 low agents have been taken, unless the queues run out
            // first.
            if (!(elapsed >= desiredPollingFrequency) || !(polledLowPercent >= minPercentOfLowPriorityAgentsToPollInCycle)) {
                continue;
            }

            break;
        }
        logger.trace("Polled {} in {}", lowPolledInCycle, elapsed);
    }

    /**
     * Pads the cycle out to desiredPollingFrequency, so a cycle that already ran over starts the
     * next one at once. An interrupt cuts the sleep short and is only logged.
     */
    private void remainingSleep() {
        long elapsedTimeForPollingCycle = System.currentTimeMillis() - cycleStartTime;
        logger.trace("Cycle took {} ms", elapsedTimeForPollingCycle);
        if (elapsedTimeForPollingCycle < desiredPollingFrequency) {
            // Sleep for leftover time
            long remainingSleep = desiredPollingFrequency - elapsedTimeForPollingCycle;
            logger.trace("Sleeping after polling cycle for: {} ms", remainingSleep);
            try {
                Thread.sleep(remainingSleep);
            } catch (InterruptedException e) {
                logger.error("Error sleeping for {}", remainingSleep);
            }
        } else {
            logger.trace("No remaining time for sleep after polling cycle");
        }
    }

    private String getNextAgent() {
        String nextAgent = highPriorityAgentsToPoll.poll();
        if (nextAgent == null) {
            nextAgent = lowPriorityAgentsToPoll.poll();
            // The counter also rises when the low queue is empty and null is returned, and that
            // null ends the cycle.
            lowPolledInCycle++;
        }
        return nextAgent;
    }

    /**
     * With no low agents at the last refill, this reports 1 so the low-share condition never holds
     * a cycle open.
     */
    private float getLowPriorityPolledPercent() {
        if (allLowAgents != 0) {
            return (float) lowPolledInCycle / allLowAgents;
        } else {
            return 1;
        }
    }

    /**
     * Only the next sets change here. An agent already in a working queue is still polled until
     * that queue is rebuilt.
     */
    public void deleteAgent(String agentId) {
            logger.info("Removing agent {} from polling", agentId);
            nextHighPriorityAgentsToPoll.remove(agentId);
            nextLowPriorityAgentsToPoll.remove(agentId);
    }

    public void restoreConnection() {
        monitorPool.reconnectConnector();
    }

    public void refreshAesSession() {
            monitorPool.refreshSession();
    }
}
