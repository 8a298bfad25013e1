// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.events.EventEstablished).
package com.genesyslab.platform.voice.protocol.tserver.events;

import com.genesyslab.platform.voice.protocol.tserver.TServerEvent;

public class EventEstablished extends TServerEvent {
    public static final int ID = 68;

    public EventEstablished() {
        super("EventEstablished", ID);
    }
}
