// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.party.RequestSingleStepTransfer: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.party;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.ConnectionId;

/**
 * Of the optional attributes, only UserData has a setter here, and there are no getters; the
 * Platform SDK class has getters as well.
 */
public class RequestSingleStepTransfer extends Message {
    private RequestSingleStepTransfer() {
        super("RequestSingleStepTransfer", 0);
    }

    public static RequestSingleStepTransfer create(String thisDN, ConnectionId connID, String otherDN) {
        RequestSingleStepTransfer request = new RequestSingleStepTransfer();
        request.setMessageAttribute("ThisDN", thisDN);
        request.setMessageAttribute("ConnID", connID);
        request.setMessageAttribute("OtherDN", otherDN);
        return request;
    }

    public void setUserData(KeyValueCollection value) {
        setMessageAttribute("UserData", value);
    }
}
