// Stand-in for com.cisco.jtapi.CallCtlConnDisconnectedEvImpl of Cisco's JTAPI (the UCM's jtapi.jar), which no
// registry serves: a connection left its call.
package com.cisco.jtapi;

import javax.telephony.callcontrol.events.CallCtlConnDisconnectedEv;

public class CallCtlConnDisconnectedEvImpl extends CallEvents.Conn implements CallCtlConnDisconnectedEv {
    CallCtlConnDisconnectedEvImpl(ConnectionImpl connection, int metaCode, int cause, int reason) {
        super(connection, metaCode, cause, reason);
    }
}
