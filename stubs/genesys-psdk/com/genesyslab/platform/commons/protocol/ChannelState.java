// Stand-in for the Genesys Platform SDK (commons.protocol.ChannelState).
package com.genesyslab.platform.commons.protocol;

public enum ChannelState {
    Opening, Opened, Closing, Closed
}
