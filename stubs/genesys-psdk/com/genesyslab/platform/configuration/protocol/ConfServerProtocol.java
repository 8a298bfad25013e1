// Stand-in for the Genesys Platform SDK (configuration.protocol.ConfServerProtocol): the Configuration
// Server client channel. Opening it logs the user in: the user must be a person of the stand-in's data
// file with that password. RequestAuthenticate checks another person's password the same way.
package com.genesyslab.platform.configuration.protocol;

import com.evbenex.tcc.stubs.genesys.ConfigStandIn;
import com.genesyslab.platform.applicationblocks.com.objects.CfgPerson;
import com.genesyslab.platform.commons.protocol.ClientChannel;
import com.genesyslab.platform.commons.protocol.Endpoint;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.commons.protocol.ProtocolException;
import com.genesyslab.platform.configuration.protocol.confserver.events.EventAuthenticated;

import java.util.Objects;

public class ConfServerProtocol extends ClientChannel {
    private String userName;
    private String userPassword;
    private int timeout;
    private int clientApplicationType;

    public ConfServerProtocol(Endpoint endpoint) {
        setEndpoint(endpoint);
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setClientApplicationType(int clientApplicationType) {
        this.clientApplicationType = clientApplicationType;
    }

    @Override
    protected void connect() throws ProtocolException {
        // Timeout and client application type only appear in this failure text; the stub does not
        // use them when connecting, unlike the PSDK.
        if (!authenticated(userName, userPassword)) {
            throw new ProtocolException("Configuration Server login failed for user " + userName + " (client "
                    + getClientName() + ", type " + clientApplicationType + ", timeout " + timeout + ")");
        }
    }

    @Override
    protected void disconnect() {
        // nothing is held for an in-process client
    }

    @Override
    protected Message serve(Message request) {
        if (request.messageName().equals("RequestAuthenticate")) {
            String name = (String) request.getMessageAttribute("UserName");
            if (authenticated(name, (String) request.getMessageAttribute("UserPassword"))) {
                return new EventAuthenticated();
            }
            return error("Authentication failed for " + name);
        }
        return error("Request not supported: " + request.messageName());
    }

    private static boolean authenticated(String name, String password) {
        CfgPerson person = ConfigStandIn.current().find(CfgPerson.class, "userName", name);
        return person != null && Objects.equals(Objects.toString(person.getPassword(), ""), Objects.toString(password, ""));
    }

    private static Message error(String text) {
        Message error = new Message("EventError", 0);
        error.setMessageAttribute("Description", text);
        return error;
    }
}
