// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.CallType).
package com.genesyslab.platform.voice.protocol.tserver;

public enum CallType {
    Internal, Inbound, Outbound, Consult
}
