/*
 * Receives connection-lifecycle callbacks from a Genesys warm-standby connection and only logs
 * them at info level. Channel opened, channel disconnected and single-endpoint failure events log
 * the endpoint involved. The all-endpoints-failed event logs the retry number instead. No callback
 * changes any state or reacts beyond logging.
 */
package com.evbenex.tcc.phonesystem.genesys;

import com.genesyslab.platform.standby.IWSHandler;
import com.genesyslab.platform.standby.events.WSAllTriedUnsuccessfullyEvent;
import com.genesyslab.platform.standby.events.WSDisconnectedEvent;
import com.genesyslab.platform.standby.events.WSOpenedEvent;
import com.genesyslab.platform.standby.events.WSTriedUnsuccessfullyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WarmStandByMessageHandler implements IWSHandler {
    private static final Logger logger = LoggerFactory.getLogger(WarmStandByMessageHandler.class);

    @Override
    public void onChannelOpened(WSOpenedEvent wsOpenedEvent) {
        logger.info("onChannelOpened, {}" ,wsOpenedEvent.getEndpoint());
    }

    @Override
    public void onChannelDisconnected(WSDisconnectedEvent wsDisconnectedEvent) {
        logger.info("onChannelDisconnected, {}",wsDisconnectedEvent.getEndpoint());
    }

    @Override
    public void onEndpointTriedUnsuccessfully(WSTriedUnsuccessfullyEvent wsTriedUnsuccessfullyEvent) {
        logger.info("onEndpointTriedUnsuccessfully, {}",wsTriedUnsuccessfullyEvent.getEndpoint());
    }

    @Override
    public void onAllEndpointsTriedUnsuccessfully(WSAllTriedUnsuccessfullyEvent wsAllTriedUnsuccessfullyEvent) {
        // Unlike the other three callbacks, this one logs the retry counter from the event rather
        // than an endpoint.
        logger.info("onAllEndpointsTriedUnsuccessfully, retry number: {}",wsAllTriedUnsuccessfullyEvent.getRetryNumber());
    }
}
