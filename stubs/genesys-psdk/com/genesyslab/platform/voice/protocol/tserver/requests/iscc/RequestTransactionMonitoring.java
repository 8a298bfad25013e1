// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.requests.iscc.RequestTransactionMonitoring: the T-Server request, its attributes held by name).
package com.genesyslab.platform.voice.protocol.tserver.requests.iscc;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.tserver.SubscriptionOperationType;

public class RequestTransactionMonitoring extends Message {
    private RequestTransactionMonitoring() {
        // Message id is 0 here, but the SDK class declares its own ID.
        super("RequestTransactionMonitoring", 0);
    }

    public static RequestTransactionMonitoring create(SubscriptionOperationType operationType) {
        RequestTransactionMonitoring request = new RequestTransactionMonitoring();
        request.setMessageAttribute("OperationType", operationType);
        return request;
    }

    public void setExtensions(KeyValueCollection value) {
        setMessageAttribute("Extensions", value);
    }
}
