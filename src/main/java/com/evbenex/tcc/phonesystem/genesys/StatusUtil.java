/*
 * Static helpers that turn Genesys connection objects and cache collections into short texts. Each
 * returns a fixed marker for null input instead of throwing.
 */
package com.evbenex.tcc.phonesystem.genesys;

import com.genesyslab.platform.commons.protocol.ClientChannel;
import com.genesyslab.platform.standby.WarmStandby;

import java.util.Collection;
import java.util.Map;

/**
 * Texts describing the state of the Genesys connections and caches, for the adapter's details.
 */
public final class StatusUtil {

    private StatusUtil() {
    }

    public static String getChannelStatus(ClientChannel channel) {
        if (channel == null) {
            return GenesysComponentStatus.UNINITIALIZED.getName();
        }
        // Gives the channel state alone when there is no endpoint, and otherwise the state
        // followed by the endpoint's text in parentheses.
        return channel.getEndpoint() == null ? channel.getState().toString()
                : channel.getState() + " (" + channel.getEndpoint() + ")";
    }

    public static String getWSStatus(WarmStandby warmStandby) {
        if (warmStandby == null) {
            return GenesysComponentStatus.UNINITIALIZED.getName();
        }
        return warmStandby.isOpened() ? "Opened" : "Closed";
    }

    public static String getCollectionSizeDescription(Collection<?> collection) {
        // "not loaded" tells a cache that was never set apart from one that is loaded but empty,
        // which shows as "0".
        return collection == null ? "not loaded" : String.valueOf(collection.size());
    }

    public static String getCollectionSizeDescription(Map<?, ?> map) {
        return map == null ? "not loaded" : String.valueOf(map.size());
    }
}
