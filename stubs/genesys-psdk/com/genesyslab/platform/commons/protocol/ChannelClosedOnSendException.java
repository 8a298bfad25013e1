// Stand-in for the Genesys Platform SDK (commons.protocol.ChannelClosedOnSendException): a request was sent
// on a channel that is not open.
package com.genesyslab.platform.commons.protocol;

public class ChannelClosedOnSendException extends ProtocolException {
    public ChannelClosedOnSendException(String message) {
        super(message);
    }
}
