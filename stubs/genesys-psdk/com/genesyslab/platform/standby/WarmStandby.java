// Stand-in for the Genesys Platform SDK (standby.WarmStandby): opens a channel on its primary endpoint,
// else on the backup ones, and with auto-restore keeps retrying every retry delay until one opens.
package com.genesyslab.platform.standby;

import com.genesyslab.platform.commons.protocol.ChannelState;
import com.genesyslab.platform.commons.protocol.ClientChannel;
import com.genesyslab.platform.commons.protocol.Endpoint;
import com.genesyslab.platform.commons.protocol.ProtocolException;
import com.genesyslab.platform.standby.events.WSAllTriedUnsuccessfullyEvent;
import com.genesyslab.platform.standby.events.WSDisconnectedEvent;
import com.genesyslab.platform.standby.events.WSOpenedEvent;
import com.genesyslab.platform.standby.events.WSTriedUnsuccessfullyEvent;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Opens the wrapped channel on each endpoint in turn until one opens, and reports every failed
 * endpoint, every success and every failed full pass to the handler; with auto-restore, a failed
 * open() schedules daemon-timer retries every retryDelay milliseconds until a pass succeeds or
 * close() cancels them.
 */
public class WarmStandby {
    private final ClientChannel channel;
    private final List<Endpoint> endpoints;
    private final Configuration config = new Configuration();
    private volatile IWSHandler handler;
    private volatile boolean autoRestore;
    private volatile boolean closed;
    private int retryNumber;
    private Timer retryTimer;

    /** The timing options of the warm standby. */
    public static class Configuration {
        /**
         * Only retryDelay is read in this stub; backupDelay, the random delay range and timeout
         * are stored and shown by toString but never applied, unlike the Genesys SDK, which uses
         * them when switching endpoints and opening.
         */
        private int backupDelay;
        private int reconnectionRandomDelayRange;
        private int retryDelay = 5000;
        private int timeout;

        public Configuration setBackupDelay(int backupDelay) {
            this.backupDelay = backupDelay;
            return this;
        }

        public Configuration setReconnectionRandomDelayRange(int range) {
            this.reconnectionRandomDelayRange = range;
            return this;
        }

        public Configuration setRetryDelay(int retryDelay) {
            this.retryDelay = retryDelay;
            return this;
        }

        public Configuration setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        @Override
        public String toString() {
            return "backupDelay=" + backupDelay + ", reconnectionRandomDelayRange=" + reconnectionRandomDelayRange
                    + ", retryDelay=" + retryDelay + ", timeout=" + timeout;
        }
    }

    public WarmStandby(ClientChannel channel, Endpoint... endpoints) {
        this.channel = channel;
        this.endpoints = Arrays.asList(endpoints);
    }

    public void setHandler(IWSHandler handler) {
        this.handler = handler;
    }

    public void autoRestore(boolean autoRestore) {
        this.autoRestore = autoRestore;
    }

    public Configuration getConfig() {
        return config;
    }

    public boolean isOpened() {
        return channel.getState() == ChannelState.Opened;
    }

    /** Tries the endpoints in order; throws when none opens (and with auto-restore retries later). */
    public synchronized void open() throws ProtocolException {
        closed = false;
        if (tryEndpoints()) {
            return;
        }
        if (autoRestore) {
            scheduleRetry();
        }
        throw new ProtocolException("All endpoints tried unsuccessfully: " + endpoints);
    }

    public synchronized void close() throws InterruptedException {
        closed = true;
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
        if (isOpened()) {
            Endpoint endpoint = channel.getEndpoint();
            channel.close();
            if (handler != null) {
                handler.onChannelDisconnected(new WSDisconnectedEvent(endpoint));
            }
        }
    }

    private boolean tryEndpoints() {
        for (Endpoint endpoint : endpoints) {
            channel.setEndpoint(endpoint);
            try {
                channel.open();
                retryNumber = 0;
                if (handler != null) {
                    handler.onChannelOpened(new WSOpenedEvent(endpoint));
                }
                return true;
            } catch (ProtocolException e) {
                if (handler != null) {
                    handler.onEndpointTriedUnsuccessfully(new WSTriedUnsuccessfullyEvent(endpoint));
                }
            }
        }
        retryNumber++;
        if (handler != null) {
            handler.onAllEndpointsTriedUnsuccessfully(new WSAllTriedUnsuccessfullyEvent(retryNumber));
        }
        return false;
    }

    private void scheduleRetry() {
        if (retryTimer == null) {
            retryTimer = new Timer("WarmStandby-retry", true);
        }
        retryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (WarmStandby.this) {
                    if (!closed && !isOpened() && !tryEndpoints()) {
                        scheduleRetry();
                    }
                }
            }
        }, config.retryDelay);
    }
}
