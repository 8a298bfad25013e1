// Stand-in for the Genesys Platform SDK (openmedia.protocol.interactionserver.InteractionClient).
package com.genesyslab.platform.openmedia.protocol.interactionserver;

public enum InteractionClient {
    AgentApplication, Proxy
}
