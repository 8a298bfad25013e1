// Stand-in for the Genesys Platform SDK (openmedia.protocol.interactionserver.events.EventAgentState).
package com.genesyslab.platform.openmedia.protocol.interactionserver.events;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.protocol.Message;

public class EventAgentState extends Message {
    public EventAgentState(String agentId, String placeId, KeyValueCollection mediaList) {
        super("EventAgentState", 59);
        setMessageAttribute("AgentId", agentId);
        setMessageAttribute("PlaceId", placeId);
        setMessageAttribute("MediaList", mediaList);
    }

    /** Media name to state: 1 ready, 0 not ready. */
    public KeyValueCollection getMediaList() {
        return attribute("MediaList");
    }
}
