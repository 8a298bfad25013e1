// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.party.RequestMakeCall: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.party;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.tserver.MakeCallType;

public class RequestMakeCall extends Message {
    private RequestMakeCall() {
        // Message id is 0 here, but the SDK class declares its own ID.
        super("RequestMakeCall", 0);
    }

    public static RequestMakeCall create(String thisDN, String otherDN, MakeCallType makeCallType) {
        RequestMakeCall request = new RequestMakeCall();
        request.setMessageAttribute("ThisDN", thisDN);
        request.setMessageAttribute("OtherDN", otherDN);
        request.setMessageAttribute("MakeCallType", makeCallType);
        return request;
    }

    public void setUserData(KeyValueCollection value) {
        setMessageAttribute("UserData", value);
    }
}
