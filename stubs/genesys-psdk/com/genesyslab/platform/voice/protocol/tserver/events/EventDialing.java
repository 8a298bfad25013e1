// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.events.EventDialing).
package com.genesyslab.platform.voice.protocol.tserver.events;

import com.genesyslab.platform.voice.protocol.tserver.TServerEvent;

public class EventDialing extends TServerEvent {
    public static final int ID = 66;

    public EventDialing() {
        super("EventDialing", ID);
    }
}
