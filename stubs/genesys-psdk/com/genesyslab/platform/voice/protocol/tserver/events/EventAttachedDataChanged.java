// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.events.EventAttachedDataChanged).
package com.genesyslab.platform.voice.protocol.tserver.events;

import com.genesyslab.platform.voice.protocol.tserver.TServerEvent;

public class EventAttachedDataChanged extends TServerEvent {
    public static final int ID = 84;

    public EventAttachedDataChanged() {
        super("EventAttachedDataChanged", ID);
    }
}
