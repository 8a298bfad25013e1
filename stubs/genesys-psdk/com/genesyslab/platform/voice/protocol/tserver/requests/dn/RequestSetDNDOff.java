// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.dn.RequestSetDNDOff: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.dn;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.protocol.Message;

public class RequestSetDNDOff extends Message {
    private RequestSetDNDOff() {
        super("RequestSetDNDOff", 0);
    }

    public static RequestSetDNDOff create(String thisDN) {
        RequestSetDNDOff request = new RequestSetDNDOff();
        request.setMessageAttribute("ThisDN", thisDN);
        return request;
    }

    public void setReasons(KeyValueCollection value) {
        setMessageAttribute("Reasons", value);
    }
}
