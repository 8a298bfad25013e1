// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.special.RequestDistributeUserEvent: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.special;

import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.tserver.CommonProperties;

/**
 * Declares no getters, unlike the Platform SDK class, which reads back attributes such as
 * getUserEvent.
 */
public class RequestDistributeUserEvent extends Message {
    private RequestDistributeUserEvent() {
        super("RequestDistributeUserEvent", 0);
    }

    public static RequestDistributeUserEvent create(String communicationDN, CommonProperties userEvent) {
        RequestDistributeUserEvent request = new RequestDistributeUserEvent();
        request.setMessageAttribute("CommunicationDN", communicationDN);
        request.setMessageAttribute("UserEvent", userEvent);
        return request;
    }

    public void setCommunicationDN(String value) {
        setMessageAttribute("CommunicationDN", value);
    }
}
