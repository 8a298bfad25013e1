// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.events.EventAgentNotReady).
package com.genesyslab.platform.voice.protocol.tserver.events;

import com.genesyslab.platform.voice.protocol.tserver.TServerEvent;

public class EventAgentNotReady extends TServerEvent {
    public static final int ID = 76;

    public EventAgentNotReady() {
        super("EventAgentNotReady", ID);
    }
}
