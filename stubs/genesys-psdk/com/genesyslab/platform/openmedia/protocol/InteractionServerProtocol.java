// Stand-in for the Genesys Platform SDK (openmedia.protocol.InteractionServerProtocol): the Interaction
// Server client channel; the server behind it is com.evbenex.tcc.stubs.genesys.InteractionServerStandIn.
package com.genesyslab.platform.openmedia.protocol;

import com.evbenex.tcc.stubs.genesys.InteractionServerStandIn;
import com.genesyslab.platform.commons.protocol.ClientChannel;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.openmedia.protocol.interactionserver.InteractionClient;

public class InteractionServerProtocol extends ClientChannel {
    private InteractionClient clientType;
    private String mediaType;

    public void setClientType(InteractionClient clientType) {
        this.clientType = clientType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Opens no socket, unlike the SDK; registers with the in-process server.
     */
    @Override
    protected void connect() {
        InteractionServerStandIn.get().connect(this, clientType, mediaType);
    }

    @Override
    protected void disconnect() {
        InteractionServerStandIn.get().disconnect(this);
    }

    @Override
    protected Message serve(Message request) {
        return InteractionServerStandIn.get().request(this, request);
    }
}
