// Stand-in for com.avaya.cmapi.evt.ServerSessionNotActiveEvent of Avaya's DMCC Java library: the AES session is not
// active.
package com.avaya.cmapi.evt;

public class ServerSessionNotActiveEvent {
    private final String reason;
    private final int code;

    public ServerSessionNotActiveEvent(String reason, int code) {
        this.reason = reason;
        this.code = code;
    }

    public String getReason() { return reason; }
    public int getCode() { return code; }
}
