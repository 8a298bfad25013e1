// Stand-in for com.cisco.jtapi.CiscoHuntConnectionImpl of Cisco's JTAPI (the UCM's jtapi.jar), which no registry
// serves: the hunt pilot's connection in a call to a hunt pilot of the data file, with the member it offers to.
package com.cisco.jtapi;

import com.cisco.jtapi.extensions.CiscoConnection;
import com.cisco.jtapi.extensions.CiscoHuntConnection;

import java.util.ArrayList;
import java.util.List;

public class CiscoHuntConnectionImpl extends ConnectionImpl implements CiscoHuntConnection {
    final List<ConnectionImpl> agentConnections = new ArrayList<>();

    CiscoHuntConnectionImpl(CallImpl call, AddressImpl pilot, int id, int reason) {
        super(call, pilot, id, reason);
    }

    @Override
    public CiscoConnection[] getAgentConnections() {
        synchronized (call.provider) {
            return agentConnections.toArray(new CiscoConnection[0]);
        }
    }
}
