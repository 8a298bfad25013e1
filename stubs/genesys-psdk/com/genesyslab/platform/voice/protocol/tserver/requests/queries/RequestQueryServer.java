// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.queries.RequestQueryServer: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.queries;

import com.genesyslab.platform.commons.protocol.Message;

public class RequestQueryServer extends Message {
    private RequestQueryServer() {
        super("RequestQueryServer", 0);
    }

    public static RequestQueryServer create() {
        RequestQueryServer request = new RequestQueryServer();
        return request;
    }
}
