// Stand-in for com.cisco.jtapi.CallCtlTermConnHeldEvImpl of Cisco's JTAPI (the UCM's jtapi.jar), which no
// registry serves: a terminal connection was put on hold.
package com.cisco.jtapi;

import javax.telephony.callcontrol.events.CallCtlTermConnHeldEv;

public class CallCtlTermConnHeldEvImpl extends CallEvents.TermConn implements CallCtlTermConnHeldEv {
    CallCtlTermConnHeldEvImpl(TerminalConnectionImpl terminalConnection, int metaCode, int cause, int reason) {
        super(terminalConnection, metaCode, cause, reason);
    }
}
