// Stand-in for the Genesys Platform SDK (standby.IWSHandler): told about the warm standby's connection attempts.
package com.genesyslab.platform.standby;

import com.genesyslab.platform.standby.events.WSAllTriedUnsuccessfullyEvent;
import com.genesyslab.platform.standby.events.WSDisconnectedEvent;
import com.genesyslab.platform.standby.events.WSOpenedEvent;
import com.genesyslab.platform.standby.events.WSTriedUnsuccessfullyEvent;

public interface IWSHandler {
    void onChannelOpened(WSOpenedEvent event);

    void onChannelDisconnected(WSDisconnectedEvent event);

    void onEndpointTriedUnsuccessfully(WSTriedUnsuccessfullyEvent event);

    void onAllEndpointsTriedUnsuccessfully(WSAllTriedUnsuccessfullyEvent event);
}
