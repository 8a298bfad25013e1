// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.agent.RequestAgentReady: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.agent;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.tserver.AgentWorkMode;

public class RequestAgentReady extends Message {
    private RequestAgentReady() {
        // Message id is 0 here, but the SDK class declares its own ID.
        super("RequestAgentReady", 0);
    }

    public static RequestAgentReady create() {
        RequestAgentReady request = new RequestAgentReady();
        return request;
    }

    public static RequestAgentReady create(String thisDN, AgentWorkMode workMode) {
        RequestAgentReady request = new RequestAgentReady();
        request.setMessageAttribute("ThisDN", thisDN);
        request.setMessageAttribute("AgentWorkMode", workMode);
        return request;
    }

    public void setThisDN(String value) {
        setMessageAttribute("ThisDN", value);
    }

    public void setReasons(KeyValueCollection value) {
        setMessageAttribute("Reasons", value);
    }
}
