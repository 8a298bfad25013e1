// Stand-in for the Genesys Platform SDK (standby.events.WSTriedUnsuccessfullyEvent).
package com.genesyslab.platform.standby.events;

import com.genesyslab.platform.commons.protocol.Endpoint;

public class WSTriedUnsuccessfullyEvent {
    private final Endpoint endpoint;

    public WSTriedUnsuccessfullyEvent(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }
}
