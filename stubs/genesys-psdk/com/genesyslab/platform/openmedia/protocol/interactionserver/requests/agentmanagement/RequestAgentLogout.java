// Stand-in for the Genesys Platform SDK (openmedia.protocol.interactionserver.requests.agentmanagement.RequestAgentLogout: the Interaction Server request, its attributes held by name).
package com.genesyslab.platform.openmedia.protocol.interactionserver.requests.agentmanagement;

import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.openmedia.protocol.interactionserver.ReasonInfo;

public class RequestAgentLogout extends Message {
    private RequestAgentLogout() {
        super("RequestAgentLogout", 0);
    }

    public static RequestAgentLogout create(ReasonInfo reason) {
        RequestAgentLogout request = new RequestAgentLogout();
        request.setMessageAttribute("Reason", reason);
        return request;
    }

    public void setProxyClientId(Integer value) {
        setMessageAttribute("ProxyClientId", value);
    }
}
