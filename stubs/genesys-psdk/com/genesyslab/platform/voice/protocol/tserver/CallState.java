// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.CallState).
package com.genesyslab.platform.voice.protocol.tserver;

public enum CallState {
    Ok(0),
    Conferenced(2);

    private final int value;

    CallState(int value) {
        this.value = value;
    }

    public int asInteger() {
        return value;
    }
}
