// Stand-in for the Genesys Platform SDK (configuration.protocol.confserver.requests.security.RequestAuthenticate).
package com.genesyslab.platform.configuration.protocol.confserver.requests.security;

import com.genesyslab.platform.commons.protocol.Message;

public class RequestAuthenticate extends Message {
    /**
     * Uses message id 0, whereas PSDK message types each have their own id.
     */
    private RequestAuthenticate() {
        super("RequestAuthenticate", 0);
    }

    public static RequestAuthenticate create() {
        return new RequestAuthenticate();
    }

    public void setUserName(String userName) {
        setMessageAttribute("UserName", userName);
    }

    public void setUserPassword(String userPassword) {
        setMessageAttribute("UserPassword", userPassword);
    }
}
