// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.MergeType).
package com.genesyslab.platform.voice.protocol.tserver;

public enum MergeType {
    ForTransfer, ForConference
}
