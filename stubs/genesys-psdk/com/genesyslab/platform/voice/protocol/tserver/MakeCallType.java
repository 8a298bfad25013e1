// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.MakeCallType).
package com.genesyslab.platform.voice.protocol.tserver;

public enum MakeCallType {
    Regular, DirectAgent, SupervisorAssist, Priority, DirectPriority
}
