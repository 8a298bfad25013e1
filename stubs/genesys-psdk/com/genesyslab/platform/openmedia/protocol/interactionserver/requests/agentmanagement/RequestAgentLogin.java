// Stand-in for the Genesys Platform SDK (openmedia.protocol.interactionserver.requests.agentmanagement.RequestAgentLogin: the Interaction Server request, its attributes held by name).
package com.genesyslab.platform.openmedia.protocol.interactionserver.requests.agentmanagement;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.protocol.Message;

public class RequestAgentLogin extends Message {
    private RequestAgentLogin() {
        // Uses message id 0, whereas the PSDK gives each message type its own id.
        super("RequestAgentLogin", 0);
    }

    public static RequestAgentLogin create(Integer tenantId, String placeId, KeyValueCollection mediaList) {
        RequestAgentLogin request = new RequestAgentLogin();
        request.setMessageAttribute("TenantId", tenantId);
        request.setMessageAttribute("PlaceId", placeId);
        request.setMessageAttribute("MediaList", mediaList);
        return request;
    }

    public void setAgentId(String value) {
        setMessageAttribute("AgentId", value);
    }

    public void setProxyClientId(Integer value) {
        setMessageAttribute("ProxyClientId", value);
    }

    public void setMediaList(KeyValueCollection value) {
        setMessageAttribute("MediaList", value);
    }
}
