// Stand-in for the Genesys Platform SDK (openmedia.protocol.interactionserver.requests.agentmanagement.RequestNotReadyForMedia: the Interaction Server request, its attributes held by name).
package com.genesyslab.platform.openmedia.protocol.interactionserver.requests.agentmanagement;

import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.openmedia.protocol.interactionserver.ReasonInfo;

public class RequestNotReadyForMedia extends Message {
    private RequestNotReadyForMedia() {
        super("RequestNotReadyForMedia", 0);
    }

    public static RequestNotReadyForMedia create() {
        RequestNotReadyForMedia request = new RequestNotReadyForMedia();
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
