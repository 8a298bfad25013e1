package com.evbenex.tcc.phonesystem.avaya;

import ch.ecma.csta.binding.AgentBusyEvent;
import ch.ecma.csta.binding.AgentLoggedOffEvent;
import ch.ecma.csta.binding.AgentLoggedOnEvent;
import ch.ecma.csta.binding.AgentNotReadyEvent;
import ch.ecma.csta.binding.AgentReadyEvent;
import ch.ecma.csta.binding.AgentWorkingAfterCallEvent;
import ch.ecma.csta.binding.AutoAnswerEvent;
import ch.ecma.csta.binding.AutoWorkModeEvent;
import ch.ecma.csta.binding.CallBackEvent;
import ch.ecma.csta.binding.CallBackMessageEvent;
import ch.ecma.csta.binding.CallerIDStatusEvent;
import ch.ecma.csta.binding.DoNotDisturbEvent;
import ch.ecma.csta.binding.ForwardingEvent;
import ch.ecma.csta.logical.LogicalDeviceFeatureListener;

import com.avaya.csta.binding.AgentLoginExtensionEvent;
import com.avaya.csta.binding.AgentLoginExtensionList;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.avaya.agentstatus.PollAlgorithm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener for logical device feature events received by the
 * {@link ch.ecma.csta.STAConnection STAConnection} respectively the
 * {@link ch.ecma.csta.ctiserver.CTIServer CTIServer}.
 */
public class LogicalDeviceFeatureServicesListener implements LogicalDeviceFeatureListener {
    private static final Logger logger = LoggerFactory.getLogger(LogicalDeviceFeatureServicesListener.class);
    private final PollAlgorithm pollAlgorithm;
    /**
     * Used as the log prefix and as the skill under which the adapter adds or removes extensions.
     * Events handled before setSkillID is called use the initial value.
     */
    private String skillID = "";
    /**
     * Static, so every new instance overwrites it and all instances send events to the listener of
     * the adapter passed most recently.
     */
    private static PSEventListener listener;
    private AvayaAdapter avayaAdapter = null;

    public LogicalDeviceFeatureServicesListener(AvayaAdapter avayaAdapter, PollAlgorithm pollAlgorithm) {
        this.avayaAdapter = avayaAdapter;
        this.pollAlgorithm = pollAlgorithm;
        this.listener = avayaAdapter.getEventListener();
    }

    /**
     * triggered by an AgentBusyEvent received by the STAConnection
     * respectively the CTIServer.
     */
    public void agentBusy(AgentBusyEvent event) {
        // Busy, ready, not ready and after-call events are only logged. No state change is passed
        // on from these handlers.
        logger.debug(this.skillID + " " + AvayaAdapter.getString("agentBusy", event));
    }

    /**
     * triggered by an AgentLoggedOffEvent received by the STAConnection
     * respectively the CTIServer.
     */
    public void agentLoggedOff(AgentLoggedOffEvent event) {
        logger.debug(this.skillID + " " + AvayaAdapter.getString("AgentLoggedOffEvent", event));
        // Order: the adapter's extension set is updated first, then the poll algorithm, then the
        // logout event is sent.
        avayaAdapter.removeExtension(this.skillID, event.getAgentDevice().getDeviceIdentifier().getExtension());
        // The poll algorithm is optional. Without it, only the adapter and the event listener are
        // updated.
        if(pollAlgorithm != null) {
            pollAlgorithm.handleAgentLogout(event.getAgentID());
        }
        listener.handleEvent(AgentActionEvent.buildLogoutSuccessEvent(event.getAgentID(),
                event.getAgentDevice().getDeviceIdentifier().getExtension()));
    }

    /**
     * triggered by an AgentLoggedOnEvent received by the STAConnection
     * respectively the CTIServer.
     */
    public void agentLoggedOn(AgentLoggedOnEvent event) {
        logger.debug(this.skillID + " " + AvayaAdapter.getString("AgentLoggedOnEvent", event));
        // Mirrors logout: the extension is added first, then the poll algorithm is told, then the
        // login event is sent.
        avayaAdapter.addExtension(this.skillID, event.getAgentDevice().getDeviceIdentifier().getExtension());
        if(pollAlgorithm != null) {
            pollAlgorithm.handleAgentLogin(event.getAgentID());
        }
        listener.handleEvent(AgentActionEvent.buildLoginSuccessEvent(event.getAgentID(),
                event.getAgentDevice().getDeviceIdentifier().getExtension()));
    }

    public void agentLoginExtensionEvent(AgentLoginExtensionEvent event) {
        logger.debug(this.skillID + " " + AvayaAdapter.getString("AgentLoginExtensionEvent", event));
        AgentLoginExtensionList agentList = event.getAgentLoginExtensionList();
        String agent = null;
        //loop through list and get all extension's
        for(int x = 0;x < agentList.getAgentExtensionCount();x++) {
            agent = agentList.getAgentExtension(x);
            logger.debug("AgentExtension in event=" + agent);
            avayaAdapter.addExtension(this.skillID, agent);
        }
        logger.debug("isFinalResponse=" + event.getIsFinalResponse());

    }

    /**
     * triggered by an AgentNotReadyEvent received by the STAConnection
     * respectively the CTIServer.
     */
    public void agentNotReady(AgentNotReadyEvent event) {
        logger.debug(this.skillID + " " + AvayaAdapter.getString("AgentNotReadyEvent", event));
    }

    /**
     * triggered by an AgentReadyEvent received by the STAConnection
     * respectively the CTIServer.
     */
    public void agentReady(AgentReadyEvent event) {
        logger.debug(this.skillID + " " + AvayaAdapter.getString("AgentReadyEvent", event));
    }

    /**
     * triggered by an AgentWorkingAfterCallEvent received by the STAConnection
     * respectively the CTIServer.
     */
    public void agentWorkingAfterCall(AgentWorkingAfterCallEvent event) {
        logger.debug(this.skillID + " " + AvayaAdapter.getString("AgentWorkingAfterCallEvent", event));
    }

    /**
     * triggered by an AutoAnswerEvent received by the STAConnection
     * respectively the CTIServer.
     */
    public void autoAnswer(AutoAnswerEvent event) {
        logger.debug(this.skillID + " " + AvayaAdapter.getString("AutoAnswerEvent", event));
    }

    /**
     * triggered by an AutoWorkModeEvent received by the STAConnection
     * respectively the CTIServer.
     */
    public void autoWorkMode(AutoWorkModeEvent event) {
        logger.debug(this.skillID + " " + AvayaAdapter.getString("AutoWorkModeEvent", event));
    }

    /**
     * triggered by an CallBackEvent received by the STAConnection
     * respectively the CTIServer.
     */
    public void callBack(CallBackEvent event) {
        logger.debug(this.skillID + " " + AvayaAdapter.getString("CallBackEvent", event));
    }

    /**
     * triggered by an CallBackMessageEvent received by the STAConnection
     * respectively the CTIServer.
     */
    public void callBackMessage(CallBackMessageEvent event) {
        logger.debug(this.skillID + " " + AvayaAdapter.getString("CallBackMessageEvent", event));
    }

    /**
     * triggered by an CallerIDStatusEvent received by the STAConnection
     * respectively the CTIServer.
     */
    public void callerIDStatus(CallerIDStatusEvent event) {
        logger.debug(this.skillID + " " + AvayaAdapter.getString("CallerIDStatusEvent", event));
    }

    /**
     * triggered by an DoNotDisturbEvent received by the STAConnection
     * respectively the CTIServer.
     */
    public void doNotDisturb(DoNotDisturbEvent event) {
        logger.debug(this.skillID + " " + AvayaAdapter.getString("DoNotDisturbEvent", event));
    }

    /**
     * triggered by an ForwardingEvent received by the STAConnection
     * respectively the CTIServer.
     */
    public void forwarding(ForwardingEvent event) {
        logger.debug(this.skillID + " " + AvayaAdapter.getString("ForwardingEvent", event));
    }

    /**
     * triggered when the CTI server connection is terminated 
     * by the CTI server.
     */
    public void terminated() {
        // Only logged. The end of the connection is not passed on to the adapter from here.
        logger.debug(this.skillID + " " + AvayaAdapter.getString("terminated", ""));
    }

    public String getSkillID() {
        return skillID;
    }

    /**
     * Each handler reads skillID when it runs, so a change affects only events handled afterwards.
     */
    public void setSkillID(String skillID) {
        this.skillID = skillID;
    }
}
