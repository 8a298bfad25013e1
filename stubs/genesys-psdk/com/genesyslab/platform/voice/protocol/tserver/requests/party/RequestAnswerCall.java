// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.party.RequestAnswerCall: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.party;

import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.ConnectionId;

public class RequestAnswerCall extends Message {
    private RequestAnswerCall() {
        super("RequestAnswerCall", 0);
    }

    public static RequestAnswerCall create(String thisDN, ConnectionId connID) {
        RequestAnswerCall request = new RequestAnswerCall();
        request.setMessageAttribute("ThisDN", thisDN);
        request.setMessageAttribute("ConnID", connID);
        return request;
    }
}
