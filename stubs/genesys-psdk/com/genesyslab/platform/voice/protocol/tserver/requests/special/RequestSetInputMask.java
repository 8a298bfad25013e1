// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.special.RequestSetInputMask: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.special;

import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.EventMask;

public class RequestSetInputMask extends Message {
    private RequestSetInputMask() {
        super("RequestSetInputMask", 0);
    }

    public static RequestSetInputMask create() {
        RequestSetInputMask request = new RequestSetInputMask();
        return request;
    }

    public void setInputMask(EventMask value) {
        setMessageAttribute("InputMask", value);
    }
}
