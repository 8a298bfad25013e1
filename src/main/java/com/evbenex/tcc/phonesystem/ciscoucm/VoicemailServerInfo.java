package com.evbenex.tcc.phonesystem.ciscoucm;

/**
 * Type, name and IP address of the voicemail application server, as AXL lists it.
 */
public class VoicemailServerInfo {
    public String appServerType;
    public String name;
    public String ipAddress;

    @Override
    public String toString() {
        return appServerType + "::" + name + "::" + ipAddress;
    }
}
