// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.party.RequestRetrieveCall: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.party;

import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.ConnectionId;

public class RequestRetrieveCall extends Message {
    private RequestRetrieveCall() {
        super("RequestRetrieveCall", 0);
    }

    public static RequestRetrieveCall create(String thisDN, ConnectionId connID) {
        RequestRetrieveCall request = new RequestRetrieveCall();
        request.setMessageAttribute("ThisDN", thisDN);
        request.setMessageAttribute("ConnID", connID);
        return request;
    }
}
