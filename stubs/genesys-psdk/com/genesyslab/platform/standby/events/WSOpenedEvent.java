// Stand-in for the Genesys Platform SDK (standby.events.WSOpenedEvent).
package com.genesyslab.platform.standby.events;

import com.genesyslab.platform.commons.protocol.Endpoint;

public class WSOpenedEvent {
    private final Endpoint endpoint;

    public WSOpenedEvent(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }
}
