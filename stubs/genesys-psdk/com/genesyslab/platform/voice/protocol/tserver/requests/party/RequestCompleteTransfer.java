// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.party.RequestCompleteTransfer: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.party;

import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.ConnectionId;

public class RequestCompleteTransfer extends Message {
    private RequestCompleteTransfer() {
        // Message id is 0 here; the SDK class declares its own ID.
        super("RequestCompleteTransfer", 0);
    }

    public static RequestCompleteTransfer create(String thisDN, ConnectionId connID, ConnectionId transferConnID) {
        RequestCompleteTransfer request = new RequestCompleteTransfer();
        request.setMessageAttribute("ThisDN", thisDN);
        request.setMessageAttribute("ConnID", connID);
        request.setMessageAttribute("TransferConnID", transferConnID);
        return request;
    }
}
