// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.agent.RequestAgentLogout: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.agent;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.protocol.Message;

public class RequestAgentLogout extends Message {
    private RequestAgentLogout() {
        super("RequestAgentLogout", 0);
    }

    public static RequestAgentLogout create(String thisDN) {
        RequestAgentLogout request = new RequestAgentLogout();
        request.setMessageAttribute("ThisDN", thisDN);
        return request;
    }
}
