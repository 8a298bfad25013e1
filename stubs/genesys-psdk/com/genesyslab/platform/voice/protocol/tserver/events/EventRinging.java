// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.events.EventRinging).
package com.genesyslab.platform.voice.protocol.tserver.events;

import com.genesyslab.platform.voice.protocol.tserver.TServerEvent;

public class EventRinging extends TServerEvent {
    public static final int ID = 64;

    public EventRinging() {
        super("EventRinging", ID);
    }
}
