// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.AddressInfoType).
package com.genesyslab.platform.voice.protocol.tserver;

public enum AddressInfoType {
    DNStatus
}
