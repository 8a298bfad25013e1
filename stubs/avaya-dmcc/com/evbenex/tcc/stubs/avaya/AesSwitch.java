// Stand-in for the AES server and Communication Manager behind Avaya's DMCC Java library: holds the calls between
// the stations of avaya-data.json and outside numbers, the agents' logins and states, and the monitors of the DMCC
// sessions (DmccSession); carries out their requests and sends the resulting events to the monitors in order, on
// one event thread, as the AES sends them after its answers.
package com.evbenex.tcc.stubs.avaya;

import static ch.ecma.csta.binding.types.LocalConnectionState.ALERTING;
import static ch.ecma.csta.binding.types.LocalConnectionState.CONNECTED;
import static ch.ecma.csta.binding.types.LocalConnectionState.FAIL;
import static ch.ecma.csta.binding.types.LocalConnectionState.HOLD;

import ch.ecma.csta.CastorObject;
import ch.ecma.csta.binding.AgentLoggedOffEvent;
import ch.ecma.csta.binding.AgentLoggedOnEvent;
import ch.ecma.csta.binding.AgentNotReadyEvent;
import ch.ecma.csta.binding.AgentReadyEvent;
import ch.ecma.csta.binding.AgentWorkingAfterCallEvent;
import ch.ecma.csta.binding.AnswerCall;
import ch.ecma.csta.binding.AnswerCallResponse;
import ch.ecma.csta.binding.CallClearedEvent;
import ch.ecma.csta.binding.CallLinkageData;
import ch.ecma.csta.binding.CalledDeviceID;
import ch.ecma.csta.binding.ConferenceCall;
import ch.ecma.csta.binding.ConferenceCallResponse;
import ch.ecma.csta.binding.ConferencedEvent;
import ch.ecma.csta.binding.ConnectionClearedEvent;
import ch.ecma.csta.binding.ConnectionID;
import ch.ecma.csta.binding.ConnectionList;
import ch.ecma.csta.binding.ConnectionListItem;
import ch.ecma.csta.binding.CrossRefIDorSnapshotDeviceData;
import ch.ecma.csta.binding.DeliveredEvent;
import ch.ecma.csta.binding.DeviceID;
import ch.ecma.csta.binding.Endpoint;
import ch.ecma.csta.binding.EstablishedEvent;
import ch.ecma.csta.binding.ExtendedDeviceID;
import ch.ecma.csta.binding.GetAgentStateResponse;
import ch.ecma.csta.binding.GlobalCallData;
import ch.ecma.csta.binding.GlobalCallLinkageID;
import ch.ecma.csta.binding.HeldEvent;
import ch.ecma.csta.binding.LocalDeviceID;
import ch.ecma.csta.binding.MakeCall;
import ch.ecma.csta.binding.MakeCallResponse;
import ch.ecma.csta.binding.NetworkReachedEvent;
import ch.ecma.csta.binding.OriginatedEvent;
import ch.ecma.csta.binding.RetrievedEvent;
import ch.ecma.csta.binding.ServiceInitiatedEvent;
import ch.ecma.csta.binding.SetAgentState;
import ch.ecma.csta.binding.SingleStepTransferCall;
import ch.ecma.csta.binding.SnapshotCallResponse;
import ch.ecma.csta.binding.SnapshotCallResponseInfo;
import ch.ecma.csta.binding.SnapshotDeviceDataList;
import ch.ecma.csta.binding.SnapshotDeviceResponse;
import ch.ecma.csta.binding.SnapshotDeviceResponseInfo;
import ch.ecma.csta.binding.SubjectDeviceID;
import ch.ecma.csta.binding.TransferCall;
import ch.ecma.csta.binding.TransferCallResponse;
import ch.ecma.csta.binding.TransferedEvent;
import ch.ecma.csta.binding.types.AgentState;
import ch.ecma.csta.binding.types.EventCause;
import ch.ecma.csta.binding.types.LocalConnectionState;
import ch.ecma.csta.binding.types.PendingAgentState;
import ch.ecma.csta.callcontrol.CallControlListener;
import ch.ecma.csta.errors.CstaException;
import ch.ecma.csta.errors.InvalidDeviceIDException;
import ch.ecma.csta.errors.OperationException;
import ch.ecma.csta.errors.ResourceBusyException;
import ch.ecma.csta.errors.SubscribedResourceAvailabilityException;
import ch.ecma.csta.logical.LogicalDeviceFeatureListener;

import com.avaya.csta.binding.AgentLoginExtensionEvent;
import com.avaya.csta.binding.AgentLoginExtensionList;
import com.avaya.csta.binding.GetCallInformationResponse;
import com.avaya.csta.binding.SetAgentStatePrivateData;
import com.avaya.csta.binding.types.WorkMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AesSwitch {
    private static final Logger logger = LoggerFactory.getLogger(AesSwitch.class);
    private static AesSwitch instance;

    private final AvayaData data;
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private final List<Monitor> monitors = new CopyOnWriteArrayList<>();
    private final ExecutorService eventThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "avaya-standin-events");
        thread.setDaemon(true);
        return thread;
    });
    private int lastCallId = 100;

    private static class Call {
        final String id;
        final String ucid;
        String calling;
        String called;
        final List<Party> parties = new ArrayList<>();

        Call(String id, String ucid) {
            this.id = id;
            this.ucid = ucid;
        }
    }

    private static class Party {
        final String extension;
        LocalConnectionState state;
        boolean listening = true;

        Party(String extension, LocalConnectionState state) {
            this.extension = extension;
            this.state = state;
        }
    }

    private static class Monitor {
        final DmccSession session;
        final String extension;
        final Object listener;

        Monitor(DmccSession session, String extension, Object listener) {
            this.session = session;
            this.extension = extension;
            this.listener = listener;
        }
    }

    private AesSwitch(AvayaData data) {
        this.data = data;
    }

    static synchronized AesSwitch get() throws CstaException {
        if (instance == null) {
            Path path = AvayaData.defaultPath();
            try {
                instance = new AesSwitch(AvayaData.load(path));
                logger.info("Avaya stand-in switch {} loaded from {}", instance.data.switchName, path);
                if (instance.data.networkPort != null) {
                    AesNetwork.start(instance, instance.data.networkPort);
                }
            } catch (IOException e) {
                throw new OperationException("Cannot start the stand-in with " + path + ": " + e.getMessage());
            }
        }
        return instance;
    }

    boolean isUser(String name, String password) {
        return data.isUser(name, password);
    }

    // ---- devices and monitors

    synchronized DeviceID thirdPartyDevice(String switchName, String extension) throws CstaException {
        if (!data.switchName.equals(switchName)) {
            throw new InvalidDeviceIDException("Unknown switch " + switchName);
        }
        if (extension == null || !extension.matches("[0-9*#+]+")) {
            throw new InvalidDeviceIDException("Not a dialable number: " + extension);
        }
        return device(extension);
    }

    synchronized void addMonitor(DmccSession session, String extension, Object listener) throws CstaException {
        if (listener instanceof CallControlListener && !data.isStation(extension)) {
            throw new SubscribedResourceAvailabilityException("No call monitor on " + extension + ": not a station");
        }
        if (listener instanceof LogicalDeviceFeatureListener && !data.isStation(extension)
                && data.skill(extension) == null) {
            throw new InvalidDeviceIDException("Not a station or ACD split: " + extension);
        }
        monitors.add(new Monitor(session, extension, listener));
    }

    void removeMonitor(DmccSession session, String extension, Object listener) {
        monitors.removeIf(m -> m.session == session && m.extension.equals(extension) && m.listener == listener);
    }

    void removeMonitors(DmccSession session) {
        monitors.removeIf(m -> m.session == session);
    }

    /** Sends the event to the listeners of the type monitoring the extensions, each its own copy as from the wire. */
    private <T, E extends CastorObject> void send(Collection<String> extensions, Class<T> type, E event,
            BiConsumer<T, E> method) {
        for (Monitor monitor : monitors) {
            if (monitor.session.isActive() && extensions.contains(monitor.extension)
                    && type.isInstance(monitor.listener)) {
                T listener = type.cast(monitor.listener);
                E copy = copy(event);
                eventThread.execute(() -> {
                    try {
                        method.accept(listener, copy);
                    } catch (RuntimeException e) {
                        logger.error("Listener of {} failed on {}", monitor.extension, copy, e);
                    }
                });
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends CastorObject> E copy(E event) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(event);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (E) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot copy " + event, e);
        }
    }

    private <E extends CastorObject> void sendCall(Collection<String> extensions, E event,
            BiConsumer<CallControlListener, E> method) {
        send(extensions, CallControlListener.class, event, method);
    }

    private <E extends CastorObject> void sendAgent(Collection<String> extensions, E event,
            BiConsumer<LogicalDeviceFeatureListener, E> method) {
        send(extensions, LogicalDeviceFeatureListener.class, event, method);
    }

    // ---- call control

    synchronized MakeCallResponse makeCall(MakeCall request) throws CstaException {
        String from = request.getCallingDevice().getExtension();
        String to = request.getCalledDirectoryNumber().getExtension();
        if (!data.isStation(from)) {
            throw new InvalidDeviceIDException("Not a station: " + from);
        }
        if (calls.values().stream().anyMatch(c -> c.parties.stream()
                .anyMatch(p -> p.extension.equals(from) && p.state == CONNECTED))) {
            throw new ResourceBusyException("Station " + from + " is talking on another call");
        }
        Call call = newCall(from, to);

        ServiceInitiatedEvent initiated = new ServiceInitiatedEvent();
        initiated.setInitiatedConnection(connection(call.id, from));
        initiated.setInitiatingDevice(named(new SubjectDeviceID(), from));
        initiated.setCallLinkageData(linkage(call));
        sendCall(List.of(from), initiated, CallControlListener::serviceInitiated);
        OriginatedEvent originated = new OriginatedEvent();
        originated.setOriginatedConnection(connection(call.id, from));
        originated.setCallingDevice(named(new ExtendedDeviceID(), from));
        originated.setCalledDevice(named(new CalledDeviceID(), to));
        originated.setCallLinkageData(linkage(call));
        sendCall(List.of(from), originated, CallControlListener::originated);

        reach(call, to, EventCause.NEWCALL);
        MakeCallResponse response = new MakeCallResponse();
        response.setCallingDevice(connection(call.id, from));
        return response;
    }

    private Call newCall(String from, String to) {
        lastCallId++;
        Call call = new Call(String.valueOf(lastCallId),
                String.format("%05d%05d%010d", 1, lastCallId, System.currentTimeMillis() / 1000));
        call.calling = from;
        call.called = to;
        call.parties.add(new Party(from, CONNECTED));
        calls.put(call.id, call);
        return call;
    }

    /** A call from an outside number, as a trunk brings it in, to a station or ACD split; returns its call ID. */
    synchronized String incomingCall(String from, String to) throws CstaException {
        if (from == null || !from.matches("[0-9*#+]+") || data.isStation(from)) {
            throw new InvalidDeviceIDException("Not an outside number: " + from);
        }
        if (to == null || !data.isStation(to) && data.skill(to) == null) {
            throw new InvalidDeviceIDException("Not a station or ACD split: " + to);
        }
        Call call = newCall(from, to);
        reach(call, to, EventCause.NEWCALL);
        return call.id;
    }

    /** The party of the call, a station or an outside number, hangs up. */
    synchronized void release(String callId, String party) throws CstaException {
        clearConnection(connection(callId, party));
    }

    /** The calls with their parties and the parties' connection states. */
    synchronized Map<String, Map<String, String>> calls() {
        Map<String, Map<String, String>> all = new LinkedHashMap<>();
        calls.values().forEach(c -> all.put(c.id, c.parties.stream()
                .collect(Collectors.toMap(p -> p.extension, p -> p.state.toString(), (a, b) -> a, LinkedHashMap::new))));
        return all;
    }

    /**
     * Puts the dialled number into the call: a station rings, an ACD split rings a station of a ready agent of the
     * split, an outside number is answered by the network.
     */
    private void reach(Call call, String to, EventCause cause) {
        if (!to.matches("[0-9*#+]+")) {
            fail(call, to, EventCause.REORDERTONE);
            return;
        }
        String alerting = to;
        AvayaData.Skill skill = data.skill(to);
        if (skill != null) {
            // Picks the first agent in the order of data.agents who is ready, logged in at a
            // station and on no call. With no such agent the call fails with DESTNOTOBTAINABLE
            // instead of waiting in a queue as on a real ACD split, and no queued event is ever
            // sent.
            alerting = data.agents.stream()
                    .filter(a -> a.skills.contains(skill.extension) && a.extension != null
                            && "agentReady".equals(a.state) && !isOnCall(a.extension))
                    .map(a -> a.extension).findFirst().orElse(null);
            if (alerting == null) {
                fail(call, to, EventCause.DESTNOTOBTAINABLE);
                return;
            }
        }
        if (data.isStation(alerting)) {
            call.parties.add(new Party(alerting, ALERTING));
            DeliveredEvent delivered = delivered(call, alerting, cause);
            sendCall(extensions(call), delivered, CallControlListener::delivered);
        } else {
            // An outside number is answered at once: networkReached and established go out
            // together, whereas a real trunk call reports established only when the far end
            // answers, so a busy or unanswered outside number cannot happen here.
            call.parties.add(new Party(to, CONNECTED));
            NetworkReachedEvent reached = new NetworkReachedEvent();
            reached.setOutboundConnection(connection(call.id, to));
            reached.setCallingDevice(named(new ExtendedDeviceID(), call.calling));
            reached.setCalledDevice(named(new CalledDeviceID(), to));
            reached.setCallLinkageData(linkage(call));
            sendCall(extensions(call), reached, CallControlListener::networkReached);
            EstablishedEvent established = established(call, to);
            sendCall(extensions(call), established, CallControlListener::established);
        }
    }

    /**
     * A failed destination is reported as a delivered event carrying the cause, and the party
     * stays in the call in FAIL state; a real AES reports such a call with a failed event, which
     * CallControlListener here has no method for.
     */
    private void fail(Call call, String to, EventCause cause) {
        call.parties.add(new Party(to, FAIL));
        DeliveredEvent delivered = delivered(call, to, cause);
        sendCall(extensions(call), delivered, CallControlListener::delivered);
    }

    synchronized AnswerCallResponse answerCall(AnswerCall request) throws CstaException {
        Call call = call(request.getCallToBeAnswered());
        Party party = party(call, request.getCallToBeAnswered(), ALERTING);
        party.state = CONNECTED;
        EstablishedEvent established = established(call, party.extension);
        sendCall(extensions(call), established, CallControlListener::established);
        return new AnswerCallResponse();
    }

    synchronized void holdCall(ConnectionID connection) throws CstaException {
        Call call = call(connection);
        Party party = party(call, connection, CONNECTED);
        party.state = HOLD;
        HeldEvent held = new HeldEvent();
        held.setHeldConnection(connection(call.id, party.extension));
        held.setHoldingDevice(named(new SubjectDeviceID(), party.extension));
        sendCall(extensions(call), held, CallControlListener::held);
    }

    synchronized void retrieveCall(ConnectionID connection) throws CstaException {
        Call call = call(connection);
        Party party = party(call, connection, HOLD);
        party.state = CONNECTED;
        RetrievedEvent retrieved = new RetrievedEvent();
        retrieved.setRetrievedConnection(connection(call.id, party.extension));
        retrieved.setRetrievingDevice(named(new SubjectDeviceID(), party.extension));
        sendCall(extensions(call), retrieved, CallControlListener::retrieved);
    }

    synchronized void clearConnection(ConnectionID connection) throws CstaException {
        Call call = call(connection);
        Party party = party(call, connection);
        List<String> told = extensions(call);
        call.parties.remove(party);
        ConnectionClearedEvent cleared = new ConnectionClearedEvent();
        cleared.setDroppedConnection(connection(call.id, party.extension));
        cleared.setReleasingDevice(named(new SubjectDeviceID(), party.extension));
        sendCall(told, cleared, CallControlListener::connectionCleared);
        if (call.parties.size() < 2) {
            end(call);
        }
        applyPendingState(party.extension);
    }

    synchronized void clearCall(ConnectionID connection) throws CstaException {
        end(call(connection));
    }

    private void end(Call call) {
        calls.remove(call.id);
        ConnectionID id = new ConnectionID();
        id.setCallID(call.id);
        CallClearedEvent cleared = new CallClearedEvent();
        cleared.setClearedCall(id);
        sendCall(extensions(call), cleared, CallControlListener::callCleared);
        call.parties.forEach(p -> applyPendingState(p.extension));
    }

    synchronized void singleStepTransferCall(SingleStepTransferCall request) throws CstaException {
        Call call = call(request.getActiveCall());
        Party transferring = party(call, request.getActiveCall(), CONNECTED);
        String to = request.getTransferredTo().getExtension();
        List<String> told = extensions(call);
        call.parties.remove(transferring);
        call.calling = call.parties.isEmpty() ? transferring.extension : call.parties.get(0).extension;
        call.called = to;
        ConnectionList connections = connections(call);
        connections.addConnectionListItem(item(call.id, to));
        TransferedEvent transferred = new TransferedEvent();
        transferred.setPrimaryOldCall(connection(call.id, transferring.extension));
        transferred.setTransferringDevice(named(new SubjectDeviceID(), transferring.extension));
        transferred.setTransferredToDevice(named(new ExtendedDeviceID(), to));
        transferred.setTransferredConnections(connections);
        transferred.setLocalConnectionInfo(CONNECTED);
        sendCall(told, transferred, CallControlListener::transferred);
        reach(call, to, EventCause.SINGLESTEPTRANSFER);
        applyPendingState(transferring.extension);
    }

    synchronized TransferCallResponse transferCall(TransferCall request) throws CstaException {
        Call held = call(request.getHeldCall());
        Party heldParty = party(held, request.getHeldCall(), HOLD);
        Call active = call(request.getActiveCall());
        Party activeParty = party(active, request.getActiveCall(), CONNECTED);
        if (held == active || !heldParty.extension.equals(activeParty.extension)) {
            throw new OperationException("Held and active call must be two calls of one device");
        }
        Collection<String> told = new LinkedHashSet<>(extensions(held));
        told.addAll(extensions(active));
        held.parties.remove(heldParty);
        active.parties.remove(activeParty);
        Party to = active.parties.isEmpty() ? null : active.parties.get(0);
        held.parties.addAll(active.parties);
        calls.remove(active.id);
        TransferedEvent transferred = new TransferedEvent();
        transferred.setPrimaryOldCall(connection(held.id, heldParty.extension));
        transferred.setSecondaryOldCall(connection(active.id, activeParty.extension));
        transferred.setTransferringDevice(named(new SubjectDeviceID(), heldParty.extension));
        if (to != null) {
            transferred.setTransferredToDevice(named(new ExtendedDeviceID(), to.extension));
            transferred.setLocalConnectionInfo(to.state);
        }
        transferred.setTransferredConnections(connections(held));
        sendCall(told, transferred, CallControlListener::transferred);
        TransferCallResponse response = new TransferCallResponse();
        if (!held.parties.isEmpty()) {
            response.setTransferredCall(connection(held.id, held.parties.get(0).extension));
        }
        if (held.parties.size() < 2) {
            end(held);
        }
        applyPendingState(heldParty.extension);
        return response;
    }

    synchronized ConferenceCallResponse conferenceCall(ConferenceCall request) throws CstaException {
        Call held = call(request.getHeldCall());
        Party heldParty = party(held, request.getHeldCall(), HOLD);
        Call active = call(request.getActiveCall());
        Party activeParty = party(active, request.getActiveCall(), CONNECTED);
        if (held == active || !heldParty.extension.equals(activeParty.extension)) {
            throw new OperationException("Held and active call must be two calls of one device");
        }
        active.parties.remove(activeParty);
        heldParty.state = CONNECTED;
        held.parties.addAll(active.parties);
        calls.remove(active.id);
        ConferencedEvent conferenced = new ConferencedEvent();
        conferenced.setPrimaryOldCall(connection(held.id, heldParty.extension));
        conferenced.setSecondaryOldCall(connection(active.id, activeParty.extension));
        conferenced.setConferencingDevice(named(new SubjectDeviceID(), heldParty.extension));
        if (!active.parties.isEmpty()) {
            conferenced.setAddedParty(named(new SubjectDeviceID(), active.parties.get(0).extension));
        }
        conferenced.setConferenceConnections(connections(held));
        sendCall(extensions(held), conferenced, CallControlListener::conferenced);
        ConferenceCallResponse response = new ConferenceCallResponse();
        response.setConferenceCall(connection(held.id, heldParty.extension));
        response.setConnections(connections(held));
        return response;
    }

    /**
     * Only logs the digits: no tones reach the other parties and no event is sent, unlike a real
     * switch, which plays them into the call.
     */
    synchronized void generateDigits(ConnectionID connection, String digits) throws CstaException {
        Call call = call(connection);
        Party party = party(call, connection, CONNECTED);
        logger.info("Digits {} sent from {} on call {}", digits, party.extension, call.id);
    }

    synchronized void selectiveListening(ConnectionID connection, boolean listening) throws CstaException {
        // The flag is stored but read nowhere, so calls and events go on unchanged, whereas a real
        // switch would stop the party from hearing the call.
        party(call(connection), connection).listening = listening;
    }

    // ---- snapshots

    synchronized SnapshotDeviceResponse snapshotDevice(String extension) throws CstaException {
        if (!data.isStation(extension)) {
            throw new InvalidDeviceIDException("Not a station: " + extension);
        }
        List<SnapshotDeviceResponseInfo> infos = new ArrayList<>();
        for (Call call : calls.values()) {
            for (Party party : call.parties) {
                if (party.extension.equals(extension)) {
                    SnapshotDeviceResponseInfo.CompoundCallState compound =
                            new SnapshotDeviceResponseInfo.CompoundCallState();
                    compound.setLocalConnectionState(new LocalConnectionState[] {party.state});
                    SnapshotDeviceResponseInfo.LocalCallState state = new SnapshotDeviceResponseInfo.LocalCallState();
                    state.setCompoundCallState(compound);
                    SnapshotDeviceResponseInfo info = new SnapshotDeviceResponseInfo();
                    info.setConnectionIdentifier(connection(call.id, extension));
                    info.setLocalCallState(state);
                    infos.add(info);
                }
            }
        }
        SnapshotDeviceDataList list = new SnapshotDeviceDataList();
        list.setSnapshotDeviceResponseInfo(infos.toArray(new SnapshotDeviceResponseInfo[0]));
        CrossRefIDorSnapshotDeviceData snapshot = new CrossRefIDorSnapshotDeviceData();
        snapshot.setSnapshotData(list);
        SnapshotDeviceResponse response = new SnapshotDeviceResponse();
        response.setCrossRefIDorSnapshotDeviceData(snapshot);
        return response;
    }

    synchronized SnapshotCallResponse snapshotCall(ConnectionID connection) throws CstaException {
        Call call = call(connection);
        SnapshotCallResponseInfo[] infos = call.parties.stream().map(party -> {
            SnapshotCallResponseInfo info = new SnapshotCallResponseInfo();
            info.setDeviceOnCall(named(new SubjectDeviceID(), party.extension));
            info.setCallIdentifier(connection(call.id, party.extension));
            info.setLocalConnectionInfo(party.state);
            return info;
        }).toArray(SnapshotCallResponseInfo[]::new);
        SnapshotCallResponse.SnapshotCallData list = new SnapshotCallResponse.SnapshotCallData();
        list.setSnapshotCallResponseInfo(infos);
        SnapshotCallResponse.CrossRefIDorSnapshotCallData snapshot =
                new SnapshotCallResponse.CrossRefIDorSnapshotCallData();
        snapshot.setSnapshotData(list);
        SnapshotCallResponse response = new SnapshotCallResponse();
        response.setCrossRefIDorSnapshotCallData(snapshot);
        return response;
    }

    // ---- agents

    synchronized GetAgentStateResponse getAgentState(String extension) throws CstaException {
        station(extension);
        AvayaData.Agent agent = data.agentAt(extension);
        GetAgentStateResponse.AgentStateEntry entry = new GetAgentStateResponse.AgentStateEntry();
        entry.setLoggedOnState(agent != null);
        if (agent != null) {
            GetAgentStateResponse.AgentInfoItem item = new GetAgentStateResponse.AgentInfoItem();
            item.setAgentID(agent.id);
            item.setAgentState(AgentState.valueOfXml(agent.state));
            if (agent.pendingState != null) {
                item.setPendingAgentState(PendingAgentState.valueOf(AgentState.valueOfXml(agent.pendingState).name()));
            }
            entry.getAgentStateEntryAgentInfo().addAgentInfoItem(item);
        }
        GetAgentStateResponse response = new GetAgentStateResponse();
        response.getAgentStateList().addAgentStateEntry(entry);
        return response;
    }

    synchronized void setAgentState(SetAgentState request) throws CstaException {
        String extension = station(request.getDevice().getExtension());
        AvayaData.Agent agent = data.agent(request.getAgentID());
        if (agent == null) {
            throw new OperationException("Unknown agent " + request.getAgentID());
        }
        switch (request.getRequestedAgentState()) {
        case LOGGEDON:
            AvayaData.Agent present = data.agentAt(extension);
            if (agent.extension != null || present != null) {
                throw new ResourceBusyException("Agent " + agent.id + " or station " + extension + " is logged in");
            }
            String pin = request.getPassword() == null ? "" : new String(request.getPassword(), StandardCharsets.UTF_8);
            if (!Objects.toString(agent.password, "").equals(pin)) {
                throw new OperationException("Wrong password for agent " + agent.id);
            }
            agent.extension = extension;
            change(agent, "agentNotReady", null);
            AgentLoggedOnEvent loggedOn = new AgentLoggedOnEvent();
            loggedOn.setAgentDevice(named(new SubjectDeviceID(), extension));
            loggedOn.setAgentID(agent.id);
            sendAgent(agentMonitors(agent), loggedOn, LogicalDeviceFeatureListener::agentLoggedOn);
            return;
        case LOGGEDOFF:
            loggedInAt(agent, extension);
            List<String> told = agentMonitors(agent);
            agent.extension = null;
            change(agent, "agentNull", null);
            AgentLoggedOffEvent loggedOff = new AgentLoggedOffEvent();
            loggedOff.setAgentDevice(named(new SubjectDeviceID(), extension));
            loggedOff.setAgentID(agent.id);
            sendAgent(told, loggedOff, LogicalDeviceFeatureListener::agentLoggedOff);
            return;
        default:
            loggedInAt(agent, extension);
            String state = AgentState.valueOf(request.getRequestedAgentState().name()).toString();
            SetAgentStatePrivateData privateData = request.getExtensions() != null
                    && request.getExtensions().getSinglePrivateData() instanceof SetAgentStatePrivateData
                    ? (SetAgentStatePrivateData) request.getExtensions().getSinglePrivateData() : null;
            String reasonCode = privateData != null && privateData.getWorkMode() == WorkMode.AUXWORK
                    && "agentNotReady".equals(state) ? String.valueOf(privateData.getReasonCode()) : null;
            if (privateData != null && privateData.getEnablePending() && isOnCall(extension)) {
                agent.pendingState = state;
                agent.pendingReasonCode = reasonCode;
            } else {
                changeAndTell(agent, state, reasonCode);
            }
        }
    }

    private void applyPendingState(String extension) {
        AvayaData.Agent agent = data.agentAt(extension);
        if (agent != null && agent.pendingState != null && !isOnCall(extension)) {
            changeAndTell(agent, agent.pendingState, agent.pendingReasonCode);
        }
    }

    private void changeAndTell(AvayaData.Agent agent, String state, String reasonCode) {
        change(agent, state, reasonCode);
        SubjectDeviceID device = named(new SubjectDeviceID(), agent.extension);
        List<String> told = agentMonitors(agent);
        if ("agentReady".equals(state)) {
            AgentReadyEvent event = new AgentReadyEvent();
            event.setAgentDevice(device);
            event.setAgentID(agent.id);
            sendAgent(told, event, LogicalDeviceFeatureListener::agentReady);
        } else if ("agentNotReady".equals(state)) {
            AgentNotReadyEvent event = new AgentNotReadyEvent();
            event.setAgentDevice(device);
            event.setAgentID(agent.id);
            sendAgent(told, event, LogicalDeviceFeatureListener::agentNotReady);
        } else {
            AgentWorkingAfterCallEvent event = new AgentWorkingAfterCallEvent();
            event.setAgentDevice(device);
            event.setAgentID(agent.id);
            sendAgent(told, event, LogicalDeviceFeatureListener::agentWorkingAfterCall);
        }
    }

    private void change(AvayaData.Agent agent, String state, String reasonCode) {
        agent.state = state;
        agent.reasonCode = reasonCode;
        agent.pendingState = null;
        agent.pendingReasonCode = null;
        try {
            data.save();
        } catch (IOException e) {
            logger.error("Cannot write the agent state of {} to the stand-in data", agent.id, e);
        }
    }

    private List<String> agentMonitors(AvayaData.Agent agent) {
        List<String> extensions = new ArrayList<>(agent.skills);
        extensions.add(agent.extension);
        return extensions;
    }

    private void loggedInAt(AvayaData.Agent agent, String extension) throws OperationException {
        if (!extension.equals(agent.extension)) {
            throw new OperationException("Agent " + agent.id + " is not logged in at " + extension);
        }
    }

    synchronized void getAgentLogin(String splitExtension) throws CstaException {
        if (data.skill(splitExtension) == null) {
            throw new InvalidDeviceIDException("Not an ACD split: " + splitExtension);
        }
        AgentLoginExtensionList list = new AgentLoginExtensionList();
        data.agents.stream().filter(a -> a.extension != null && a.skills.contains(splitExtension))
                .forEach(a -> list.addAgentExtension(a.extension));
        AgentLoginExtensionEvent event = new AgentLoginExtensionEvent();
        event.setAgentLoginExtensionList(list);
        event.setIsFinalResponse(true);
        sendAgent(List.of(splitExtension), event, LogicalDeviceFeatureListener::agentLoginExtensionEvent);
    }

    synchronized GetCallInformationResponse getCallInformation(String extension) throws CstaException {
        station(extension);
        AvayaData.Agent agent = data.agentAt(extension);
        GetCallInformationResponse response = new GetCallInformationResponse();
        if (agent != null) {
            response.setAgentLoginID(agent.id);
            response.setAgentName(agent.name);
        }
        return response;
    }

    // ---- helpers

    private String station(String extension) throws InvalidDeviceIDException {
        if (!data.isStation(extension)) {
            throw new InvalidDeviceIDException("Not a station: " + extension);
        }
        return extension;
    }

    private boolean isOnCall(String extension) {
        return calls.values().stream().anyMatch(c -> c.parties.stream().anyMatch(p -> p.extension.equals(extension)));
    }

    private Call call(ConnectionID connection) throws OperationException {
        Call call = connection == null ? null : calls.get(connection.getCallID());
        if (call == null) {
            throw new OperationException("No such call: " + (connection == null ? null : connection.getCallID()));
        }
        return call;
    }

    private Party party(Call call, ConnectionID connection, LocalConnectionState expected) throws CstaException {
        Party party = party(call, connection);
        if (party.state != expected) {
            throw new OperationException("Connection of " + party.extension + " in call " + call.id + " is "
                    + party.state + ", not " + expected);
        }
        return party;
    }

    private Party party(Call call, ConnectionID connection) throws CstaException {
        LocalDeviceID local = connection.getDeviceID();
        DeviceID device = local == null ? null : local.getStaticID();
        if (local != null && local.getContent() != null) {
            device = new DeviceID();
            device.setContent(local.getContent());
        }
        if (device == null) {
            throw new OperationException("Connection without device in call " + call.id);
        }
        String extension = device.getExtension();
        return call.parties.stream().filter(p -> p.extension.equals(extension)).findFirst()
                .orElseThrow(() -> new OperationException(extension + " is not in call " + call.id));
    }

    private List<String> extensions(Call call) {
        return call.parties.stream().map(p -> p.extension).collect(Collectors.toList());
    }

    DeviceID device(String extension) {
        DeviceID device = new DeviceID();
        device.setContent(extension + ":" + data.switchName + "::0");
        device.setTypeOfNumber(data.isStation(extension) ? DeviceID.TypeOfNumber.STATION : DeviceID.TypeOfNumber.OTHER);
        return device;
    }

    private <T extends ExtendedDeviceID> T named(T id, String extension) {
        id.setDeviceIdentifier(device(extension));
        return id;
    }

    private ConnectionID connection(String callId, String extension) {
        LocalDeviceID local = new LocalDeviceID();
        local.setContent(device(extension).getContent());
        ConnectionID connection = new ConnectionID();
        connection.setCallID(callId);
        connection.setDeviceID(local);
        return connection;
    }

    private ConnectionListItem item(String callId, String extension) {
        Endpoint endpoint = new Endpoint();
        endpoint.setDeviceID(device(extension));
        ConnectionListItem item = new ConnectionListItem();
        item.setNewConnection(connection(callId, extension));
        item.setEndpoint(endpoint);
        return item;
    }

    private ConnectionList connections(Call call) {
        ConnectionList list = new ConnectionList();
        call.parties.forEach(p -> list.addConnectionListItem(item(call.id, p.extension)));
        return list;
    }

    private CallLinkageData linkage(Call call) {
        GlobalCallLinkageID id = new GlobalCallLinkageID();
        id.setGloballyUniqueCallLinkageID(call.ucid);
        GlobalCallData global = new GlobalCallData();
        global.setGlobalCallLinkageID(id);
        CallLinkageData linkage = new CallLinkageData();
        linkage.setGlobalCallData(global);
        return linkage;
    }

    private DeliveredEvent delivered(Call call, String alerting, EventCause cause) {
        DeliveredEvent delivered = new DeliveredEvent();
        delivered.setConnection(connection(call.id, alerting));
        delivered.setAlertingDevice(named(new SubjectDeviceID(), alerting));
        delivered.setCallingDevice(named(new ExtendedDeviceID(), call.calling));
        delivered.setCalledDevice(named(new CalledDeviceID(), call.called));
        delivered.setNetworkCalledDevice(named(new ExtendedDeviceID(), call.called));
        delivered.setCause(cause);
        delivered.setCallLinkageData(linkage(call));
        return delivered;
    }

    private EstablishedEvent established(Call call, String answering) {
        EstablishedEvent established = new EstablishedEvent();
        established.setEstablishedConnection(connection(call.id, answering));
        established.setAnsweringDevice(named(new SubjectDeviceID(), answering));
        established.setCallingDevice(named(new ExtendedDeviceID(), call.calling));
        established.setCalledDevice(named(new CalledDeviceID(), call.called));
        established.setCallLinkageData(linkage(call));
        return established;
    }
}
