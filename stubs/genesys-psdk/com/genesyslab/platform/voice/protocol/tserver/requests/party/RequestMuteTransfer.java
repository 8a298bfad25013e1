// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.party.RequestMuteTransfer: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.party;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.ConnectionId;

public class RequestMuteTransfer extends Message {
    private RequestMuteTransfer() {
        // Message id is 0 here, but the SDK class declares its own ID.
        super("RequestMuteTransfer", 0);
    }

    public static RequestMuteTransfer create(String thisDN, ConnectionId connID, String otherDN) {
        RequestMuteTransfer request = new RequestMuteTransfer();
        request.setMessageAttribute("ThisDN", thisDN);
        request.setMessageAttribute("ConnID", connID);
        request.setMessageAttribute("OtherDN", otherDN);
        return request;
    }
}
