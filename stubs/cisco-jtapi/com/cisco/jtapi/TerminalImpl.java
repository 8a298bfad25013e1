// Stand-in for the terminal (phone, CTI route point, CTI port) of Cisco's JTAPI provider (the UCM's CTI service),
// which no registry serves: a device of the data file that the application user controls.
package com.cisco.jtapi;

import com.cisco.jtapi.extensions.CiscoMediaTerminal;
import com.cisco.jtapi.extensions.CiscoRouteTerminal;
import com.cisco.jtapi.extensions.CiscoTerminal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.telephony.Address;
import javax.telephony.TerminalConnection;
import javax.telephony.TerminalObserver;
import javax.telephony.events.TermEv;

class TerminalImpl implements CiscoTerminal {
    final ProviderImpl provider;
    private final String name;
    boolean inService;
    final List<AddressImpl> addresses = new ArrayList<>();
    final List<TerminalConnectionImpl> terminalConnections = new ArrayList<>();
    private final List<TerminalObserver> observers = new CopyOnWriteArrayList<>();

    /** A CTI route point ("route" in the data file). */
    static class Route extends TerminalImpl implements CiscoRouteTerminal {
        Route(ProviderImpl provider, String name) {
            super(provider, name);
        }
    }

    /** A CTI port ("media" in the data file). */
    static class Media extends TerminalImpl implements CiscoMediaTerminal {
        Media(ProviderImpl provider, String name) {
            super(provider, name);
        }
    }

    private TerminalImpl(ProviderImpl provider, String name) {
        this.provider = provider;
        this.name = name;
    }

    static TerminalImpl create(ProviderImpl provider, String name, String type, boolean inService) {
        TerminalImpl terminal = "route".equals(type) ? new Route(provider, name)
                : "media".equals(type) ? new Media(provider, name) : new TerminalImpl(provider, name);
        terminal.inService = inService;
        return terminal;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Address[] getAddresses() {
        synchronized (provider) {
            return addresses.toArray(new Address[0]);
        }
    }

    @Override
    public TerminalConnection[] getTerminalConnections() {
        synchronized (provider) {
            return terminalConnections.isEmpty() ? null : terminalConnections.toArray(new TerminalConnection[0]);
        }
    }

    /** The observer first hears whether the terminal is in service. */
    @Override
    public void addObserver(TerminalObserver observer) {
        observers.add(observer);
        TermEv[] evs = {serviceEvent()};
        provider.post(() -> observer.terminalChangedEvent(evs));
    }

    void notifyService() {
        TermEv[] evs = {serviceEvent()};
        for (TerminalObserver observer : observers) {
            provider.post(() -> observer.terminalChangedEvent(evs));
        }
    }

    private TermEv serviceEvent() {
        return inService ? new CallEvents.TermInService(this) : new CallEvents.TermOutOfService(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
