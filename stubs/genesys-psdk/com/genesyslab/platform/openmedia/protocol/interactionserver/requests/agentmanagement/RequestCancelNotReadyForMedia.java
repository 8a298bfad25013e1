// Stand-in for the Genesys Platform SDK (openmedia.protocol.interactionserver.requests.agentmanagement.RequestCancelNotReadyForMedia: the Interaction Server request, its attributes held by name).
package com.genesyslab.platform.openmedia.protocol.interactionserver.requests.agentmanagement;

import com.genesyslab.platform.commons.protocol.Message;

public class RequestCancelNotReadyForMedia extends Message {
    private RequestCancelNotReadyForMedia() {
        super("RequestCancelNotReadyForMedia", 0);
    }

    public static RequestCancelNotReadyForMedia create() {
        RequestCancelNotReadyForMedia request = new RequestCancelNotReadyForMedia();
        return request;
    }

    public void setMediaTypeName(String value) {
        setMessageAttribute("MediaTypeName", value);
    }

    public void setProxyClientId(Integer value) {
        setMessageAttribute("ProxyClientId", value);
    }
}
