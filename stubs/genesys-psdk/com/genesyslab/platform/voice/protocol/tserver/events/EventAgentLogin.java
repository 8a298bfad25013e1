// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.events.EventAgentLogin).
package com.genesyslab.platform.voice.protocol.tserver.events;

import com.genesyslab.platform.voice.protocol.tserver.TServerEvent;

public class EventAgentLogin extends TServerEvent {
    public static final int ID = 73;

    public EventAgentLogin() {
        super("EventAgentLogin", ID);
    }
}
