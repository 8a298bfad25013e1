// Stand-in for the Genesys Platform SDK (openmedia.protocol.interactionserver.requests.agentmanagement.RequestDoNotDisturbOn: the Interaction Server request, its attributes held by name).
package com.genesyslab.platform.openmedia.protocol.interactionserver.requests.agentmanagement;

import com.genesyslab.platform.commons.protocol.Message;

public class RequestDoNotDisturbOn extends Message {
    private RequestDoNotDisturbOn() {
        super("RequestDoNotDisturbOn", 0);
    }

    public static RequestDoNotDisturbOn create() {
        RequestDoNotDisturbOn request = new RequestDoNotDisturbOn();
        return request;
    }

    public void setProxyClientId(Integer value) {
        setMessageAttribute("ProxyClientId", value);
    }
}
