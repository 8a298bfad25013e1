// Stand-in for the Genesys Platform SDK (openmedia.protocol.interactionserver.requests.RequestRegisterClient: the Interaction Server request, its attributes held by name).
package com.genesyslab.platform.openmedia.protocol.interactionserver.requests;

import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.openmedia.protocol.interactionserver.InteractionClient;

public class RequestRegisterClient extends Message {
    private RequestRegisterClient() {
        super("RequestRegisterClient", 0);
    }

    public static RequestRegisterClient create(InteractionClient clientType, String clientName) {
        RequestRegisterClient request = new RequestRegisterClient();
        request.setMessageAttribute("ClientType", clientType);
        request.setMessageAttribute("ClientName", clientName);
        return request;
    }
}
