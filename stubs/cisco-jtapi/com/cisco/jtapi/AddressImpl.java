// Stand-in for the address (line, directory number) of Cisco's JTAPI provider (the UCM's CTI service), which no
// registry serves: a line of the data file, or a number outside the provider that a call reaches.
package com.cisco.jtapi;

import com.cisco.jtapi.extensions.CiscoAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.telephony.AddressObserver;
import javax.telephony.CallObserver;
import javax.telephony.Connection;
import javax.telephony.Provider;
import javax.telephony.Terminal;
import javax.telephony.callcenter.RouteAddress;

class AddressImpl implements CiscoAddress, RouteAddress {
    private final ProviderImpl provider;
    private final String name;
    private final boolean outside;
    final List<TerminalImpl> terminals = new ArrayList<>();
    final List<ConnectionImpl> connections = new ArrayList<>();
    final List<CallObserver> callObservers = new CopyOnWriteArrayList<>();
    private final List<AddressObserver> observers = new CopyOnWriteArrayList<>();

    AddressImpl(ProviderImpl provider, String name, boolean outside) {
        this.provider = provider;
        this.name = name;
        this.outside = outside;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Provider getProvider() {
        return provider;
    }

    @Override
    public int getType() {
        return outside ? EXTERNAL : INTERNAL;
    }

    @Override
    public Terminal[] getTerminals() {
        synchronized (provider) {
            return terminals.toArray(new Terminal[0]);
        }
    }

    @Override
    public Connection[] getConnections() {
        synchronized (provider) {
            return connections.isEmpty() ? null : connections.toArray(new Connection[0]);
        }
    }

    @Override
    public void addObserver(AddressObserver observer) {
        observers.add(observer);
    }

    /** The observer also joins the calls the address takes part in now. */
    @Override
    public void addCallObserver(CallObserver observer) {
        synchronized (provider) {
            callObservers.add(observer);
            connections.forEach(connection -> connection.call.observers.add(observer));
        }
    }

    @Override
    public void removeCallObserver(CallObserver observer) {
        callObservers.remove(observer);
    }

    @Override
    public String toString() {
        return name;
    }
}
