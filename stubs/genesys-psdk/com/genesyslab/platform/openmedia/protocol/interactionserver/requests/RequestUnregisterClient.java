// Stand-in for the Genesys Platform SDK (openmedia.protocol.interactionserver.requests.RequestUnregisterClient: the Interaction Server request, its attributes held by name).
package com.genesyslab.platform.openmedia.protocol.interactionserver.requests;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.protocol.Message;

public class RequestUnregisterClient extends Message {
    private RequestUnregisterClient() {
        super("RequestUnregisterClient", 0);
    }

    public static RequestUnregisterClient create(Integer proxyClientId, KeyValueCollection extension) {
        RequestUnregisterClient request = new RequestUnregisterClient();
        request.setMessageAttribute("ProxyClientId", proxyClientId);
        request.setMessageAttribute("Extension", extension);
        return request;
    }
}
