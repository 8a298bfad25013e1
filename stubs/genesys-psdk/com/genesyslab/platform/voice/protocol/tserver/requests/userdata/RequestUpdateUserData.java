// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.userdata.RequestUpdateUserData: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.userdata;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.ConnectionId;

/**
 * Declares no getters, unlike the Platform SDK class, which reads back attributes such as
 * getUserData.
 */
public class RequestUpdateUserData extends Message {
    private RequestUpdateUserData() {
        super("RequestUpdateUserData", 0);
    }

    public static RequestUpdateUserData create(String thisDN, ConnectionId connID, KeyValueCollection userData) {
        RequestUpdateUserData request = new RequestUpdateUserData();
        request.setMessageAttribute("ThisDN", thisDN);
        request.setMessageAttribute("ConnID", connID);
        request.setMessageAttribute("UserData", userData);
        return request;
    }
}
