// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.SubscriptionOperationType).
package com.genesyslab.platform.voice.protocol.tserver;

public enum SubscriptionOperationType {
    Start
}
