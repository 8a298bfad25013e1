// Stand-in for the terminal connection of Cisco's JTAPI provider (the UCM's CTI service), which no registry
// serves: one phone's part in a connection; answer, hold and unhold go to its CallImpl.
package com.cisco.jtapi;

import com.cisco.jtapi.extensions.CiscoTerminalConnection;

import javax.telephony.Connection;
import javax.telephony.InvalidStateException;
import javax.telephony.Terminal;

class TerminalConnectionImpl implements CiscoTerminalConnection {
    final ConnectionImpl connection;
    final TerminalImpl terminal;
    int state = IDLE;
    int callControlState = CiscoTerminalConnection.IDLE;

    TerminalConnectionImpl(ConnectionImpl connection, TerminalImpl terminal) {
        this.connection = connection;
        this.terminal = terminal;
    }

    void set(int state, int callControlState) {
        this.state = state;
        this.callControlState = callControlState;
    }

    @Override
    public int getState() {
        synchronized (terminal.provider) {
            return state;
        }
    }

    @Override
    public int getCallControlState() {
        synchronized (terminal.provider) {
            return callControlState;
        }
    }

    @Override
    public Terminal getTerminal() {
        return terminal;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public void answer() throws InvalidStateException {
        connection.call.answer(this);
    }

    @Override
    public void hold() throws InvalidStateException {
        connection.call.hold(this);
    }

    @Override
    public void unhold() throws InvalidStateException {
        connection.call.unhold(this);
    }

    @Override
    public String toString() {
        return "TerminalConnection " + terminal + " " + connection.address;
    }
}
