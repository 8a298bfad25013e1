// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.events.EventPartyInfo).
package com.genesyslab.platform.voice.protocol.tserver.events;

import com.genesyslab.platform.voice.protocol.tserver.TServerEvent;

public class EventPartyInfo extends TServerEvent {
    public static final int ID = 89;

    public EventPartyInfo() {
        super("EventPartyInfo", ID);
    }
}
