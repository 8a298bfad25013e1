// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.dn.RequestSetMuteOff: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.dn;

import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.ConnectionId;

public class RequestSetMuteOff extends Message {
    private RequestSetMuteOff() {
        super("RequestSetMuteOff", 0);
    }

    public static RequestSetMuteOff create(String thisDN, ConnectionId connID) {
        RequestSetMuteOff request = new RequestSetMuteOff();
        request.setMessageAttribute("ThisDN", thisDN);
        request.setMessageAttribute("ConnID", connID);
        return request;
    }
}
