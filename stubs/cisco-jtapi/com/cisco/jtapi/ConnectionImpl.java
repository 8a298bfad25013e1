// Stand-in for the connection of Cisco's JTAPI provider (the UCM's CTI service), which no registry serves: one
// address's part in a call; its requests go to its CallImpl.
package com.cisco.jtapi;

import com.cisco.jtapi.extensions.CiscoConnection;
import com.cisco.jtapi.extensions.CiscoConnectionID;
import com.cisco.jtapi.extensions.CiscoPartyInfo;

import java.util.ArrayList;
import java.util.List;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.Connection;
import javax.telephony.InvalidPartyException;
import javax.telephony.InvalidStateException;
import javax.telephony.TerminalConnection;

class ConnectionImpl implements CiscoConnection {
    final CallImpl call;
    final AddressImpl address;
    private final int id;
    private final int reason;
    int state = Connection.IDLE;
    int callControlState = CiscoConnection.IDLE;
    final List<TerminalConnectionImpl> terminalConnections = new ArrayList<>();

    ConnectionImpl(CallImpl call, AddressImpl address, int id, int reason) {
        this.call = call;
        this.address = address;
        this.id = id;
        this.reason = reason;
    }

    void set(int state, int callControlState) {
        this.state = state;
        this.callControlState = callControlState;
    }

    TerminalConnectionImpl addTerminalConnection(TerminalImpl terminal, int state, int callControlState) {
        TerminalConnectionImpl tc = new TerminalConnectionImpl(this, terminal);
        tc.set(state, callControlState);
        terminalConnections.add(tc);
        terminal.terminalConnections.add(tc);
        return tc;
    }

    @Override
    public int getState() {
        synchronized (call.provider) {
            return state;
        }
    }

    @Override
    public int getCallControlState() {
        synchronized (call.provider) {
            return callControlState;
        }
    }

    @Override
    public Call getCall() {
        return call;
    }

    @Override
    public Address getAddress() {
        return address;
    }

    @Override
    public TerminalConnection[] getTerminalConnections() {
        synchronized (call.provider) {
            return terminalConnections.isEmpty() ? null : terminalConnections.toArray(new TerminalConnection[0]);
        }
    }

    @Override
    public CiscoConnectionID getConnectionID() {
        return () -> id;
    }

    @Override
    public int getReason() {
        return reason;
    }

    /** The party of this connection: its own address. */
    @Override
    public CiscoPartyInfo[] getPartyInfo() {
        return new CiscoPartyInfo[] {() -> address};
    }

    @Override
    public Connection redirect(String destinationAddress) throws InvalidStateException, InvalidPartyException {
        return call.redirect(this, destinationAddress);
    }

    @Override
    public void disconnect() throws InvalidStateException {
        call.disconnect(this);
    }

    @Override
    public void disconnect(CiscoPartyInfo partyInfo) throws InvalidStateException {
        call.disconnectParty(partyInfo.getAddress());
    }

    @Override
    public String toString() {
        return "Connection " + id + " " + address;
    }
}
