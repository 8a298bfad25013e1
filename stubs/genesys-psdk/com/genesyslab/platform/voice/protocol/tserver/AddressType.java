// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.AddressType).
package com.genesyslab.platform.voice.protocol.tserver;

public enum AddressType {
    DN, AgentID
}
