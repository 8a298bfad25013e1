// Stand-in for the Genesys Platform SDK (openmedia.protocol.interactionserver.requests.agentmanagement.RequestChangeMediaStateReason: the Interaction Server request, its attributes held by name).
package com.genesyslab.platform.openmedia.protocol.interactionserver.requests.agentmanagement;

import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.openmedia.protocol.interactionserver.ReasonInfo;

public class RequestChangeMediaStateReason extends Message {
    private RequestChangeMediaStateReason() {
        super("RequestChangeMediaStateReason", 0);
    }

    public static RequestChangeMediaStateReason create() {
        RequestChangeMediaStateReason request = new RequestChangeMediaStateReason();
        return request;
    }

    public void setMediaTypeName(String value) {
        setMessageAttribute("MediaTypeName", value);
    }

    public void setReason(ReasonInfo value) {
        setMessageAttribute("Reason", value);
    }

    public void setProxyClientId(Integer value) {
        setMessageAttribute("ProxyClientId", value);
    }
}
