// Stand-in for com.avaya.cmapi.evt.ServerSessionTerminatedEvent of Avaya's DMCC Java library: the AES session has
// ended.
package com.avaya.cmapi.evt;

public class ServerSessionTerminatedEvent {
    private final String reason;
    private final int code;

    public ServerSessionTerminatedEvent(String reason, int code) {
        this.reason = reason;
        this.code = code;
    }

    public String getReason() { return reason; }
    public int getCode() { return code; }
}
