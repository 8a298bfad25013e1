// Stand-in for com.cisco.jtapi.CallImpl of Cisco's JTAPI (the UCM's jtapi.jar), which no registry serves: a call
// of the stand-in provider. Its requests (connect, consult, answer, hold, unhold, disconnect, drop, redirect,
// transfer, conference) change its connections and terminal connections and deliver the JTAPI call events of the
// change, with the meta codes and call control causes of the JTAPI model, to the observers of its addresses.
package com.cisco.jtapi;

import static com.cisco.jtapi.CallEvImpl.REASON_CONFERENCE;
import static com.cisco.jtapi.CallEvImpl.REASON_NORMAL;
import static com.cisco.jtapi.CallEvImpl.REASON_REDIRECT;
import static com.cisco.jtapi.CallEvImpl.REASON_TRANSFER;
import static javax.telephony.callcontrol.events.CallCtlCallEv.CAUSE_BUSY;
import static javax.telephony.callcontrol.events.CallCtlCallEv.CAUSE_CONFERENCE;
import static javax.telephony.callcontrol.events.CallCtlCallEv.CAUSE_NORMAL;
import static javax.telephony.callcontrol.events.CallCtlCallEv.CAUSE_REDIRECTED;
import static javax.telephony.callcontrol.events.CallCtlCallEv.CAUSE_TRANSFER;
import static javax.telephony.callcontrol.events.CallCtlCallEv.CAUSE_UNHOLD;
import static javax.telephony.events.CallEv.META_CALL_ADDITIONAL_PARTY;
import static javax.telephony.events.CallEv.META_CALL_ENDING;
import static javax.telephony.events.CallEv.META_CALL_MERGING;
import static javax.telephony.events.CallEv.META_CALL_PROGRESS;
import static javax.telephony.events.CallEv.META_CALL_REMOVING_PARTY;
import static javax.telephony.events.CallEv.META_CALL_STARTING;
import static javax.telephony.events.CallEv.META_CALL_TRANSFERRING;

import com.cisco.jtapi.extensions.CiscoConnection;
import com.cisco.jtapi.extensions.CiscoConsultCall;
import com.cisco.jtapi.extensions.CiscoTerminalConnection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.CallObserver;
import javax.telephony.Connection;
import javax.telephony.InvalidArgumentException;
import javax.telephony.InvalidPartyException;
import javax.telephony.InvalidStateException;
import javax.telephony.Terminal;
import javax.telephony.TerminalConnection;
import javax.telephony.events.CallEv;

/**
 * Each request runs while holding the provider's monitor, changes the states of the call's
 * connections and terminal connections, collects the resulting events into a list, and passes each
 * batch to the provider for the call's observers; after each batch, the observer set is cut down
 * to the observers of addresses still in the call.
 */
public class CallImpl implements CiscoConsultCall {
    private static final int TALKING = CiscoTerminalConnection.TALKING;
    private static final int HELD = CiscoTerminalConnection.HELD;
    private static final int RINGING = CiscoTerminalConnection.RINGING;

    final ProviderImpl provider;
    private final int id;
    private int state = IDLE;
    private final List<ConnectionImpl> connections = new ArrayList<>();
    final Set<CallObserver> observers = new CopyOnWriteArraySet<>();
    private AddressImpl calling;
    private AddressImpl called;
    private AddressImpl currentCalling;
    private AddressImpl currentCalled;
    private TerminalConnectionImpl consulting;
    private TerminalConnectionImpl transferController;

    CallImpl(ProviderImpl provider, int id) {
        this.provider = provider;
        this.id = id;
    }

    // ---- state

    @Override
    public Connection[] getConnections() {
        synchronized (provider) {
            return connections.isEmpty() ? null : connections.toArray(new Connection[0]);
        }
    }

    /** The hunt pilot connections of the call. */
    public CiscoHuntConnectionImpl[] getHuntConnections() {
        synchronized (provider) {
            return connections.stream().filter(c -> c instanceof CiscoHuntConnectionImpl)
                    .toArray(CiscoHuntConnectionImpl[]::new);
        }
    }

    @Override
    public int getState() {
        synchronized (provider) {
            return state;
        }
    }

    @Override
    public Address getCallingAddress() {
        synchronized (provider) {
            return calling;
        }
    }

    @Override
    public Address getCalledAddress() {
        synchronized (provider) {
            return called;
        }
    }

    @Override
    public Address getCurrentCallingAddress() {
        synchronized (provider) {
            return currentCalling;
        }
    }

    @Override
    public Address getCurrentCalledAddress() {
        synchronized (provider) {
            return currentCalled;
        }
    }

    @Override
    public TerminalConnection getConsultingTerminalConnection() {
        return consulting;
    }

    @Override
    public boolean isConference() {
        synchronized (provider) {
            return parties().size() > 2;
        }
    }

    /** The live connections of real parties: no hunt pilot, no failed one. */
    private List<ConnectionImpl> parties() {
        return connections.stream()
                .filter(c -> !(c instanceof CiscoHuntConnectionImpl) && c.state != Connection.FAILED)
                .collect(Collectors.toList());
    }

    // ---- requests of the JTAPI interfaces

    @Override
    public Connection[] connect(Terminal origterm, Address origaddr, String dialedDigits)
            throws InvalidArgumentException, InvalidStateException, InvalidPartyException {
        synchronized (provider) {
            if (state != IDLE) {
                throw new InvalidStateException("The call is not idle");
            }
            if (!(origterm instanceof TerminalImpl) || !(origaddr instanceof AddressImpl)
                    || !((AddressImpl) origaddr).terminals.contains(origterm)) {
                throw new InvalidArgumentException("The address " + origaddr + " is not on terminal " + origterm);
            }
            if (!((TerminalImpl) origterm).inService) {
                throw new InvalidStateException("Terminal " + origterm + " is out of service");
            }
            checkDigits(dialedDigits);
            return place((TerminalImpl) origterm, (AddressImpl) origaddr, dialedDigits);
        }
    }

    @Override
    public Connection[] consult(TerminalConnection tc, String dialedDigits)
            throws InvalidStateException, InvalidArgumentException, InvalidPartyException {
        synchronized (provider) {
            if (state != IDLE) {
                throw new InvalidStateException("A consult call must be idle");
            }
            if (!(tc instanceof TerminalConnectionImpl)) {
                throw new InvalidArgumentException("Unknown terminal connection " + tc);
            }
            TerminalConnectionImpl held = (TerminalConnectionImpl) tc;
            if (held.callControlState != TALKING) {
                throw new InvalidStateException("The terminal connection to consult from is not talking");
            }
            checkDigits(dialedDigits);
            held.connection.call.hold(held);
            consulting = held;
            return place(held.terminal, held.connection.address, dialedDigits);
        }
    }

    @Override
    public void drop() throws InvalidStateException {
        synchronized (provider) {
            if (state != ACTIVE) {
                throw new InvalidStateException("The call is not active");
            }
            List<CallEv> evs = new ArrayList<>();
            for (ConnectionImpl c : new ArrayList<>(connections)) {
                leave(c, META_CALL_ENDING, CAUSE_NORMAL, REASON_NORMAL, evs);
            }
            deliver(evs);
        }
    }

    @Override
    public void setTransferController(TerminalConnection tc) throws InvalidArgumentException {
        synchronized (provider) {
            if (!(tc instanceof TerminalConnectionImpl) || ((TerminalConnectionImpl) tc).connection.call != this) {
                throw new InvalidArgumentException("The transfer controller is not part of " + this);
            }
            transferController = (TerminalConnectionImpl) tc;
        }
    }

    /** Blind transfer: the controller leaves (one batch of events), then the address dialed joins (another). */
    @Override
    public Connection transfer(String address) throws InvalidStateException, InvalidPartyException {
        synchronized (provider) {
            TerminalConnectionImpl controller = transferController != null ? transferController
                    : connections.stream().flatMap(c -> c.terminalConnections.stream())
                            .filter(tc -> tc.callControlState == TALKING).findFirst().orElse(null);
            if (state != ACTIVE || controller == null || !connections.contains(controller.connection)) {
                throw new InvalidStateException("No transfer controller in " + this);
            }
            checkDigits(address);
            List<CallEv> evs = new ArrayList<>();
            leave(controller.connection, META_CALL_REMOVING_PARTY, CAUSE_TRANSFER, REASON_TRANSFER, evs);
            deliver(evs);
            evs.clear();
            ConnectionImpl added = offer(address, META_CALL_ADDITIONAL_PARTY, CAUSE_TRANSFER, REASON_TRANSFER, evs);
            setCurrentParties(added);
            transferController = null;
            deliver(evs);
            return added;
        }
    }

    /** Consult transfer: the controller leaves this call (a batch of its own), the other parties of otherCall join it. */
    @Override
    public void transfer(Call otherCall) throws InvalidArgumentException, InvalidStateException {
        synchronized (provider) {
            CallImpl other = checkOther(otherCall);
            ConnectionImpl[] controller = controllers(other);
            Set<CallObserver> all = new LinkedHashSet<>(observers);
            all.addAll(other.observers);
            List<CallEv> evs = new ArrayList<>();
            List<CallEv> otherEvs = new ArrayList<>();
            leave(controller[0], META_CALL_TRANSFERRING, CAUSE_TRANSFER, REASON_TRANSFER, evs);
            deliver(evs);
            evs.clear();
            ConnectionImpl first = moveParties(other, controller[1], META_CALL_TRANSFERRING, CAUSE_TRANSFER,
                    REASON_TRANSFER, evs, otherEvs);
            setCurrentParties(first);
            transferController = null;
            other.deliver(otherEvs);
            deliver(evs);
            provider.deliver(all, List.of(new CallEvents.TransferEnd(this, other)));
        }
    }

    /** The other parties of otherCall join this call; the controller talks with all of them here. */
    @Override
    public void conference(Call otherCall) throws InvalidStateException, InvalidArgumentException {
        synchronized (provider) {
            CallImpl other = checkOther(otherCall);
            ConnectionImpl[] controller = controllers(other);
            List<CallEv> evs = new ArrayList<>();
            List<CallEv> otherEvs = new ArrayList<>();
            moveParties(other, controller[1], META_CALL_MERGING, CAUSE_CONFERENCE, REASON_CONFERENCE, evs, otherEvs);
            for (TerminalConnectionImpl tc : controller[0].terminalConnections) {
                if (tc.callControlState == HELD) {
                    tc.set(TerminalConnection.ACTIVE, TALKING);
                    evs.add(new CallEvents.Talking(tc, META_CALL_MERGING, CAUSE_CONFERENCE, REASON_CONFERENCE));
                }
            }
            Set<CallObserver> all = new LinkedHashSet<>(observers);
            all.addAll(other.observers);
            provider.deliver(all, List.of(new CallEvents.ConferenceStart(this, other)));
            other.deliver(otherEvs);
            deliver(evs);
        }
    }

    // ---- calls from outside (the data file's "inboundCalls")

    /** A call from a number outside the provider (over a trunk) reaches the number dialed. */
    void arrive(String from, String digits) {
        synchronized (provider) {
            List<CallEv> evs = new ArrayList<>();
            state = ACTIVE;
            calling = provider.addressOf(from);
            currentCalling = calling;
            called = provider.addressOf(digits);
            currentCalled = called;
            ConnectionImpl origin = join(new ConnectionImpl(this, calling, provider.nextId(), REASON_NORMAL));
            origin.set(Connection.CONNECTED, CiscoConnection.ESTABLISHED);
            evs.add(new CallEvents.Established(origin, META_CALL_STARTING, CAUSE_NORMAL, REASON_NORMAL));
            offer(digits, META_CALL_STARTING, CAUSE_NORMAL, REASON_NORMAL, evs);
            deliver(evs);
        }
    }

    // ---- requests of connections and terminal connections

    void answer(TerminalConnectionImpl tc) throws InvalidStateException {
        synchronized (provider) {
            if (tc.callControlState != RINGING) {
                throw new InvalidStateException("The terminal connection is not ringing");
            }
            ConnectionImpl c = tc.connection;
            List<CallEv> evs = new ArrayList<>();
            c.set(Connection.CONNECTED, CiscoConnection.ESTABLISHED);
            tc.set(TerminalConnection.ACTIVE, TALKING);
            evs.add(new CallEvents.Established(c, META_CALL_PROGRESS, CAUSE_NORMAL, REASON_NORMAL));
            evs.add(new CallEvents.Talking(tc, META_CALL_PROGRESS, CAUSE_NORMAL, REASON_NORMAL));
            for (Iterator<TerminalConnectionImpl> it = c.terminalConnections.iterator(); it.hasNext(); ) {
                TerminalConnectionImpl shared = it.next();
                if (shared != tc) {
                    it.remove();
                    drop(shared, META_CALL_PROGRESS, CAUSE_NORMAL, REASON_NORMAL, evs);
                }
            }
            for (CiscoHuntConnectionImpl hunt : getHuntConnections()) {
                if (hunt.agentConnections.contains(c)) {
                    hunt.set(Connection.CONNECTED, CiscoConnection.ESTABLISHED);
                }
            }
            deliver(evs);
        }
    }

    void hold(TerminalConnectionImpl tc) throws InvalidStateException {
        synchronized (provider) {
            if (tc.callControlState != TALKING) {
                throw new InvalidStateException("The terminal connection is not talking");
            }
            tc.set(TerminalConnection.ACTIVE, HELD);
            deliver(List.of(new CallCtlTermConnHeldEvImpl(tc, META_CALL_PROGRESS, CAUSE_NORMAL, REASON_NORMAL)));
        }
    }

    void unhold(TerminalConnectionImpl tc) throws InvalidStateException {
        synchronized (provider) {
            if (tc.callControlState != HELD) {
                throw new InvalidStateException("The terminal connection is not held");
            }
            tc.set(TerminalConnection.ACTIVE, TALKING);
            deliver(List.of(new CallEvents.Talking(tc, META_CALL_PROGRESS, CAUSE_UNHOLD, REASON_NORMAL)));
        }
    }

    /** The connection leaves; with fewer than two parties left the call ends. */
    void disconnect(ConnectionImpl c) throws InvalidStateException {
        synchronized (provider) {
            if (!connections.contains(c)) {
                throw new InvalidStateException(c + " is not in " + this);
            }
            List<ConnectionImpl> staying = parties();
            staying.remove(c);
            int metaCode = staying.size() < 2 ? META_CALL_ENDING : META_CALL_REMOVING_PARTY;
            List<CallEv> evs = new ArrayList<>();
            leave(c, metaCode, CAUSE_NORMAL, REASON_NORMAL, evs);
            if (staying.size() < 2) {
                for (ConnectionImpl rest : new ArrayList<>(connections)) {
                    leave(rest, metaCode, CAUSE_NORMAL, REASON_NORMAL, evs);
                }
            }
            deliver(evs);
        }
    }

    void disconnectParty(Address party) throws InvalidStateException {
        ConnectionImpl c;
        synchronized (provider) {
            c = connections.stream().filter(x -> x.address.getName().equals(party.getName())).findFirst()
                    .orElseThrow(() -> new InvalidStateException(party + " is not a party of " + this));
        }
        disconnect(c);
    }

    /** An alerting connection hands the call on to another address. */
    Connection redirect(ConnectionImpl c, String destination) throws InvalidStateException, InvalidPartyException {
        synchronized (provider) {
            if (!connections.contains(c) || c.state != Connection.ALERTING) {
                throw new InvalidStateException("Only an alerting connection can be redirected");
            }
            checkDigits(destination);
            List<CallEv> evs = new ArrayList<>();
            leave(c, META_CALL_REMOVING_PARTY, CAUSE_REDIRECTED, REASON_REDIRECT, evs);
            deliver(evs);
            evs.clear();
            ConnectionImpl added = offer(destination, META_CALL_ADDITIONAL_PARTY, CAUSE_REDIRECTED, REASON_REDIRECT, evs);
            currentCalled = added.address;
            deliver(evs);
            return added;
        }
    }

    // ---- changes

    /** Delivers the events to the call's observers; then the observers of addresses that left the call go. */
    private void deliver(List<? extends CallEv> evs) {
        provider.deliver(observers, evs);
        observers.retainAll(connections.stream().flatMap(c -> c.address.callObservers.stream())
                .collect(Collectors.toSet()));
    }

    private static void checkDigits(String digits) throws InvalidPartyException {
        if (digits == null || digits.trim().isEmpty()) {
            throw new InvalidPartyException("No number to call");
        }
    }

    /** The call goes from the address on the terminal to the number dialed. */
    private Connection[] place(TerminalImpl terminal, AddressImpl address, String digits) {
        List<CallEv> evs = new ArrayList<>();
        state = ACTIVE;
        calling = address;
        currentCalling = address;
        called = provider.addressOf(digits);
        currentCalled = called;
        ConnectionImpl origin = join(new ConnectionImpl(this, address, provider.nextId(), REASON_NORMAL));
        origin.set(Connection.CONNECTED, CiscoConnection.ESTABLISHED);
        TerminalConnectionImpl tc = origin.addTerminalConnection(terminal, TerminalConnection.ACTIVE, TALKING);
        evs.add(new CallEvents.Dialing(origin, META_CALL_STARTING, CAUSE_NORMAL, REASON_NORMAL));
        evs.add(new CallEvents.Established(origin, META_CALL_STARTING, CAUSE_NORMAL, REASON_NORMAL));
        evs.add(new CallEvents.Talking(tc, META_CALL_STARTING, CAUSE_NORMAL, REASON_NORMAL));
        offer(digits, META_CALL_STARTING, CAUSE_NORMAL, REASON_NORMAL, evs);
        deliver(evs);
        return connections.toArray(new Connection[0]);
    }

    private <C extends ConnectionImpl> C join(C c) {
        connections.add(c);
        c.address.connections.add(c);
        observers.addAll(c.address.callObservers);
        return c;
    }

    /** Offers the call to the number: a hunt pilot, a line of the provider, or a number outside. */
    private ConnectionImpl offer(String digits, int metaCode, int cause, int reason, List<CallEv> evs) {
        AddressImpl destination = provider.addressOf(digits);
        List<String> members = provider.huntMembers(digits);
        if (members == null) {
            return ring(destination, metaCode, cause, reason, evs);
        }
        AddressImpl agent = members.stream().map(provider::addressOf)
                .filter(a -> a.connections.isEmpty() && a.terminals.stream().anyMatch(t -> t.inService))
                .findFirst().orElse(null);
        if (!provider.huntListEnabled) {
            return agent == null ? failed(join(new ConnectionImpl(this, destination, provider.nextId(), reason)),
                    metaCode, CAUSE_BUSY, reason, evs) : ring(agent, metaCode, cause, reason, evs);
        }
        CiscoHuntConnectionImpl hunt = join(new CiscoHuntConnectionImpl(this, destination, provider.nextId(), reason));
        if (agent == null) {
            return failed(hunt, metaCode, CAUSE_BUSY, reason, evs);
        }
        hunt.set(Connection.ALERTING, CiscoConnection.ALERTING);
        hunt.agentConnections.add(ring(agent, metaCode, cause, reason, evs));
        return hunt;
    }

    private ConnectionImpl ring(AddressImpl destination, int metaCode, int cause, int reason, List<CallEv> evs) {
        ConnectionImpl c = join(new ConnectionImpl(this, destination, provider.nextId(), reason));
        if (destination.getType() == AddressImpl.EXTERNAL) {
            c.set(Connection.ALERTING, CiscoConnection.NETWORK_ALERTING);
            evs.add(new CallEvents.NetworkAlerting(c, metaCode, cause, reason));
            // In this stub, an outside number is answered at once whenever the provider's
            // externalAnswer flag is set. In a real provider, the connection to a number outside
            // stays network-alerting until the far end answers.
            if (provider.externalAnswer) {
                c.set(Connection.CONNECTED, CiscoConnection.ESTABLISHED);
                evs.add(new CallEvents.Established(c, META_CALL_PROGRESS, CAUSE_NORMAL, REASON_NORMAL));
            }
            return c;
        }
        List<TerminalImpl> phones = destination.terminals.stream().filter(t -> t.inService).collect(Collectors.toList());
        if (phones.isEmpty()) {
            return failed(c, metaCode, cause, reason, evs);
        }
        c.set(Connection.ALERTING, CiscoConnection.ALERTING);
        evs.add(new CallEvents.Alerting(c, metaCode, cause, reason));
        for (TerminalImpl phone : phones) {
            TerminalConnectionImpl tc = c.addTerminalConnection(phone, TerminalConnection.RINGING, RINGING);
            evs.add(new CallEvents.Ringing(tc, metaCode, cause, reason));
        }
        return c;
    }

    private ConnectionImpl failed(ConnectionImpl c, int metaCode, int cause, int reason, List<CallEv> evs) {
        c.set(Connection.FAILED, CiscoConnection.FAILED);
        evs.add(new CallEvents.Failed(c, metaCode, cause, reason));
        return c;
    }

    private void leave(ConnectionImpl c, int metaCode, int cause, int reason, List<CallEv> evs) {
        for (TerminalConnectionImpl tc : c.terminalConnections) {
            drop(tc, metaCode, cause, reason, evs);
        }
        c.terminalConnections.clear();
        c.set(Connection.DISCONNECTED, CiscoConnection.DISCONNECTED);
        connections.remove(c);
        c.address.connections.remove(c);
        evs.add(new CallCtlConnDisconnectedEvImpl(c, metaCode, cause, reason));
        if (connections.isEmpty()) {
            state = INVALID;
        }
    }

    private void drop(TerminalConnectionImpl tc, int metaCode, int cause, int reason, List<CallEv> evs) {
        tc.set(TerminalConnection.DROPPED, CiscoTerminalConnection.DROPPED);
        tc.terminal.terminalConnections.remove(tc);
        evs.add(new CallEvents.Dropped(tc, metaCode, cause, reason));
    }

    private CallImpl checkOther(Call otherCall) throws InvalidArgumentException, InvalidStateException {
        if (!(otherCall instanceof CallImpl) || otherCall == this) {
            throw new InvalidArgumentException("Not another call of the provider: " + otherCall);
        }
        CallImpl other = (CallImpl) otherCall;
        if (state != ACTIVE || other.state != ACTIVE) {
            throw new InvalidStateException("Both calls must be active");
        }
        return other;
    }

    /** The controller's connections in this call and in the other: the transfer controller's, or a common address's. */
    private ConnectionImpl[] controllers(CallImpl other) throws InvalidArgumentException {
        for (ConnectionImpl mine : connections) {
            if (transferController != null && transferController.connection != mine) {
                continue;
            }
            for (ConnectionImpl theirs : other.connections) {
                if (theirs.address == mine.address) {
                    return new ConnectionImpl[] {mine, theirs};
                }
            }
        }
        throw new InvalidArgumentException(this + " and " + other + " have no controller in common");
    }

    /**
     * The parties of the other call but its controller join this call in the state they had there; all leave the
     * other call, which ends. Returns the first party that joined.
     */
    private ConnectionImpl moveParties(CallImpl other, ConnectionImpl otherController, int metaCode, int cause,
            int reason, List<CallEv> evs, List<CallEv> otherEvs) {
        ConnectionImpl first = null;
        for (ConnectionImpl from : other.parties()) {
            if (from == otherController) {
                continue;
            }
            ConnectionImpl c = join(new ConnectionImpl(this, from.address, provider.nextId(), reason));
            c.set(from.state, from.callControlState);
            evs.add(from.state == Connection.CONNECTED ? new CallEvents.Established(c, metaCode, cause, reason)
                    : from.callControlState == CiscoConnection.NETWORK_ALERTING
                    ? new CallEvents.NetworkAlerting(c, metaCode, cause, reason)
                    : new CallEvents.Alerting(c, metaCode, cause, reason));
            for (TerminalConnectionImpl tc : from.terminalConnections) {
                TerminalConnectionImpl moved = c.addTerminalConnection(tc.terminal, tc.state, tc.callControlState);
                evs.add(moved.callControlState == TALKING ? new CallEvents.Talking(moved, metaCode, cause, reason)
                        : moved.callControlState == HELD ? new CallCtlTermConnHeldEvImpl(moved, metaCode, cause, reason)
                        : new CallEvents.Ringing(moved, metaCode, cause, reason));
            }
            first = first == null ? c : first;
        }
        for (ConnectionImpl c : new ArrayList<>(other.connections)) {
            other.leave(c, metaCode, cause, reason, otherEvs);
        }
        return first;
    }

    /** After a transfer the parties are the one who stayed and the one who came. */
    private void setCurrentParties(ConnectionImpl came) {
        if (came == null) {
            return;
        }
        currentCalled = came.address;
        parties().stream().filter(c -> c != came).findFirst().ifPresent(c -> currentCalling = c.address);
    }

    @Override
    public String toString() {
        return "Call " + id;
    }
}
