// Stand-in for com.cisco.jtapi.extensions.CiscoConnection of Cisco's JTAPI extensions (jtapi.jar of the UCM), which no registry serves; only the
// members TCC's Cisco UCM adapter calls. The implementation is the stand-in CTI provider of com.cisco.jtapi.
package com.cisco.jtapi.extensions;

import javax.telephony.Connection;
import javax.telephony.InvalidPartyException;
import javax.telephony.InvalidStateException;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.PrivilegeViolationException;
import javax.telephony.ResourceUnavailableException;

public interface CiscoConnection extends Connection {
    int IDLE = 80;
    int NETWORK_ALERTING = 84;
    int ALERTING = 85;
    int ESTABLISHED = 88;
    int DISCONNECTED = 89;
    int FAILED = 90;

    CiscoConnectionID getConnectionID();

    /** The feature that created the connection (CiscoCallImplEv reasons: normal, transfer, redirect, conference). */
    int getReason();

    int getCallControlState();

    Connection redirect(String destinationAddress) throws InvalidStateException, InvalidPartyException,
        MethodNotSupportedException, PrivilegeViolationException, ResourceUnavailableException;

    CiscoPartyInfo[] getPartyInfo();

    /** Disconnects the party the info names from the call. */
    void disconnect(CiscoPartyInfo partyInfo) throws PrivilegeViolationException, ResourceUnavailableException,
        MethodNotSupportedException, InvalidStateException;
}
