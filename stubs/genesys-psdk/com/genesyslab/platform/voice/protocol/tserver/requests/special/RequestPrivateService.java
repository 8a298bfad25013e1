// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.special.RequestPrivateService: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.special;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.ConnectionId;

/**
 * Declares no getters, unlike the Platform SDK class, which reads back attributes such as
 * getPrivateMsgID.
 */
public class RequestPrivateService extends Message {
    private RequestPrivateService() {
        super("RequestPrivateService", 0);
    }

    public static RequestPrivateService create(Integer privateMsgID, String thisDN) {
        RequestPrivateService request = new RequestPrivateService();
        request.setMessageAttribute("PrivateMsgID", privateMsgID);
        request.setMessageAttribute("ThisDN", thisDN);
        return request;
    }

    public void setConnID(ConnectionId value) {
        setMessageAttribute("ConnID", value);
    }
}
