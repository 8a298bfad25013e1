// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.dtmf.RequestSendDtmf: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.dtmf;

import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.ConnectionId;

public class RequestSendDtmf extends Message {
    private RequestSendDtmf() {
        // Message id is 0 here; the SDK class declares its own ID.
        super("RequestSendDtmf", 0);
    }

    public static RequestSendDtmf create(String thisDN, ConnectionId connID) {
        RequestSendDtmf request = new RequestSendDtmf();
        request.setMessageAttribute("ThisDN", thisDN);
        request.setMessageAttribute("ConnID", connID);
        return request;
    }

    public void setDtmfDigits(String value) {
        setMessageAttribute("DtmfDigits", value);
    }
}
