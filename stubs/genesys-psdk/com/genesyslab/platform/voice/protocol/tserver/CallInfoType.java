// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.CallInfoType).
package com.genesyslab.platform.voice.protocol.tserver;

public enum CallInfoType {
    StatusQuery
}
