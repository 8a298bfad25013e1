// Stand-in for the Genesys Platform SDK (commons.protocol.ChannelErrorEvent).
package com.genesyslab.platform.commons.protocol;

import java.util.EventObject;

public class ChannelErrorEvent extends EventObject {
    public ChannelErrorEvent(Object source) {
        super(source);
    }
}
