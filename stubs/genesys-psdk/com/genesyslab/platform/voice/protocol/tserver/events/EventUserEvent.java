// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.events.EventUserEvent).
package com.genesyslab.platform.voice.protocol.tserver.events;

import com.genesyslab.platform.voice.protocol.tserver.TServerEvent;

public class EventUserEvent extends TServerEvent {
    public static final int ID = 95;

    public EventUserEvent() {
        super("EventUserEvent", ID);
    }
}
