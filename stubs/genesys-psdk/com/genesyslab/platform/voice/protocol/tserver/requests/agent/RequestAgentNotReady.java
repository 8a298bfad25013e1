// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.agent.RequestAgentNotReady: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.agent;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.tserver.AgentWorkMode;

public class RequestAgentNotReady extends Message {
    private RequestAgentNotReady() {
        // Message id is 0 here, but the SDK class declares its own ID.
        super("RequestAgentNotReady", 0);
    }

    public static RequestAgentNotReady create(String thisDN, AgentWorkMode workMode) {
        RequestAgentNotReady request = new RequestAgentNotReady();
        request.setMessageAttribute("ThisDN", thisDN);
        request.setMessageAttribute("AgentWorkMode", workMode);
        return request;
    }

    public void setReasons(KeyValueCollection value) {
        setMessageAttribute("Reasons", value);
    }
}
