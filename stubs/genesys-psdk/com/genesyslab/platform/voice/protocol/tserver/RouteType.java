// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.RouteType).
package com.genesyslab.platform.voice.protocol.tserver;

public enum RouteType {
    Direct
}
