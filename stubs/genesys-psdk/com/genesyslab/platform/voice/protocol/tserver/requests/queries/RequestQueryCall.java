// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.queries.RequestQueryCall: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.queries;

import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.ConnectionId;
import com.genesyslab.platform.voice.protocol.tserver.CallInfoType;

/**
 * Declares no getters, unlike the Platform SDK class, which reads back attributes such as
 * getConnID.
 */
public class RequestQueryCall extends Message {
    private RequestQueryCall() {
        super("RequestQueryCall", 0);
    }

    public static RequestQueryCall create(String thisDN, ConnectionId connID, CallInfoType infoType) {
        RequestQueryCall request = new RequestQueryCall();
        request.setMessageAttribute("ThisDN", thisDN);
        request.setMessageAttribute("ConnID", connID);
        request.setMessageAttribute("CallInfoType", infoType);
        return request;
    }
}
