// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.party.RequestHoldCall: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.party;

import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.ConnectionId;

public class RequestHoldCall extends Message {
    private RequestHoldCall() {
        super("RequestHoldCall", 0);
    }

    public static RequestHoldCall create(String thisDN, ConnectionId connID) {
        RequestHoldCall request = new RequestHoldCall();
        request.setMessageAttribute("ThisDN", thisDN);
        request.setMessageAttribute("ConnID", connID);
        return request;
    }
}
