// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.events.EventRegistered).
package com.genesyslab.platform.voice.protocol.tserver.events;

import com.genesyslab.platform.voice.protocol.tserver.TServerEvent;

public class EventRegistered extends TServerEvent {
    public static final int ID = 52;

    public EventRegistered() {
        super("EventRegistered", ID);
    }
}
