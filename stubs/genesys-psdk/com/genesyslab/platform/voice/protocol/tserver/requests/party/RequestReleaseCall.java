// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.party.RequestReleaseCall: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.party;

import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.ConnectionId;

public class RequestReleaseCall extends Message {
    private RequestReleaseCall() {
        super("RequestReleaseCall", 0);
    }

    public static RequestReleaseCall create(String thisDN, ConnectionId connID) {
        RequestReleaseCall request = new RequestReleaseCall();
        request.setMessageAttribute("ThisDN", thisDN);
        request.setMessageAttribute("ConnID", connID);
        return request;
    }
}
