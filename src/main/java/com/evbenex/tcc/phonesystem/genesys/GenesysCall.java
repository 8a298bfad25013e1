package com.evbenex.tcc.phonesystem.genesys;

import java.util.ArrayList;
import java.util.List;

/**
 * The handle of a Genesys call as seen from one DN: the T-Server connection id, the agent on the DN and the
 * parties of the call (places or phone numbers).
 */
public class GenesysCall {
    private final String connectionId;
    private final String username;
    private final List<String> participants = new ArrayList<>();

    public GenesysCall(String connectionId, String username) {
        this.connectionId = connectionId;
        this.username = username;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void addParticipant(String participant) {
        participants.add(participant);
    }

    public List<String> getParticipants() {
        return participants;
    }

    @Override
    public String toString() {
        return "GenesysCall{connectionId=" + connectionId + ", username=" + username + ", participants=" + participants + "}";
    }
}
