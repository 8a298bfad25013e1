// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.events.EventLinkConnected).
package com.genesyslab.platform.voice.protocol.tserver.events;

import com.genesyslab.platform.voice.protocol.tserver.TServerEvent;

public class EventLinkConnected extends TServerEvent {
    public static final int ID = 86;

    public EventLinkConnected() {
        super("EventLinkConnected", ID);
    }
}
