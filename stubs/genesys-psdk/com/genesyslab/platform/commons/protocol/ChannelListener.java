// Stand-in for the Genesys Platform SDK (commons.protocol.ChannelListener): told when a channel opens,
// closes or fails.
package com.genesyslab.platform.commons.protocol;

import java.util.EventObject;

public interface ChannelListener {
    void onChannelOpened(EventObject event);

    void onChannelClosed(ChannelClosedEvent event);

    void onChannelError(ChannelErrorEvent event);
}
