// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.dn.RequestUnregisterAddress: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.dn;

import com.genesyslab.platform.commons.protocol.Message;

public class RequestUnregisterAddress extends Message {
    private RequestUnregisterAddress() {
        super("RequestUnregisterAddress", 0);
    }

    public static RequestUnregisterAddress create(String thisDN) {
        RequestUnregisterAddress request = new RequestUnregisterAddress();
        request.setMessageAttribute("ThisDN", thisDN);
        return request;
    }
}
