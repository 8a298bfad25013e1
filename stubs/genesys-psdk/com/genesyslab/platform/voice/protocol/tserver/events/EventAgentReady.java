// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.events.EventAgentReady).
package com.genesyslab.platform.voice.protocol.tserver.events;

import com.genesyslab.platform.voice.protocol.tserver.TServerEvent;

public class EventAgentReady extends TServerEvent {
    public static final int ID = 75;

    public EventAgentReady() {
        super("EventAgentReady", ID);
    }
}
