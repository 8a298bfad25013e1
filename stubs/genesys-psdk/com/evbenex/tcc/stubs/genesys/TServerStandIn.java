// Stand-in for the Genesys T-Server (SIP Server), with the outbound contact server's desktop replies,
// running inside TCC's process. It holds the agents logged in on DNs and the calls between DNs, changes them
// on each request of a TServerProtocol client and sends the resulting T-Server events to the clients that
// registered the DNs concerned. The DNs, agent logins and routing targets come from the data file
// (ConfigStandIn). Numbers that are not DNs there are outside parties, which answer at once; outside callers
// ring in, and hang up, through TServerNetwork.
package com.evbenex.tcc.stubs.genesys;

import com.genesyslab.platform.applicationblocks.com.objects.CfgAgentGroup;
import com.genesyslab.platform.applicationblocks.com.objects.CfgAgentLogin;
import com.genesyslab.platform.applicationblocks.com.objects.CfgAgentLoginInfo;
import com.genesyslab.platform.applicationblocks.com.objects.CfgApplication;
import com.genesyslab.platform.applicationblocks.com.objects.CfgDN;
import com.genesyslab.platform.applicationblocks.com.objects.CfgPerson;
import com.genesyslab.platform.applicationblocks.com.objects.CfgPlace;
import com.genesyslab.platform.applicationblocks.com.objects.CfgPlaceGroup;
import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.collections.KeyValuePair;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.commons.protocol.ProtocolException;
import com.genesyslab.platform.configuration.protocol.types.CfgAppType;
import com.genesyslab.platform.configuration.protocol.types.CfgDNType;
import com.genesyslab.platform.voice.protocol.ConnectionId;
import com.genesyslab.platform.voice.protocol.TServerProtocol;
import com.genesyslab.platform.voice.protocol.tserver.AgentWorkMode;
import com.genesyslab.platform.voice.protocol.tserver.CallState;
import com.genesyslab.platform.voice.protocol.tserver.CallType;
import com.genesyslab.platform.voice.protocol.tserver.CommonProperties;
import com.genesyslab.platform.voice.protocol.tserver.DNRole;
import com.genesyslab.platform.voice.protocol.tserver.MergeType;
import com.genesyslab.platform.voice.protocol.tserver.TServerEvent;
import com.genesyslab.platform.voice.protocol.tserver.events.EventAddressInfo;
import com.genesyslab.platform.voice.protocol.tserver.events.EventAgentLogin;
import com.genesyslab.platform.voice.protocol.tserver.events.EventAgentLogout;
import com.genesyslab.platform.voice.protocol.tserver.events.EventAgentNotReady;
import com.genesyslab.platform.voice.protocol.tserver.events.EventAgentReady;
import com.genesyslab.platform.voice.protocol.tserver.events.EventAttachedDataChanged;
import com.genesyslab.platform.voice.protocol.tserver.events.EventDNDOn;
import com.genesyslab.platform.voice.protocol.tserver.events.EventDialing;
import com.genesyslab.platform.voice.protocol.tserver.events.EventError;
import com.genesyslab.platform.voice.protocol.tserver.events.EventEstablished;
import com.genesyslab.platform.voice.protocol.tserver.events.EventLinkConnected;
import com.genesyslab.platform.voice.protocol.tserver.events.EventPartyChanged;
import com.genesyslab.platform.voice.protocol.tserver.events.EventPartyDeleted;
import com.genesyslab.platform.voice.protocol.tserver.events.EventPartyInfo;
import com.genesyslab.platform.voice.protocol.tserver.events.EventRegistered;
import com.genesyslab.platform.voice.protocol.tserver.events.EventReleased;
import com.genesyslab.platform.voice.protocol.tserver.events.EventRinging;
import com.genesyslab.platform.voice.protocol.tserver.events.EventUserEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The process shares one instance, and each public method is synchronized on it. Every request,
 * and every call from the outside network, clears the emitted list, changes the agent and call
 * maps, queues events through emit, and then hands them to send. send gives each event to the
 * clients that registered its ThisDN. The switch, the media and the outbound contact server are
 * only imitated: state lives in these maps and nothing carries voice.
 */
public final class TServerStandIn {
    private static final TServerStandIn INSTANCE = new TServerStandIn();

    /** AgentStatus values of EventAddressInfo's extensions. */
    private static final int LOGGED_OUT = 0;
    private static final int READY = 2;
    private static final int NOT_READY = 3;
    private static final int AFTER_CALL_WORK = 4;

    private final Map<TServerProtocol, Set<String>> clients = new LinkedHashMap<>();
    private final Map<String, Agent> agents = new HashMap<>();
    private final Set<String> doNotDisturb = new HashSet<>();
    private final Map<ConnectionId, Call> calls = new LinkedHashMap<>();
    private final Map<String, Integer> previewRecordsTaken = new HashMap<>();
    private final List<TServerEvent> emitted = new ArrayList<>();
    private long lastConnectionId = System.currentTimeMillis();
    private int sequence;

    private static final class Agent {
        final String agentId;
        int status;
        AgentWorkMode workMode;
        KeyValueCollection reasons = new KeyValueCollection();

        Agent(String agentId, int status, AgentWorkMode workMode) {
            this.agentId = agentId;
            this.status = status;
            this.workMode = workMode;
        }
    }

    private static final class Party {
        final String number;
        final boolean internal;
        DNRole role;
        String state;

        Party(String number, boolean internal, DNRole role, String state) {
            this.number = number;
            this.internal = internal;
            this.role = role;
            this.state = state;
        }
    }

    private static final class Call {
        final ConnectionId id;
        CallType type;
        String ani;
        String dnis;
        String queue;
        ConnectionId transferConnId;
        final List<Party> parties = new ArrayList<>();
        final KeyValueCollection userData = new KeyValueCollection();

        Call(ConnectionId id, CallType type) {
            this.id = id;
            this.type = type;
        }
    }

    /** A request the T-Server refuses; answered with EventError. */
    private static final class Refused extends RuntimeException {
        Refused(String message) {
            super(message);
        }
    }

    private TServerStandIn() {
    }

    public static TServerStandIn get() {
        return INSTANCE;
    }

    public synchronized void connect(TServerProtocol client, String clientPassword) throws ProtocolException {
        JsonElement password = ConfigStandIn.current().settings("tserver").get("clientPassword");
        if (password != null && !password.getAsString().equals(clientPassword)) {
            throw new ProtocolException("T-Server refused client " + client.getClientName() + ": wrong client password");
        }
        clients.put(client, new HashSet<>());
        TServerNetwork.listen(client.getEndpoint());
    }

    public synchronized void linkConnected(TServerProtocol client) {
        client.deliver(new EventLinkConnected());
    }

    public synchronized void disconnect(TServerProtocol client) {
        clients.remove(client);
    }

    /** Handles a request: changes the state, sends the events and returns the response. */
    public synchronized Message request(TServerProtocol client, Message request) {
        emitted.clear();
        TServerEvent response;
        try {
            response = handle(client, request);
        } catch (Refused e) {
            emitted.clear();
            response = new EventError();
            response.setMessageAttribute("ThisDN", request.getMessageAttribute("ThisDN"));
            response.setMessageAttribute("ErrorMessage", e.getMessage());
        }
        if (!send(client, response) && client.isCopyResponse()) {
            client.deliver(response);
        }
        return response;
    }

    /** Sends the emitted events to the clients that registered their DNs; the response only to its client. */
    private boolean send(TServerProtocol client, TServerEvent response) {
        boolean responseSent = false;
        for (TServerEvent event : emitted) {
            for (Map.Entry<TServerProtocol, Set<String>> entry : clients.entrySet()) {
                TServerProtocol receiver = entry.getKey();
                if (receiver == client && event == response) {
                    responseSent = true;
                    if (client.isCopyResponse()) {
                        client.deliver(event);
                    }
                } else if (entry.getValue().contains(event.getThisDN())) {
                    receiver.deliver(event);
                }
            }
        }
        return responseSent;
    }

    // ---- the outside network (TServerNetwork)

    /** A call from an outside number to a DN, routing point or queue; returns its connection id. */
    public synchronized String inboundCall(String from, String to) {
        emitted.clear();
        requireDn(to);
        Call call = newCall(CallType.Inbound);
        call.ani = from;
        call.dnis = to;
        Party origin = new Party(from, false, DNRole.RoleOrigination, "Dialing");
        call.parties.add(origin);
        announce(call, origin, arrive(call, to));
        send(null, null);
        return call.id.toString();
    }

    /** An outside party of a call hangs up. */
    public synchronized void outsideRelease(String connId, String number) {
        emitted.clear();
        Call call = call(new ConnectionId(connId));
        Party party = party(call, number);
        if (party.internal) {
            throw new Refused(number + " is not an outside party");
        }
        release(call, party);
        send(null, null);
    }

    /** The calls with their parties, and the agents logged in, for GET /calls and GET /agents. */
    public synchronized JsonArray describe(boolean ofCalls) {
        JsonArray list = new JsonArray();
        if (ofCalls) {
            for (Call call : calls.values()) {
                JsonObject item = new JsonObject();
                item.addProperty("connId", call.id.toString());
                item.addProperty("type", String.valueOf(call.type));
                item.addProperty("ani", call.ani);
                item.addProperty("dnis", call.dnis);
                JsonArray parties = new JsonArray();
                for (Party party : call.parties) {
                    JsonObject member = new JsonObject();
                    member.addProperty("number", party.number);
                    member.addProperty("state", party.state);
                    member.addProperty("role", String.valueOf(party.role));
                    parties.add(member);
                }
                item.add("parties", parties);
                list.add(item);
            }
        } else {
            agents.forEach((dn, agent) -> {
                JsonObject item = new JsonObject();
                item.addProperty("dn", dn);
                item.addProperty("agentId", agent.agentId);
                item.addProperty("status", agent.status == READY ? "Ready" : agent.status == AFTER_CALL_WORK
                        ? "AfterCallWork" : "NotReady");
                item.addProperty("dnd", doNotDisturb.contains(dn));
                item.addProperty("reasons", agent.reasons.toString());
                list.add(item);
            });
        }
        return list;
    }

    private TServerEvent handle(TServerProtocol client, Message request) {
        String dn = (String) request.getMessageAttribute("ThisDN");
        ConnectionId connId = (ConnectionId) request.getMessageAttribute("ConnID");
        String otherDn = (String) request.getMessageAttribute("OtherDN");
        KeyValueCollection userData = (KeyValueCollection) request.getMessageAttribute("UserData");
        switch (request.messageName()) {
            case "RequestRegisterAddress":
                requireDn(dn);
                clients.get(client).add(dn);
                return emit(agentEvent(new EventRegistered(), dn));
            case "RequestUnregisterAddress":
                clients.get(client).remove(dn);
                return agentEvent(new TServerEvent("EventUnregistered", 53), dn);
            case "RequestQueryAddress":
                requireDn(dn);
                return addressInfo(dn);
            case "RequestQueryCall": {
                Call call = call(connId);
                return callEvent(new EventPartyInfo(), call, party(call, dn));
            }
            case "RequestQueryServer":
                return serverInfo();
            // The masks are ignored. Every emitted event about a registered DN reaches the client,
            // whereas a real T-Server passes on only the events the client's input mask selects.
            case "RequestSetInputMask":
            case "RequestStartCallMonitoring":
            case "RequestTransactionMonitoring":
                return ack(dn);
            case "RequestAgentLogin":
                return agentLogin(dn, request);
            case "RequestAgentLogout": {
                requireAgent(dn);
                TServerEvent loggedOut = agentEvent(new EventAgentLogout(), dn);
                agents.remove(dn);
                return emit(loggedOut);
            }
            case "RequestAgentReady":
            case "RequestAgentNotReady":
                return agentState(dn, request);
            case "RequestSetDNDOn":
                requireDn(dn);
                doNotDisturb.add(dn);
                return emit(agentEvent(new EventDNDOn(), dn));
            case "RequestSetDNDOff":
                requireDn(dn);
                doNotDisturb.remove(dn);
                return emit(agentEvent(new TServerEvent("EventDNDOff", 78), dn));
            case "RequestMakeCall":
                return makeCall(dn, otherDn, userData);
            case "RequestAnswerCall":
                return answer(call(connId), dn);
            case "RequestHoldCall":
                return changeState(call(connId), dn, "Established", "Held", "EventHeld", 71);
            case "RequestRetrieveCall":
                return changeState(call(connId), dn, "Held", "Established", "EventRetrieved", 72);
            case "RequestReleaseCall": {
                Call call = call(connId);
                return release(call, party(call, dn));
            }
            case "RequestInitiateTransfer":
            case "RequestInitiateConference":
                return consult(call(connId), dn, otherDn, userData);
            case "RequestCompleteTransfer":
                return completeTransfer(call(connId), call((ConnectionId) request.getMessageAttribute("TransferConnID")), dn);
            case "RequestCompleteConference":
                return completeConference(call(connId),
                        call((ConnectionId) request.getMessageAttribute("ConferenceConnID")), dn);
            case "RequestMergeCalls": {
                Call consult = call((ConnectionId) request.getMessageAttribute("TransferConnID"));
                return request.getMessageAttribute("MergeType") == MergeType.ForTransfer
                        ? completeTransfer(call(connId), consult, dn) : completeConference(call(connId), consult, dn);
            }
            case "RequestSingleStepTransfer":
            case "RequestMuteTransfer":
            case "RequestRouteCall":
                return singleStepTransfer(call(connId), dn, otherDn, userData);
            case "RequestSingleStepConference":
                return singleStepConference(call(connId), dn, otherDn);
            // Nothing is muted; the request is only acknowledged once the call has at least three
            // parties.
            case "RequestSetMuteOn":
            case "RequestSetMuteOff": {
                Call call = call(connId);
                party(call, dn);
                if (call.parties.size() < 3) {
                    throw new Refused("Mute is only available in a conference");
                }
                return ack(dn);
            }
            // The digits go nowhere, and the request is only acknowledged. On a real switch they
            // are played into the call.
            case "RequestSendDtmf": {
                Call call = call(connId);
                if (!party(call, dn).state.equals("Established")) {
                    throw new Refused("DN " + dn + " is not talking on the call");
                }
                return ack(dn);
            }
            case "RequestUpdateUserData": {
                Call call = call(connId);
                party(call, dn);
                return updateUserData(call, dn, userData);
            }
            case "RequestDistributeUserEvent":
                return distributeUserEvent((String) request.getMessageAttribute("CommunicationDN"),
                        (CommonProperties) request.getMessageAttribute("UserEvent"));
            case "RequestPrivateService":
                return recording(call(connId), dn, (Integer) request.getMessageAttribute("PrivateMsgID"));
            default:
                throw new Refused("Request not supported: " + request.messageName());
        }
    }

    // ---- agents

    private TServerEvent agentLogin(String dn, Message request) {
        CfgDN cfgDn = requireDn(dn);
        String agentId = (String) request.getMessageAttribute("AgentID");
        CfgAgentLogin login = ConfigStandIn.current().all(CfgPerson.class).stream()
                .filter(person -> person.getAgentInfo() != null)
                .flatMap(person -> person.getAgentInfo().getAgentLogins().stream()).map(CfgAgentLoginInfo::getAgentLogin)
                .filter(candidate -> candidate.getLoginCode().equals(agentId)
                        && Objects.equals(candidate.getSwitchDBID(), cfgDn.getSwitchDBID()))
                .findFirst().orElseThrow(() -> new Refused("Invalid agent ID " + agentId));
        String password = (String) request.getMessageAttribute("Password");
        if (login.getPassword() != null && !login.getPassword().isEmpty() && !login.getPassword().equals(password)) {
            throw new Refused("Invalid password");
        }
        if (agents.containsKey(dn)) {
            throw new Refused("Agent is already logged in");
        }
        if (agents.values().stream().anyMatch(agent -> agent.agentId.equals(agentId))) {
            throw new Refused("Sign-in number is already active at another console");
        }
        AgentWorkMode workMode = (AgentWorkMode) request.getMessageAttribute("AgentWorkMode");
        agents.put(dn, new Agent(agentId, workMode == AgentWorkMode.AutoIn ? READY : NOT_READY, workMode));
        TServerEvent loggedIn = agentEvent(new EventAgentLogin(), dn);
        loggedIn.setMessageAttribute("ThisQueue", request.getMessageAttribute("ThisQueue"));
        return emit(loggedIn);
    }

    private TServerEvent agentState(String dn, Message request) {
        Agent agent = requireAgent(dn);
        AgentWorkMode workMode = (AgentWorkMode) request.getMessageAttribute("AgentWorkMode");
        KeyValueCollection reasons = (KeyValueCollection) request.getMessageAttribute("Reasons");
        boolean ready = request.messageName().equals("RequestAgentReady");
        agent.status = ready ? READY : workMode == AgentWorkMode.AfterCallWork ? AFTER_CALL_WORK : NOT_READY;
        agent.workMode = workMode == null ? AgentWorkMode.Unknown : workMode;
        agent.reasons = reasons == null ? new KeyValueCollection() : reasons;
        return emit(agentEvent(ready ? new EventAgentReady() : new EventAgentNotReady(), dn));
    }

    private TServerEvent addressInfo(String dn) {
        TServerEvent info = agentEvent(new EventAddressInfo(), dn);
        Agent agent = agents.get(dn);
        KeyValueCollection extensions = new KeyValueCollection();
        extensions.addInt("AgentStatus", agent == null ? LOGGED_OUT : agent.status);
        extensions.addInt("dnd", doNotDisturb.contains(dn) ? 1 : 0);
        info.setMessageAttribute("Extensions", extensions);
        return info;
    }

    /** An event about a DN, with the agent logged in on it. */
    private TServerEvent agentEvent(TServerEvent event, String dn) {
        event.setMessageAttribute("ThisDN", dn);
        event.setMessageAttribute("EventSequenceNumber", ++sequence);
        Agent agent = agents.get(dn);
        if (agent != null) {
            event.setMessageAttribute("AgentID", agent.agentId);
            event.setMessageAttribute("AgentWorkMode", agent.workMode);
            event.setMessageAttribute("Reasons", copy(agent.reasons));
        }
        return event;
    }

    private Agent requireAgent(String dn) {
        requireDn(dn);
        Agent agent = agents.get(dn);
        if (agent == null) {
            throw new Refused("No agent is logged in on DN " + dn);
        }
        return agent;
    }

    private CfgDN requireDn(String dn) {
        CfgDN cfgDn = ConfigStandIn.current().find(CfgDN.class, "number", dn);
        if (cfgDn == null) {
            throw new Refused("Invalid DN " + dn);
        }
        return cfgDn;
    }

    // ---- calls

    private TServerEvent makeCall(String dn, String destination, KeyValueCollection userData) {
        requireDn(dn);
        Call call = newCall(CallType.Internal);
        call.ani = dn;
        call.dnis = destination;
        merge(call.userData, userData);
        Party origin = new Party(dn, true, DNRole.RoleOrigination, "Dialing");
        call.parties.add(origin);
        Party target = arrive(call, destination);
        if (!target.internal) {
            call.type = CallType.Outbound;
        }
        TServerEvent dialing = emit(callEvent(new EventDialing(), call, origin));
        announce(call, origin, target);
        return dialing;
    }

    private TServerEvent consult(Call call, String dn, String destination, KeyValueCollection userData) {
        Party party = party(call, dn);
        if (party.state.equals("Established")) {
            party.state = "Held";
            emit(callEvent(new TServerEvent("EventHeld", 71), call, party));
        }
        Call consult = newCall(CallType.Consult);
        consult.transferConnId = call.id;
        consult.ani = dn;
        consult.dnis = destination;
        merge(consult.userData, call.userData);
        merge(consult.userData, userData);
        Party origin = new Party(dn, true, DNRole.RoleOrigination, "Dialing");
        consult.parties.add(origin);
        Party target = arrive(consult, destination);
        TServerEvent dialing = emit(callEvent(new EventDialing(), consult, origin));
        announce(consult, origin, target);
        return dialing;
    }

    /** Adds the party reached at a number: a DN rings, a routing point or queue routes, an outside number answers. */
    private Party arrive(Call call, String number) {
        CfgDN dn = ConfigStandIn.current().find(CfgDN.class, "number", number);
        Party party;
        if (dn == null) {
            party = new Party(number, false, DNRole.RoleDestination, "Established");
        } else if (dn.getType() == CfgDNType.CFGRoutingPoint || dn.getType() == CfgDNType.CFGACDQueue) {
            String target = dn.getType() == CfgDNType.CFGRoutingPoint ? routeTarget(call) : huntGroupMember(dn);
            if (target != null && !target.equals(number)) {
                call.queue = number;
                return arrive(call, target);
            }
            party = new Party(number, true, DNRole.RoleDestination, "Queued");
        } else {
            party = new Party(number, true, DNRole.RoleDestination, "Ringing");
        }
        call.parties.add(party);
        if (call.parties.size() > 2) {
            call.parties.forEach(member -> member.role = DNRole.RoleConferenceMember);
        }
        return party;
    }

    /** Rings a DN that was reached, or, for an outside party that answered, tells the caller. */
    private void announce(Call call, Party caller, Party target) {
        if (target.internal && target.state.equals("Ringing")) {
            emit(callEvent(new EventRinging(), call, target));
        } else if (!target.internal && caller.state.equals("Dialing")) {
            caller.state = "Established";
            emit(callEvent(new EventEstablished(), call, caller));
        }
    }

    /** Where a routing point sends a call: the target the desktop put in the call's user data. */
    private String routeTarget(Call call) {
        String target = call.userData.getString("IW_RoutingBasedTargetId");
        String type = Objects.toString(call.userData.getString("IW_RoutingBasedTargetType"), "");
        ConfigStandIn config = ConfigStandIn.current();
        switch (type) {
            case "TypeAgent":
                return firstReady(config.all(CfgPerson.class).stream()
                        .filter(person -> person.getUserName().equalsIgnoreCase(target)).collect(Collectors.toList()), false);
            case "TypeAgentGroup": {
                CfgAgentGroup group = config.find(CfgAgentGroup.class, "name", target);
                return group == null ? null : firstReady(new ArrayList<>(group.getAgents()), true);
            }
            case "TypeSkill":
                return firstReady(config.all(CfgPerson.class).stream().filter(person -> person.getAgentInfo() != null
                        && person.getAgentInfo().getSkillLevels().stream()
                        .anyMatch(level -> level.getSkill() != null && level.getSkill().getName().equalsIgnoreCase(target)))
                        .collect(Collectors.toList()), true);
            default:
                return target;
        }
    }

    /** The DN where one of these persons is logged in (and, if asked, ready). */
    private String firstReady(List<CfgPerson> persons, boolean readyOnly) {
        Set<String> loginCodes = persons.stream().filter(person -> person.getAgentInfo() != null)
                .flatMap(person -> person.getAgentInfo().getAgentLogins().stream())
                .map(login -> login.getAgentLogin().getLoginCode()).collect(Collectors.toSet());
        return agents.entrySet().stream()
                .filter(entry -> loginCodes.contains(entry.getValue().agentId)
                        && (!readyOnly || entry.getValue().status == READY && !doNotDisturb.contains(entry.getKey())))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /** The first member (annex TServer/hg-members) of a hunt group queue with a ready agent. */
    private String huntGroupMember(CfgDN queue) {
        KeyValueCollection tserver = queue.getUserProperties().getList("TServer");
        String members = tserver == null ? null : tserver.getString("hg-members");
        if (members == null) {
            return null;
        }
        for (String member : members.split("[,;]")) {
            Agent agent = agents.get(member.trim());
            if (agent != null && agent.status == READY && !doNotDisturb.contains(member.trim())) {
                return member.trim();
            }
        }
        return null;
    }

    private TServerEvent answer(Call call, String dn) {
        Party party = party(call, dn);
        if (!party.state.equals("Ringing")) {
            throw new Refused("DN " + dn + " is not ringing on call " + call.id);
        }
        party.state = "Established";
        TServerEvent established = emit(callEvent(new EventEstablished(), call, party));
        for (Party other : call.parties) {
            if (other != party && other.state.equals("Dialing")) {
                other.state = "Established";
                emit(callEvent(new EventEstablished(), call, other));
            }
        }
        return established;
    }

    private TServerEvent changeState(Call call, String dn, String from, String to, String eventName, int eventId) {
        Party party = party(call, dn);
        if (!party.state.equals(from)) {
            throw new Refused("DN " + dn + " is " + party.state + " on call " + call.id + ", not " + from);
        }
        party.state = to;
        return emit(callEvent(new TServerEvent(eventName, eventId), call, party));
    }

    /** A party leaves; a call left with fewer than two parties ends. */
    private TServerEvent release(Call call, Party party) {
        call.parties.remove(party);
        TServerEvent released = emit(callEvent(new EventReleased(), call, party));
        if (call.parties.size() >= 2 && call.parties.stream().anyMatch(other -> other.internal)) {
            for (Party other : internal(call.parties)) {
                TServerEvent deleted = callEvent(new EventPartyDeleted(), call, other);
                deleted.setMessageAttribute("OtherDN", party.number);
                deleted.setMessageAttribute("OtherDNRole", DNRole.RoleDeletedParty);
                deleted.setMessageAttribute("ThirdPartyDN", party.number);
                deleted.setMessageAttribute("ThirdPartyDNRole", DNRole.RoleDeletedParty);
                emit(deleted);
            }
        } else {
            List<Party> left = new ArrayList<>(call.parties);
            call.parties.clear();
            calls.remove(call.id);
            for (Party other : internal(left)) {
                TServerEvent otherReleased = callEvent(new EventReleased(), call, other);
                otherReleased.setMessageAttribute("OtherDN", party.number);
                emit(otherReleased);
            }
        }
        return released;
    }

    private TServerEvent completeTransfer(Call call, Call consult, String dn) {
        Party held = party(call, dn);
        Party consulting = party(consult, dn);
        consult.parties.remove(consulting);
        emit(callEvent(new EventReleased(), consult, consulting));
        call.parties.remove(held);
        TServerEvent released = emit(callEvent(new EventReleased(), call, held));
        List<Party> original = new ArrayList<>(call.parties);
        List<Party> added = new ArrayList<>(consult.parties);
        calls.remove(consult.id);
        call.parties.addAll(added);
        if (call.parties.size() < 2) {
            call.parties.clear();
            calls.remove(call.id);
            return released;
        }
        for (Party party : internal(call.parties)) {
            TServerEvent changed = callEvent(new EventPartyChanged(), call, party);
            if (added.contains(party)) {
                changed.setMessageAttribute("PreviousConnID", consult.id);
                changed.setMessageAttribute("OtherDN", original.isEmpty() ? null : original.get(0).number);
            } else {
                changed.setMessageAttribute("OtherDN", added.isEmpty() ? null : added.get(0).number);
            }
            changed.setMessageAttribute("ThirdPartyDN", dn);
            changed.setMessageAttribute("ThirdPartyDNRole", DNRole.RoleTransferredBy);
            emit(changed);
        }
        return released;
    }

    private TServerEvent completeConference(Call call, Call consult, String dn) {
        Party member = party(call, dn);
        Party consulting = party(consult, dn);
        List<Party> original = new ArrayList<>(call.parties);
        consult.parties.remove(consulting);
        emit(callEvent(new EventReleased(), consult, consulting));
        calls.remove(consult.id);
        if (member.state.equals("Held")) {
            member.state = "Established";
            emit(callEvent(new TServerEvent("EventRetrieved", 72), call, member));
        }
        List<Party> added = new ArrayList<>(consult.parties);
        call.parties.addAll(added);
        call.parties.forEach(party -> party.role = DNRole.RoleConferenceMember);
        for (Party party : internal(added)) {
            TServerEvent changed = callEvent(new EventPartyChanged(), call, party);
            changed.setMessageAttribute("PreviousConnID", consult.id);
            changed.setMessageAttribute("OtherDN", dn);
            changed.setMessageAttribute("ThirdPartyDN", dn);
            changed.setMessageAttribute("ThirdPartyDNRole", DNRole.RoleConferencedBy);
            KeyValueCollection extensions = changed.getExtensions();
            extensions.addInt("NumOfOrigDNs", original.size());
            for (int i = 0; i < original.size(); i++) {
                extensions.addString("OrigDN-" + (i + 1), original.get(i).number);
            }
            emit(changed);
        }
        return partyAdded(call, original, added.isEmpty() ? null : added.get(0).number, dn);
    }

    private TServerEvent singleStepTransfer(Call call, String dn, String destination, KeyValueCollection userData) {
        Party leaving = party(call, dn);
        merge(call.userData, userData);
        call.parties.remove(leaving);
        TServerEvent released = callEvent(new EventReleased(), call, leaving);
        released.setMessageAttribute("ThirdPartyDN", destination);
        emit(released);
        if (call.parties.isEmpty()) {
            calls.remove(call.id);
            return released;
        }
        List<Party> staying = new ArrayList<>(call.parties);
        Party target = arrive(call, destination);
        if (target.internal && target.state.equals("Ringing")) {
            TServerEvent ringing = callEvent(new EventRinging(), call, target);
            ringing.setMessageAttribute("ThirdPartyDN", dn);
            ringing.setMessageAttribute("ThirdPartyDNRole", DNRole.RoleTransferredBy);
            emit(ringing);
        }
        for (Party party : internal(staying)) {
            TServerEvent changed = callEvent(new EventPartyChanged(), call, party);
            changed.setMessageAttribute("OtherDN", target.number);
            changed.setMessageAttribute("ThirdPartyDN", dn);
            changed.setMessageAttribute("ThirdPartyDNRole", DNRole.RoleTransferredBy);
            emit(changed);
        }
        return released;
    }

    private TServerEvent singleStepConference(Call call, String dn, String destination) {
        party(call, dn);
        List<Party> original = new ArrayList<>(call.parties);
        Party target = arrive(call, destination);
        if (target.internal && target.state.equals("Ringing")) {
            TServerEvent ringing = callEvent(new EventRinging(), call, target);
            ringing.setMessageAttribute("ThirdPartyDN", dn);
            ringing.setMessageAttribute("ThirdPartyDNRole", DNRole.RoleConferencedBy);
            emit(ringing);
        }
        return partyAdded(call, original, target.number, dn);
    }

    /** Tells the parties already on the call that one was added; returns the event for the DN that added it. */
    private TServerEvent partyAdded(Call call, List<Party> original, String addedNumber, String dn) {
        TServerEvent response = null;
        for (Party party : internal(original)) {
            TServerEvent added = callEvent(new TServerEvent("EventPartyAdded", 81), call, party);
            added.setMessageAttribute("OtherDN", addedNumber);
            added.setMessageAttribute("ThirdPartyDN", dn);
            added.setMessageAttribute("ThirdPartyDNRole", DNRole.RoleAddedBy);
            emit(added);
            if (party.number.equals(dn)) {
                response = added;
            }
        }
        return response;
    }

    private TServerEvent updateUserData(Call call, String dn, KeyValueCollection userData) {
        merge(call.userData, userData);
        TServerEvent response = null;
        for (Party party : internal(call.parties)) {
            TServerEvent changed = emit(callEvent(new EventAttachedDataChanged(), call, party));
            if (party.number.equals(dn)) {
                response = changed;
            }
        }
        return response;
    }

    /** Call recording private services: 3013 start, 3014 stop, 3015 pause, 3016 resume. */
    private TServerEvent recording(Call call, String dn, Integer service) {
        party(call, dn);
        Map<Integer, String> states = Map.of(3013, "on", 3014, "off", 3015, "paused", 3016, "on");
        if (!states.containsKey(service)) {
            throw new Refused("Private service not supported: " + service);
        }
        KeyValueCollection recording = new KeyValueCollection();
        recording.addString("GSIP_RECORD", states.get(service));
        if (service == 3013) {
            recording.addString("GSIP_REC_FN", call.id + "_" + dn);
        }
        updateUserData(call, dn, recording);
        return ack(dn);
    }

    private Call newCall(CallType type) {
        Call call = new Call(new ConnectionId(String.format("%016x", ++lastConnectionId)), type);
        calls.put(call.id, call);
        return call;
    }

    private Call call(ConnectionId connId) {
        Call call = connId == null ? null : calls.get(connId);
        if (call == null) {
            throw new Refused("Invalid connection ID " + connId);
        }
        return call;
    }

    private static Party party(Call call, String dn) {
        return call.parties.stream().filter(party -> party.number.equals(dn)).findFirst()
                .orElseThrow(() -> new Refused("DN " + dn + " is not on call " + call.id));
    }

    private static List<Party> internal(List<Party> parties) {
        return parties.stream().filter(party -> party.internal).collect(Collectors.toList());
    }

    /** An event about a call, for one of its parties. */
    private TServerEvent callEvent(TServerEvent event, Call call, Party to) {
        agentEvent(event, to.number);
        Party other = call.parties.stream().filter(party -> party != to).findFirst().orElse(null);
        if (other != null) {
            event.setMessageAttribute("OtherDN", other.number);
            event.setMessageAttribute("OtherDNRole", other.role);
        }
        event.setMessageAttribute("ThisDNRole", to.role);
        event.setMessageAttribute("ConnID", call.id);
        event.setMessageAttribute("TransferConnID", call.transferConnId);
        event.setMessageAttribute("CallType", call.type);
        event.setMessageAttribute("ANI", call.ani);
        event.setMessageAttribute("DNIS", call.dnis);
        event.setMessageAttribute("ThisQueue", call.queue);
        event.setMessageAttribute("UserData", copy(call.userData));
        event.setMessageAttribute("CallState", (call.parties.size() > 2 ? CallState.Conferenced : CallState.Ok).asInteger());
        KeyValueCollection extensions = new KeyValueCollection();
        if (call.parties.size() > 2) {
            for (int i = 0; i < call.parties.size(); i++) {
                extensions.addString("party-" + (i + 1), call.parties.get(i).number);
            }
        }
        event.setMessageAttribute("Extensions", extensions);
        return event;
    }

    // ---- user events and the outbound contact server's replies to desktop requests

    private TServerEvent distributeUserEvent(String dn, CommonProperties properties) {
        requireDn(dn);
        TServerEvent userEvent = agentEvent(new EventUserEvent(), dn);
        userEvent.setMessageAttribute("ConnID", properties.getConnID());
        userEvent.setMessageAttribute("UserData", properties.getUserData());
        userEvent.setMessageAttribute("UserEvent", properties.getUserEvent());
        emit(userEvent);
        KeyValueCollection data = properties.getUserData();
        String requestType = data == null ? null : data.getString("GSW_AGENT_REQ_TYPE");
        if ("CampaignStatusRequest".equals(requestType)) {
            campaignsOf(dn).forEach((campaign, group) -> emit(outboundEvent(dn, campaign, group, "Campaign"
                    + (campaign.has("status") ? campaign.get("status").getAsString() : "Loaded"))));
        } else if ("PreviewRecordRequest".equals(requestType)) {
            String name = data.getString("GSW_CAMPAIGN_NAME");
            campaignsOf(dn).forEach((campaign, group) -> {
                if (campaign.get("name").getAsString().equals(name)) {
                    emit(previewRecord(dn, campaign, group));
                }
            });
        }
        TServerEvent ack = new TServerEvent("EventACK", 138);
        ack.setMessageAttribute("ThisDN", dn);
        return ack;
    }

    /**
     * The campaigns (with the name of the group) worked by the agent logged in on the DN (agent group) or by the
     * DN's place (place group).
     */
    private Map<JsonObject, String> campaignsOf(String dn) {
        ConfigStandIn config = ConfigStandIn.current();
        Agent agent = agents.get(dn);
        Map<JsonObject, String> campaigns = new LinkedHashMap<>();
        for (JsonObject campaign : config.section("campaigns")) {
            for (JsonElement element : campaign.getAsJsonArray("groups")) {
                JsonObject group = element.getAsJsonObject();
                if (group.has("agentGroup") && agent != null) {
                    CfgAgentGroup agentGroup = config.find(CfgAgentGroup.class, "name", group.get("agentGroup").getAsString());
                    if (agentGroup != null && agentGroup.getAgents().stream().anyMatch(person -> person.getAgentInfo() != null
                            && person.getAgentInfo().getAgentLogins().stream()
                            .anyMatch(login -> login.getAgentLogin().getLoginCode().equals(agent.agentId)))) {
                        campaigns.put(campaign, agentGroup.getGroupInfo().getName());
                        break;
                    }
                } else if (group.has("placeGroup")) {
                    CfgPlaceGroup placeGroup = config.find(CfgPlaceGroup.class, "name", group.get("placeGroup").getAsString());
                    if (placeGroup != null && placeGroup.getPlaces().stream().map(CfgPlace::getDNs)
                            .anyMatch(dns -> dns.stream().anyMatch(cfgDn -> cfgDn.getNumber().equals(dn)))) {
                        campaigns.put(campaign, placeGroup.getGroupInfo().getName());
                        break;
                    }
                }
            }
        }
        return campaigns;
    }

    private TServerEvent outboundEvent(String dn, JsonObject campaign, String groupName, String userEvent) {
        TServerEvent event = agentEvent(new EventUserEvent(), dn);
        KeyValueCollection data = new KeyValueCollection();
        data.addString("GSW_USER_EVENT", userEvent);
        data.addString("GSW_CAMPAIGN_NAME", campaign.get("name").getAsString());
        data.addString("GSW_CAMPAIGN_MODE", campaign.has("mode") ? campaign.get("mode").getAsString() : "Preview");
        data.addString("GSW_CAMPAIGN_GROUP_NAME", groupName);
        ConfigStandIn.current().all(CfgApplication.class).stream().filter(app -> app.getType() == CfgAppType.CFGCMServer)
                .findFirst().ifPresent(ocs -> data.addInt("GSW_APPLICATION_ID", ocs.getDBID()));
        event.setMessageAttribute("UserData", data);
        return event;
    }

    /** The campaign's next record from the data file, or GSW_ERROR when all were taken. */
    private TServerEvent previewRecord(String dn, JsonObject campaign, String groupName) {
        String name = campaign.get("name").getAsString();
        List<JsonElement> records = new ArrayList<>();
        if (campaign.has("records")) {
            campaign.getAsJsonArray("records").forEach(records::add);
        }
        int taken = previewRecordsTaken.getOrDefault(name, 0);
        TServerEvent event = outboundEvent(dn, campaign, groupName, "PreviewRecord");
        KeyValueCollection data = event.getUserData();
        if (taken >= records.size()) {
            data.remove("GSW_USER_EVENT");
            data.addString("GSW_ERROR", "No Records Available");
            return event;
        }
        previewRecordsTaken.put(name, taken + 1);
        records.get(taken).getAsJsonObject().entrySet().forEach(field -> {
            JsonElement value = field.getValue();
            data.addObject(field.getKey(), value.getAsJsonPrimitive().isNumber() ? (Object) value.getAsInt() : value.getAsString());
        });
        return event;
    }

    // ---- helpers

    private TServerEvent serverInfo() {
        TServerEvent info = new TServerEvent("EventServerInfo", 90);
        KeyValueCollection extensions = new KeyValueCollection();
        extensions.addInt("calls", calls.size());
        extensions.addInt("agents-logged-in", agents.size());
        info.setMessageAttribute("Extensions", extensions);
        return info;
    }

    private static TServerEvent ack(String dn) {
        TServerEvent ack = new TServerEvent("EventACK", 138);
        ack.setMessageAttribute("ThisDN", dn);
        return ack;
    }

    private TServerEvent emit(TServerEvent event) {
        emitted.add(event);
        return event;
    }

    /** Adds the pairs to the target, replacing pairs with the same keys. */
    private static void merge(KeyValueCollection target, KeyValueCollection pairs) {
        if (pairs == null) {
            return;
        }
        for (Object item : pairs) {
            KeyValuePair pair = (KeyValuePair) item;
            target.remove(pair.getStringKey());
            target.addPair(pair);
        }
    }

    private static KeyValueCollection copy(KeyValueCollection source) {
        KeyValueCollection copy = new KeyValueCollection();
        merge(copy, source);
        return copy;
    }
}
