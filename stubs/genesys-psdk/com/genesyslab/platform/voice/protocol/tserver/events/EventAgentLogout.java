// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.events.EventAgentLogout).
package com.genesyslab.platform.voice.protocol.tserver.events;

import com.genesyslab.platform.voice.protocol.tserver.TServerEvent;

public class EventAgentLogout extends TServerEvent {
    public static final int ID = 74;

    public EventAgentLogout() {
        super("EventAgentLogout", ID);
    }
}
