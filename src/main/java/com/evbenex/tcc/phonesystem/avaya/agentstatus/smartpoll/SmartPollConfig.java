package com.evbenex.tcc.phonesystem.avaya.agentstatus.smartpoll;

import java.util.Properties;

/**
 * Settings of the smart agent status polling.
 */
public class SmartPollConfig {
    private static final String PROP_POLLING_QUEUE_SIZE = "avayaaes.agentstatus.smartpoll.queue.size";
    private static final String PROP_POLLING_FREQUENCY = "avayaaes.agentstatus.smartpoll.frequency";
    private static final String PROP_MIN_LOW_PRIORITY_PERCENT = "avayaaes.agentstatus.smartpoll.lowpriority.min.percent";

    private final int pollingQueueSize;
    private final int desiredPollingFrequency;
    private final float minPercentOfLowPriorityAgentsToPollInCycle;

    public SmartPollConfig(Properties config) {
        pollingQueueSize = Integer.parseInt(config.getProperty(PROP_POLLING_QUEUE_SIZE, "10").trim());
        desiredPollingFrequency = Integer.parseInt(config.getProperty(PROP_POLLING_FREQUENCY, "1000").trim());
        minPercentOfLowPriorityAgentsToPollInCycle = Float.parseFloat(
                config.getProperty(PROP_MIN_LOW_PRIORITY_PERCENT, "10").trim());
    }

    /** How many agent state requests may wait for their answer at once. */
    public int getPollingQueueSize() {
        return pollingQueueSize;
    }

    /** Milliseconds a polling cycle should take at least. */
    public int getDesiredPollingFrequency() {
        return desiredPollingFrequency;
    }

    /** Percentage of the low priority (logged out) agents polled in every cycle. */
    public float getMinPercentOfLowPriorityAgentsToPollInCycle() {
        return minPercentOfLowPriorityAgentsToPollInCycle;
    }
}
