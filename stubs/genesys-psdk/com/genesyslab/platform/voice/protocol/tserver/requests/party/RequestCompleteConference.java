// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.party.RequestCompleteConference: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.party;

import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.ConnectionId;

public class RequestCompleteConference extends Message {
    private RequestCompleteConference() {
        // Message id is 0 here, but the SDK class declares its own ID.
        super("RequestCompleteConference", 0);
    }

    public static RequestCompleteConference create(String thisDN, ConnectionId connID, ConnectionId conferenceConnID) {
        RequestCompleteConference request = new RequestCompleteConference();
        request.setMessageAttribute("ThisDN", thisDN);
        request.setMessageAttribute("ConnID", connID);
        request.setMessageAttribute("ConferenceConnID", conferenceConnID);
        return request;
    }
}
