// Stand-in for com.cisco.jtapi.extensions.CiscoJtapiProperties of Cisco's JTAPI extensions (jtapi.jar of the UCM), which no registry serves; only the
// members TCC's Cisco UCM adapter calls. The implementation is the stand-in CTI provider of com.cisco.jtapi.
package com.cisco.jtapi.extensions;

public interface CiscoJtapiProperties {
    /** With hunt lists enabled, calls to a hunt pilot carry a CiscoHuntConnection. */
    void setHuntListEnabled(boolean enabled);
}
