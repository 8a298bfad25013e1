// Stand-in for the Genesys Platform SDK (commons.protocol.ProtocolException).
package com.genesyslab.platform.commons.protocol;

public class ProtocolException extends Exception {
    public ProtocolException(String message) {
        super(message);
    }
}
