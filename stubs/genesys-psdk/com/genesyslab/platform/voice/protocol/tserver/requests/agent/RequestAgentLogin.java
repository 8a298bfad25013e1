// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.agent.RequestAgentLogin: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.agent;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.tserver.AgentWorkMode;

public class RequestAgentLogin extends Message {
    private RequestAgentLogin() {
        // Message id is 0 here, but the SDK class declares its own ID.
        super("RequestAgentLogin", 0);
    }

    public static RequestAgentLogin create(String thisDN, AgentWorkMode workMode) {
        RequestAgentLogin request = new RequestAgentLogin();
        request.setMessageAttribute("ThisDN", thisDN);
        request.setMessageAttribute("AgentWorkMode", workMode);
        return request;
    }

    public void setAgentID(String value) {
        setMessageAttribute("AgentID", value);
    }

    public void setThisQueue(String value) {
        setMessageAttribute("ThisQueue", value);
    }

    public void setPassword(String value) {
        setMessageAttribute("Password", value);
    }
}
