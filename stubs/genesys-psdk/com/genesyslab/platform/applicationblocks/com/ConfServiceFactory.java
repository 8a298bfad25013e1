// Stand-in for the Genesys Platform SDK (applicationblocks.com.ConfServiceFactory).
package com.genesyslab.platform.applicationblocks.com;

import com.genesyslab.platform.configuration.protocol.ConfServerProtocol;

public final class ConfServiceFactory {
    private ConfServiceFactory() {
    }

    /** A configuration service over the protocol; the stand-in always reads its current data, so caching has no effect. */
    public static IConfService createConfService(ConfServerProtocol protocol, boolean enableCaching) {
        return new ConfService(protocol);
    }
}
