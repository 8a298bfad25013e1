/*
 * Decides from a JTAPI call-control event whether a call is going through a hunt group and whether
 * the called agent should count as busy. The constructor records a snapshot of the event: its
 * cause, the caller's name, the alerting address, and the first hunt connection with its first
 * agent. isHuntCall reads only that snapshot. isCalledBusy also scans the calls held by
 * CallManager and may rewrite the wrapped CallEvent's extension and participants to the hunted
 * agent. The busy flags are instance fields that isCalledBusy updates, so repeated calls on one
 * handler can see values left by earlier calls.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter.huntgroup;

import com.cisco.jtapi.CiscoHuntConnectionImpl;
import com.cisco.jtapi.extensions.CiscoCall;
import com.cisco.jtapi.extensions.CiscoConnection;
import com.cisco.jtapi.extensions.CiscoHuntConnection;
import com.evbenex.tcc.manager.CallManager;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.Connection;
import javax.telephony.callcontrol.events.CallCtlCallEv;
import javax.telephony.callcontrol.events.CallCtlConnAlertingEv;
import javax.telephony.events.CallEv;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HuntGroupHandler {

    private static final Logger logger = LoggerFactory.getLogger(HuntGroupHandler.class);

    /**
     * Wrapped event returned by getCallEvent; isCalledBusy may change its extension and
     * participants.
     */
    private final CallEvent<Call> callEvent;

    /**
     * Read once at construction; when it is null, isCalledBusy answers busy whatever the hunt
     * state is.
     */
    private final String connectionId;

    private final int causeControl;

    private String clientAddress;

    private String huntedAgentNumber;

    private String huntMemberName;

    /**
     * Address name of the alerting connection. It is empty when an alerting event has no
     * connection or address, and null for every other event type; in both cases isCalledBusy skips
     * its hunt checks.
     */
    private String alerting;

    private boolean isHuntConnectionPresent;

    /**
     * Stays false until isCalledBusy finds a matching active call; when none is found it keeps its
     * last value.
     */
    private boolean isAgentBusyDueToHuntConnection;

    /**
     * Set inside isCalledBusy for the first active call containing the extension: true when none
     * of that call's participants is the caller.
     */
    private boolean isAgentBusy;

    public HuntGroupHandler(CallCtlCallEv callEv, CallEvent<Call> callEvent) {
        causeControl = callEv.getCallControlCause();
        this.callEvent = callEvent;
        connectionId = this.callEvent.getPhoneSystemConnectionId();

        Address callingAddress = callEv.getCallingAddress();
        if (callingAddress != null) {
            clientAddress = callingAddress.getName();
        }

        if (callEv instanceof CallCtlConnAlertingEv) {
            CallCtlConnAlertingEv ev = (CallCtlConnAlertingEv) callEv;
            alerting = Optional.ofNullable(ev.getConnection())
                               .map(Connection::getAddress)
                               .map(Address::getName)
                               .orElse("");
        }

        Optional<Connection[]> optionalConnections = Stream.of(callEv)
                                                           .map(CallEv::getCall)
                                                           .filter(Objects::nonNull)
                                                           .map(Call::getConnections)
                                                           .filter(Objects::nonNull)
                                                           .findAny();
        if (optionalConnections.isPresent()) {
            List<CiscoHuntConnection> huntConnections = getCiscoHuntConnections(optionalConnections.get());
            isHuntConnectionPresent = !huntConnections.isEmpty();
            if (isHuntConnectionPresent) {
                // Only the first hunt connection is examined, and its address name becomes the
                // hunt member name.
                CiscoHuntConnectionImpl ciscoHuntConnection = (CiscoHuntConnectionImpl) huntConnections.stream().findFirst().get();
                huntMemberName = ciscoHuntConnection.getAddress().getName();

                logger.debug("Hunt connection found: {}", huntMemberName);
                Optional<CiscoConnection[]> agentConnectionsOpt = Optional
                        .of(ciscoHuntConnection)
                        .map(CiscoHuntConnection::getAgentConnections);
                // Starts as the hunt member name and is replaced by the address name of the first
                // agent connection when the hunt connection has one.
                huntedAgentNumber = huntMemberName;
                if (agentConnectionsOpt.isPresent()) {
                    CiscoConnection[] agentConnections = agentConnectionsOpt.get();
                    if (Arrays.stream(agentConnections)
                              .findAny()
                              .isPresent()) {
                        CiscoConnection huntAgentConnection = Arrays.stream(agentConnections).findFirst().get();
                        huntedAgentNumber = huntAgentConnection.getAddress().getName();
                    }
                }
            }

        }

    }

    /**
     * True only when the constructor found a hunt connection and the event's cause was
     * CAUSE_NORMAL.
     */
    public boolean isHuntCall() {
        return isHuntConnectionPresent && causeControl == CallEv.CAUSE_NORMAL;
    }

    public boolean isCalledBusy(String extensionNumber) {

        // Needs both an alerting address and a caller; otherwise the result depends only on the
        // connection id and the flag's earlier value.
        if (StringUtils.isNotEmpty(alerting) && StringUtils.isNotEmpty(clientAddress)) {
            // activeTenfoldCalls already keeps only Cisco calls, so findAny takes the first active
            // call with the extension, and the peek sets isAgentBusy for that call before its
            // connections are checked.
            activeTenfoldCalls()
                    .stream()
                    .filter(findParticipant(extensionNumber))
                    .peek(t -> isAgentBusy = t.getParticipants()
                                              .stream()
                                              .noneMatch(p -> p.getNumber()
                                                               .equals(clientAddress)))
                    .map(TenfoldCall::getCall)
                    .filter(t -> t
                            instanceof CiscoCall)
                    .map(t -> ((CiscoCall) t).getConnections()).findAny()
                    .ifPresent(connections -> {
                        List<CiscoHuntConnection> huntConnections = getCiscoHuntConnections(connections);
                        // Busy because of the hunt only when that call has hunt connections, each
                        // of them is the hunt member seen at construction, and the agent is
                        // talking with someone other than the caller.
                        isAgentBusyDueToHuntConnection = !huntConnections.isEmpty() && huntConnections.stream()
                                                                                                      .allMatch(huntConnection -> isAgentBusy &&
                                                                                                                                  huntConnection
                                                                                                                                          .getAddress()
                                                                                                                                          .getName()
                                                                                                                                          .equals(huntMemberName));
                    });

            // When the number being checked is the caller itself and not the alerting address, it
            // is reported as not busy.
            if (isAgentBusyDueToHuntConnection && !alerting.equals(extensionNumber) && extensionNumber.equals(clientAddress)) {
                return false;
            }

            // Redirects the event to the hunted agent: the extension becomes that agent, the
            // checked number is replaced by the agent in the participants, and busy state is
            // recomputed for the agent. The recursive call cannot reach this branch again because
            // huntedAgentNumber then equals its extension; for example, checking 1001 with hunted
            // agent 1002 recurses once, on 1002.
            if (isAgentBusyDueToHuntConnection && !huntedAgentNumber.equals(extensionNumber)) {
                callEvent.setExtension(Ccm.Extension.newBuilder().setNumber(huntedAgentNumber).build());
                Collection<String> participantsStrings = callEvent.getParticipantsStrings();
                participantsStrings.removeIf(s -> s.equals(extensionNumber));
                participantsStrings.add(huntedAgentNumber);
                callEvent.setParticipants(participantsStrings);
                isAgentBusyDueToHuntConnection = isCalledBusy(huntedAgentNumber);
            }

        }
        if (connectionId == null) {
            return true;
        } else {
            return isAgentBusyDueToHuntConnection;
        }
    }

    /**
     * Keeps only the Cisco hunt connections, in array order; an empty array gives an empty list.
     */
    private List<CiscoHuntConnection> getCiscoHuntConnections(Connection[] connections) {
        return Arrays.stream(connections)
                     .filter(c -> c instanceof CiscoHuntConnection)
                     .map(c -> (CiscoHuntConnection) c)
                     .collect(Collectors.toList());
    }

    /**
     * Each call to this getter also marks the event as a hunt call.
     */
    public CallEvent<Call> getCallEvent() {
        callEvent.setHuntCall(true);
        return callEvent;
    }

    /**
     * Matches a call when any participant's number equals the extension exactly.
     */
    private Predicate<TenfoldCall<?>> findParticipant(String extensionNumber) {
        return t -> t.getParticipants()
                     .stream()
                     .anyMatch(p -> p.getNumber()
                                     .equals(extensionNumber));
    }

    /**
     * Keeps the CallManager calls that are backed by a CiscoCall, have status Held or Connected,
     * and whose JTAPI state is ACTIVE.
     */
    private List<TenfoldCall<?>> activeTenfoldCalls() {
        return CallManager.getInstance().findAllCalls().stream()
                          .filter(t -> t
                                  .getCall()
                                  instanceof CiscoCall)
                          .filter(t -> t.getStatus().equals(CallEvent.PSCallStatus.Held) || t.getStatus()
                                                                                            .equals(CallEvent.PSCallStatus.Connected))
                          .filter(tenfoldCall1 -> {
                                        CiscoCall call = (CiscoCall) tenfoldCall1.getCall();
                                        return call.getState() == Call.ACTIVE;
                                    }
                          ).map(t -> t).collect(Collectors.toList());
    }

}
