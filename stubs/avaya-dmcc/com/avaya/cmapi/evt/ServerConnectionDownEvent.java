// Stand-in for com.avaya.cmapi.evt.ServerConnectionDownEvent of Avaya's DMCC Java library: the connection to the AES
// server is down.
package com.avaya.cmapi.evt;

public class ServerConnectionDownEvent {
    private final String reason;
    private final int code;

    public ServerConnectionDownEvent(String reason, int code) {
        this.reason = reason;
        this.code = code;
    }

    public String getReason() { return reason; }
    public int getCode() { return code; }
}
