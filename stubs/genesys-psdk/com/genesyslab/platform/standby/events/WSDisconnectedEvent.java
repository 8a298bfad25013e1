// Stand-in for the Genesys Platform SDK (standby.events.WSDisconnectedEvent).
package com.genesyslab.platform.standby.events;

import com.genesyslab.platform.commons.protocol.Endpoint;

public class WSDisconnectedEvent {
    private final Endpoint endpoint;

    public WSDisconnectedEvent(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }
}
