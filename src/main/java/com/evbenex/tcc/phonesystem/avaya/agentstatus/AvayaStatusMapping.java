/*
 * Translates agent states between CM's names and the program's status names in both directions,
 * without using reason codes either way. The mapping loses detail: agentNotReady and agentBusy
 * both become Busy, and Busy maps back only to agentNotReady.
 */
package com.evbenex.tcc.phonesystem.avaya.agentstatus;

import com.evbenex.tcc.manager.AgentStatusType;
import com.evbenex.tcc.phonesystem.PSStatusMapping;
import com.evbenex.tcc.phonesystem.StatusReasonCodePair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps the agent states Communication Manager reports (agentNull, agentReady, agentNotReady, agentBusy,
 * agentWorkingAfterCall) to Tenfold statuses and back.
 */
public class AvayaStatusMapping implements PSStatusMapping {
    private static final Logger logger = LoggerFactory.getLogger(AvayaStatusMapping.class);

    @Override
    public StatusReasonCodePair getTenfoldStatus(String psStatus) {
        String status;
        // String.valueOf turns a null state into the text "null", which reaches the default branch
        // instead of throwing in the switch.
        switch (String.valueOf(psStatus)) {
        case "agentNull":
            status = AgentStatusType.OFFLINE.getName();
            break;
        case "agentReady":
            status = AgentStatusType.AVAILABLE.getName();
            break;
        case "agentNotReady":
        case "agentBusy":
            status = AgentStatusType.BUSY.getName();
            break;
        case "agentWorkingAfterCall":
            status = AgentStatusType.WRAPUP.getName();
            break;
        // An unknown state is logged and treated as Available, so the agent still gets a status.
        default:
            logger.error("No Tenfold status for Avaya agent state {}, using Available", psStatus);
            status = AgentStatusType.AVAILABLE.getName();
        }
        // No reason code is derived, so the pair always carries null.
        return new StatusReasonCodePair(status, null);
    }

    @Override
    public String getPsStatus(String tenfoldStatus, String reasonCode) {
        // Names are compared case-insensitively with each AgentStatusType name, and reasonCode is
        // ignored. A matched type other than Available, Busy or Wrapup, such as Offline, becomes
        // agentNull.
        for (AgentStatusType type : AgentStatusType.values()) {
            if (type.getName().equalsIgnoreCase(tenfoldStatus)) {
                switch (type) {
                case AVAILABLE:
                    return "agentReady";
                case BUSY:
                    return "agentNotReady";
                case WRAPUP:
                    return "agentWorkingAfterCall";
                default:
                    return "agentNull";
                }
            }
        }
        // A name that matches no type gives null, so callers must handle a missing CM state.
        return null;
    }
}
