/*
 * Builds the agent status poll algorithm from configuration. When monitoring is on, which is the
 * default, it wraps the adapter, cache and event listener into one parameter object. It then picks
 * an algorithm by name, defaulting to smartpoll, and initializes it before returning it. The
 * result is null when monitoring is off or the name is unknown, so callers must handle null.
 */
package com.evbenex.tcc.phonesystem.avaya.agentstatus;

import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.avaya.AvayaAdapter;
import com.evbenex.tcc.phonesystem.avaya.CmapiConnectorParameters;
import com.evbenex.tcc.phonesystem.avaya.SimplePoll;
import com.evbenex.tcc.phonesystem.avaya.agentstatus.smartpoll.SmartPoll;
import com.evbenex.tcc.phonesystem.cache.PSCache;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PollManager {
    private static final Logger logger = LoggerFactory.getLogger(PollManager.class);
    private static final String PROP_FILE_AGENT_STATUS_Monitoring = "avayaaes.agentstatus.monitoring";
    private static final String PROP_FILE_AGENT_STATUS_Monitoring_Algorithm = "avayaaes.agentstatus.poll.algorithm";

    public PollAlgorithm getPollAlgorithm(Properties config, PSCache mappingHolder, PSEventListener psEventListener, AvayaAdapter avayaAdapter){
        PollAlgorithm pollAlgorithm = null;
        // A missing key counts as true. Any value other than "true" (case ignored, after the trim)
        // turns monitoring off, and the method returns null.
        boolean agentStatesMonitoring = Boolean.parseBoolean(config.getProperty(PROP_FILE_AGENT_STATUS_Monitoring, "true").trim());
        logger.debug("agentStatesMonitoring: {}", agentStatesMonitoring);

        if (agentStatesMonitoring) {
            CmapiConnectorParameters cmapiConnectorParameters = new CmapiConnectorParameters(avayaAdapter, mappingHolder, psEventListener);
            String monitoringAlgorithmName = config.getProperty(PROP_FILE_AGENT_STATUS_Monitoring_Algorithm, "smartpoll");

            logger.debug("Selected agent status monitoring algorithm: {}", monitoringAlgorithmName);

            // The name is matched exactly, with no trim and no case folding, so " SmartPoll" falls
            // through to the default branch.
            switch(monitoringAlgorithmName) {
                case "poll":
                    pollAlgorithm = SimplePoll.getInstance(avayaAdapter, config, cmapiConnectorParameters);
                    break;
                case "smartpoll":
                    pollAlgorithm = new SmartPoll(config, cmapiConnectorParameters);
                    break;
                default:
                    logger.error("Unknown agent status polling algorithm selected: {}", monitoringAlgorithmName);
                    break;
            }
            // Only an algorithm that was actually built gets initialized. An unknown name leaves
            // null, with just an error logged.
            if (pollAlgorithm != null){
                pollAlgorithm.initialize();
            }
        }
        return pollAlgorithm;
    }
}
