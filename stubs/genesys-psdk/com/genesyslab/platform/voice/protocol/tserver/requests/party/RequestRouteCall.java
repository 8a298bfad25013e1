// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.party.RequestRouteCall: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.party;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.ConnectionId;
import com.genesyslab.platform.voice.protocol.tserver.RouteType;

/**
 * Declares no getters, unlike the Platform SDK class, which reads each attribute back, such as
 * getThisDN.
 */
public class RequestRouteCall extends Message {
    private RequestRouteCall() {
        super("RequestRouteCall", 0);
    }

    public static RequestRouteCall create(String thisDN, ConnectionId connID, String otherDN, RouteType routeType) {
        RequestRouteCall request = new RequestRouteCall();
        request.setMessageAttribute("ThisDN", thisDN);
        request.setMessageAttribute("ConnID", connID);
        request.setMessageAttribute("OtherDN", otherDN);
        request.setMessageAttribute("RouteType", routeType);
        return request;
    }
}
