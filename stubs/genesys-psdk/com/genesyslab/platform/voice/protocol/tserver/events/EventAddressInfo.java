// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.events.EventAddressInfo).
package com.genesyslab.platform.voice.protocol.tserver.events;

import com.genesyslab.platform.voice.protocol.tserver.TServerEvent;

public class EventAddressInfo extends TServerEvent {
    public static final int ID = 88;

    public EventAddressInfo() {
        super("EventAddressInfo", ID);
    }
}
