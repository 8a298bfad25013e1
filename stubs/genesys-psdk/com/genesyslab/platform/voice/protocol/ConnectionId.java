// Stand-in for the Genesys Platform SDK (voice.protocol.ConnectionId): the T-Server's id of a call.
package com.genesyslab.platform.voice.protocol;

public class ConnectionId {
    private final String id;

    public ConnectionId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConnectionId && String.valueOf(id).equals(String.valueOf(((ConnectionId) o).id));
    }

    @Override
    public int hashCode() {
        return String.valueOf(id).hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
