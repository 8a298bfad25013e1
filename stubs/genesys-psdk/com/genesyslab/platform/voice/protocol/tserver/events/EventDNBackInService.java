// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.events.EventDNBackInService).
package com.genesyslab.platform.voice.protocol.tserver.events;

import com.genesyslab.platform.voice.protocol.tserver.TServerEvent;
import com.genesyslab.platform.voice.protocol.tserver.TimeStamp;

public class EventDNBackInService extends TServerEvent {
    public static final int ID = 61;

    private EventDNBackInService() {
        super("EventDNBackInService", ID);
    }

    public static EventDNBackInService create(TimeStamp time) {
        EventDNBackInService event = new EventDNBackInService();
        event.setMessageAttribute("Time", time);
        return event;
    }

    public void setAgentID(String agentID) {
        setMessageAttribute("AgentID", agentID);
    }

    public void setThisDN(String thisDN) {
        setMessageAttribute("ThisDN", thisDN);
    }
}
