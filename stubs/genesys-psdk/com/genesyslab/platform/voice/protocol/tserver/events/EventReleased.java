// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.events.EventReleased).
package com.genesyslab.platform.voice.protocol.tserver.events;

import com.genesyslab.platform.voice.protocol.tserver.TServerEvent;

public class EventReleased extends TServerEvent {
    public static final int ID = 70;

    public EventReleased() {
        super("EventReleased", ID);
    }
}
