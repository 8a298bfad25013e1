// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.queries.RequestQueryAddress: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.queries;

import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.tserver.AddressInfoType;
import com.genesyslab.platform.voice.protocol.tserver.AddressType;

/**
 * Declares no getters, unlike the Platform SDK class, which reads back attributes such as
 * getAddressType.
 */
public class RequestQueryAddress extends Message {
    private RequestQueryAddress() {
        super("RequestQueryAddress", 0);
    }

    public static RequestQueryAddress create(String thisDN, AddressType addressType, AddressInfoType infoType) {
        RequestQueryAddress request = new RequestQueryAddress();
        request.setMessageAttribute("ThisDN", thisDN);
        request.setMessageAttribute("AddressType", addressType);
        request.setMessageAttribute("AddressInfoType", infoType);
        return request;
    }
}
