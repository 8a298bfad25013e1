// Stand-in for the Genesys Platform SDK (openmedia.protocol.interactionserver.events.EventAck).
package com.genesyslab.platform.openmedia.protocol.interactionserver.events;

import com.genesyslab.platform.commons.protocol.Message;

public class EventAck extends Message {
    public EventAck(Integer proxyClientId) {
        super("EventAck", 125);
        setMessageAttribute("ProxyClientId", proxyClientId);
    }

    public Integer getProxyClientId() {
        return attribute("ProxyClientId");
    }
}
