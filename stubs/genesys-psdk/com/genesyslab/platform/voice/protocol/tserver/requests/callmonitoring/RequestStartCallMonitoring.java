// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.callmonitoring.RequestStartCallMonitoring: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.callmonitoring;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.tserver.RegModeMask;

public class RequestStartCallMonitoring extends Message {
    private RequestStartCallMonitoring() {
        // Message id is 0 here, but the SDK class declares its own ID.
        super("RequestStartCallMonitoring", 0);
    }

    public static RequestStartCallMonitoring create(RegModeMask regMode) {
        RequestStartCallMonitoring request = new RequestStartCallMonitoring();
        request.setMessageAttribute("RegMode", regMode);
        return request;
    }

    public void setExtensions(KeyValueCollection value) {
        setMessageAttribute("Extensions", value);
    }
}
