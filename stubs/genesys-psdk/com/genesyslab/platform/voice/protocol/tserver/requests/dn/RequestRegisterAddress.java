// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.dn.RequestRegisterAddress: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.dn;

import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.tserver.AddressType;

public class RequestRegisterAddress extends Message {
    private RequestRegisterAddress() {
        super("RequestRegisterAddress", 0);
    }

    public static RequestRegisterAddress create(String thisDN, AddressType addressType) {
        RequestRegisterAddress request = new RequestRegisterAddress();
        request.setMessageAttribute("ThisDN", thisDN);
        request.setMessageAttribute("AddressType", addressType);
        return request;
    }
}
