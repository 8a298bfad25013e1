// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.party.RequestMergeCalls: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.party;

import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.ConnectionId;
import com.genesyslab.platform.voice.protocol.tserver.MergeType;

public class RequestMergeCalls extends Message {
    private RequestMergeCalls() {
        // Message id is 0 here, but the SDK class declares its own ID.
        super("RequestMergeCalls", 0);
    }

    public static RequestMergeCalls create(String thisDN, ConnectionId connID, ConnectionId transferConnID, MergeType mergeType) {
        RequestMergeCalls request = new RequestMergeCalls();
        request.setMessageAttribute("ThisDN", thisDN);
        request.setMessageAttribute("ConnID", connID);
        request.setMessageAttribute("TransferConnID", transferConnID);
        request.setMessageAttribute("MergeType", mergeType);
        return request;
    }
}
