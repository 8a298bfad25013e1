// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.events.EventError).
package com.genesyslab.platform.voice.protocol.tserver.events;

import com.genesyslab.platform.voice.protocol.tserver.TServerEvent;

public class EventError extends TServerEvent {
    public static final int ID = 51;

    public EventError() {
        super("EventError", ID);
    }

    public String getErrorMessage() {
        return attribute("ErrorMessage");
    }
}
