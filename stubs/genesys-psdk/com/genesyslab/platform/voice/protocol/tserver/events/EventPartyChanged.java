// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.events.EventPartyChanged).
package com.genesyslab.platform.voice.protocol.tserver.events;

import com.genesyslab.platform.voice.protocol.tserver.TServerEvent;

public class EventPartyChanged extends TServerEvent {
    public static final int ID = 80;

    public EventPartyChanged() {
        super("EventPartyChanged", ID);
    }
}
