// Stand-in for the Genesys Platform SDK (voice.protocol.EventMask): which T-Server events a client wants.
package com.genesyslab.platform.voice.protocol;

public class EventMask {
    private boolean all;

    public void setAll() {
        all = true;
    }

    @Override
    public String toString() {
        return all ? "all events" : "no events";
    }
}
