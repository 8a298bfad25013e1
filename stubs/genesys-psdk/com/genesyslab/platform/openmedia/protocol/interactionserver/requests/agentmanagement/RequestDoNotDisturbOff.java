// Stand-in for the Genesys Platform SDK (openmedia.protocol.interactionserver.requests.agentmanagement.RequestDoNotDisturbOff: the Interaction Server request, its attributes held by name).
package com.genesyslab.platform.openmedia.protocol.interactionserver.requests.agentmanagement;

import com.genesyslab.platform.commons.protocol.Message;

public class RequestDoNotDisturbOff extends Message {
    private RequestDoNotDisturbOff() {
        super("RequestDoNotDisturbOff", 0);
    }

    public static RequestDoNotDisturbOff create() {
        RequestDoNotDisturbOff request = new RequestDoNotDisturbOff();
        return request;
    }

    public void setProxyClientId(Integer value) {
        setMessageAttribute("ProxyClientId", value);
    }
}
