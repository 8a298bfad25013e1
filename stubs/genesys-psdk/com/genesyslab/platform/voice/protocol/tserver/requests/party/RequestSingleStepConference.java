// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.party.RequestSingleStepConference: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.party;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.ConnectionId;

/**
 * Declares no getters, unlike the Platform SDK class, which reads each attribute back, such as
 * getOtherDN.
 */
public class RequestSingleStepConference extends Message {
    private RequestSingleStepConference() {
        super("RequestSingleStepConference", 0);
    }

    public static RequestSingleStepConference create(String thisDN, ConnectionId connID, String otherDN) {
        RequestSingleStepConference request = new RequestSingleStepConference();
        request.setMessageAttribute("ThisDN", thisDN);
        request.setMessageAttribute("ConnID", connID);
        request.setMessageAttribute("OtherDN", otherDN);
        return request;
    }
}
