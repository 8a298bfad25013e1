// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.events.EventDNDOn).
package com.genesyslab.platform.voice.protocol.tserver.events;

import com.genesyslab.platform.voice.protocol.tserver.TServerEvent;

public class EventDNDOn extends TServerEvent {
    public static final int ID = 77;

    public EventDNDOn() {
        super("EventDNDOn", ID);
    }
}
