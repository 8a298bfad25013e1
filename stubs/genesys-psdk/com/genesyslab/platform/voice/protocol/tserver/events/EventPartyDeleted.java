// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.events.EventPartyDeleted).
package com.genesyslab.platform.voice.protocol.tserver.events;

import com.genesyslab.platform.voice.protocol.tserver.TServerEvent;

public class EventPartyDeleted extends TServerEvent {
    public static final int ID = 82;

    public EventPartyDeleted() {
        super("EventPartyDeleted", ID);
    }
}
