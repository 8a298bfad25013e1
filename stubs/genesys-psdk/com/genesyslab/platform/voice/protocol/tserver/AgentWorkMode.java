// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.AgentWorkMode).
package com.genesyslab.platform.voice.protocol.tserver;

public enum AgentWorkMode {
    Unknown, AutoIn, AfterCallWork
}
