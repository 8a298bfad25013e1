// Stand-in for the Genesys Platform SDK (configuration.protocol.confserver.events.EventAuthenticated).
package com.genesyslab.platform.configuration.protocol.confserver.events;

import com.genesyslab.platform.commons.protocol.Message;

public class EventAuthenticated extends Message {
    public EventAuthenticated() {
        super("EventAuthenticated", 0);
    }
}
