// Stand-in for the Genesys Platform SDK (openmedia.protocol.interactionserver.requests.agentmanagement.RequestAgentState: the Interaction Server request, its attributes held by name).
package com.genesyslab.platform.openmedia.protocol.interactionserver.requests.agentmanagement;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.protocol.Message;

public class RequestAgentState extends Message {
    private RequestAgentState() {
        super("RequestAgentState", 0);
    }

    public static RequestAgentState create(Integer proxyClientId, KeyValueCollection extension, Integer tenantId, String agentId, String placeId) {
        RequestAgentState request = new RequestAgentState();
        request.setMessageAttribute("ProxyClientId", proxyClientId);
        request.setMessageAttribute("Extension", extension);
        request.setMessageAttribute("TenantId", tenantId);
        request.setMessageAttribute("AgentId", agentId);
        request.setMessageAttribute("PlaceId", placeId);
        return request;
    }
}
