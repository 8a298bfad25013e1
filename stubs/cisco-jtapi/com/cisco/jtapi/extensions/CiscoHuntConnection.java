// Stand-in for com.cisco.jtapi.extensions.CiscoHuntConnection of Cisco's JTAPI extensions (jtapi.jar of the UCM), which no registry serves; only the
// members TCC's Cisco UCM adapter calls. The implementation is the stand-in CTI provider of com.cisco.jtapi.
package com.cisco.jtapi.extensions;

public interface CiscoHuntConnection extends CiscoConnection {
    /** The connections of the hunt list members the call is offered to. */
    CiscoConnection[] getAgentConnections();
}
