// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.dn.RequestSetMuteOn: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.dn;

import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.ConnectionId;

public class RequestSetMuteOn extends Message {
    private RequestSetMuteOn() {
        super("RequestSetMuteOn", 0);
    }

    public static RequestSetMuteOn create(String thisDN, ConnectionId connID) {
        RequestSetMuteOn request = new RequestSetMuteOn();
        request.setMessageAttribute("ThisDN", thisDN);
        request.setMessageAttribute("ConnID", connID);
        return request;
    }
}
