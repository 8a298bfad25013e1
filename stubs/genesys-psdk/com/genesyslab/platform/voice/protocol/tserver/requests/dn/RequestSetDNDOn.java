// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.dn.RequestSetDNDOn: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.dn;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.protocol.Message;

public class RequestSetDNDOn extends Message {
    private RequestSetDNDOn() {
        super("RequestSetDNDOn", 0);
    }

    public static RequestSetDNDOn create(String thisDN) {
        RequestSetDNDOn request = new RequestSetDNDOn();
        request.setMessageAttribute("ThisDN", thisDN);
        return request;
    }

    public void setReasons(KeyValueCollection value) {
        setMessageAttribute("Reasons", value);
    }
}
