// Stand-in for the Genesys Platform SDK (voice.protocol.TServerProtocol): the T-Server client channel.
// The T-Server behind it is the in-process stand-in com.evbenex.tcc.stubs.genesys.TServerStandIn.
package com.genesyslab.platform.voice.protocol;

import com.evbenex.tcc.stubs.genesys.TServerStandIn;
import com.genesyslab.platform.commons.protocol.ClientChannel;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.commons.protocol.ProtocolException;

public class TServerProtocol extends ClientChannel {
    private volatile boolean copyResponse;
    private String clientPassword;

    /** When set, the response to a request is also handed to the message handler. */
    public void setCopyResponse(boolean copyResponse) {
        this.copyResponse = copyResponse;
    }

    public boolean isCopyResponse() {
        return copyResponse;
    }

    public void setClientPassword(String clientPassword) {
        this.clientPassword = clientPassword;
    }

    @Override
    public void open() throws ProtocolException {
        super.open();
        TServerStandIn.get().linkConnected(this);
    }

    @Override
    protected void connect() throws ProtocolException {
        TServerStandIn.get().connect(this, clientPassword);
    }

    @Override
    protected void disconnect() {
        TServerStandIn.get().disconnect(this);
    }

    @Override
    protected Message serve(Message request) {
        return TServerStandIn.get().request(this, request);
    }
}
