/*
 * Works out how a Cisco consult call relates to the call it was started from. It yields either the
 * parent's connection id, stored in the event meta under "parentConnectionId", or the parent
 * call's two participant numbers, confirmed by a CallManager lookup. linkByConnectionId wraps
 * findParentConnectionId and contains its failures. findParentCallParticipants reaches the parent
 * call through the consulting terminal connection and puts the first agent in place of a hunt
 * address. It then tries up to four CallManager lookups. findParentCall runs the same lookup on
 * two given addresses, trying both orders but without hunt handling or reformatting.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter;

import com.cisco.jtapi.extensions.CiscoCall;
import com.cisco.jtapi.extensions.CiscoConnection;
import com.cisco.jtapi.extensions.CiscoConnectionID;
import com.cisco.jtapi.extensions.CiscoConsultCall;
import com.cisco.jtapi.extensions.CiscoHuntConnection;
import com.evbenex.tcc.manager.CallManager;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.Connection;
import javax.telephony.TerminalConnection;
import javax.telephony.events.CallEv;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParentCallFinder {
    private static final Logger logger = LoggerFactory.getLogger(ParentCallFinder.class);
    /**
     * Used only to label log messages for this finder instance.
     */
    private final String extension;

    public ParentCallFinder(String extension) {
        this.extension = extension;
    }

    /**
     * Adds "parentConnectionId" to the event meta only when an id is found. Any exception from the
     * JTAPI accessors or casts below is logged with the extension and not rethrown, so the event
     * is then left without that entry.
     */
    public void linkByConnectionId(CallEvent<?> callEvent, CallEv ciscoEvent) {
        try {
            logger.debug("Try to find parent connection id for event: {}", callEvent);

            Optional<String> parentConnectionId = findParentConnectionId(callEvent, ciscoEvent);
            parentConnectionId.ifPresent(s -> callEvent.addToMeta("parentConnectionId", s));
        } catch (Exception exception) {
            logger.error("Exception while trying to link parent by connection id ({})", extension, exception);
        }
    }

    private Optional<String> findParentConnectionId(CallEvent<?> callEvent, CallEv ciscoEvent) {
        logger.debug("Finding parent connection id for event for extension: {} - cause: {}, metacode: {}", this.extension, ciscoEvent.getCause(), ciscoEvent.getMetaCode());
        // Only consult calls have a parent here; any other call type ends the search with an empty
        // result.
        CiscoConsultCall ciscoConsultCall = ciscoEvent.getCall() instanceof CiscoConsultCall ? (CiscoConsultCall)ciscoEvent.getCall(): null;

        if (ciscoConsultCall == null) {
            logger.info("CiscoConsultCall is null - returning Optional.empty.");
            return Optional.empty();
        }

        // First choice is the connection id of the connection behind the consulting terminal
        // connection, as a decimal string. A null at any step of the chain leaves this empty and
        // falls through to the connection scan.
        Optional<String> consultConnectionId = Optional.ofNullable(ciscoConsultCall.getConsultingTerminalConnection())
                .map(TerminalConnection::getConnection)
                .map(connection -> (CiscoConnection) connection)
                .map(CiscoConnection::getConnectionID)
                .map(CiscoConnectionID::intValue)
                .map(Object::toString);

        if (consultConnectionId.isPresent()) {
            logger.info("Consult connection id is present - returning connectionId: {}", consultConnectionId.get());
            return consultConnectionId;
        }
        
        Connection[] connections = ciscoConsultCall.getConnections();

        // The fallback scan runs only for a Ringing, Inbound event on a call with at least three
        // connections. The other two branches just log why nothing is searched and return empty.
        if (connections != null && connections.length >= 3 && callEvent.getStatus() == CallEvent.PSCallStatus.Ringing && callEvent.getDirection() == CallEvent.PSCallDirection.Inbound) {
            logger.info("Connections.length equal or more than 3 {}", extension);
            Address callingAddress = ciscoConsultCall.getCallingAddress();

            if (callingAddress == null) {
                return Optional.empty();
            }

            // Picks a connection that is CONNECTED or DISCONNECTED, has an address, is not on the
            // calling address and is not the event's own connection. For example, with A the
            // caller, B the event's own connection id 17 and C connected with id 42, the result is
            // "42". findAny gives no fixed choice among several matches.
            Optional<Connection> parentConnection = Arrays.stream(connections)
                    .filter(c -> c.getState() == Connection.CONNECTED || c.getState() == Connection.DISCONNECTED)
                    .filter(c -> c.getAddress() != null)
                    .filter(c -> !c.getAddress().getName().equals(callingAddress.getName()))
                    .filter(c -> c instanceof CiscoConnection)
                    .filter(c -> !Integer.toString(((CiscoConnection)c).getConnectionID().intValue())
                            .equals(callEvent.getPhoneSystemConnectionId()))
                    .findAny();

            if (parentConnection.isPresent()) {
                String parentConnectionId = Integer.toString(((CiscoConnection)parentConnection.get()).getConnectionID().intValue());
                logger.info("Found parent connection id {} for extension {}", parentConnection, extension);
                return Optional.of(parentConnectionId);
            }

            // Reached only when no connection qualified. Each connection's id, reason and states
            // are logged for diagnosis, and a failure on one connection is logged without stopping
            // the loop.
            for (Connection connection : connections) {
                try{
                    CiscoConnection cc = (CiscoConnection)connection;
                    logger.debug("Extension: {}, connection - {} - reason: {}, call control state: {}, state: {}, connection: {}",
                            extension, cc.getConnectionID().intValue(), cc.getReason(), cc.getCallControlState(), cc.getState(), cc);
                } catch (Exception exception) {
                    logger.error("Failed to get connection, ext: {}", extension, exception);
                }
            }

        } else if(connections != null && connections.length >= 3) {
            logger.info("Equal or more than 3 {} with status: {}", extension, callEvent.getStatus());
        } else {
            logger.info("Less than 3 {}", extension);
        }
        logger.info("Connection id was not found - returning Optional.empty.");
        return Optional.empty();
    }

    /**
     * Returns the matched participant numbers in the order that found a CallManager call. When any
     * step fails it returns an empty collection, never null.
     */
    public Collection<String> findParentCallParticipants(CallEv callEv) {
        logger.debug("Finding parent parentCall for event.");
        Collection<String> parentParticipants = new ArrayList<>();

        CiscoConsultCall ciscoConsultCall = callEv.getCall() instanceof CiscoConsultCall ? (CiscoConsultCall)callEv.getCall(): null;
        if (ciscoConsultCall == null) {
            logger.debug("Skip find parent parentCall. Reason: Event parentCall is not Cisco Consult Call");
            return parentParticipants;
        }

        // The parent is the call that owns the consulting terminal connection; it is null if any
        // link of that chain is missing.
        Call parentCall = Optional.ofNullable(ciscoConsultCall.getConsultingTerminalConnection())
                .map(TerminalConnection::getConnection)
                .map(Connection::getCall)
                .orElse(null);

        CiscoCall ciscoParentCall = parentCall instanceof CiscoCall ? (CiscoCall)parentCall : null;

        if (ciscoParentCall == null) {
            logger.debug("Skip find parent parentCall. Reason: Consult parentCall is not Cisco Call");
            return parentParticipants;
        }

        // Missing addresses become "" so that the emptiness check below rejects them.
        String callingAddress = Optional.ofNullable(ciscoParentCall.getCurrentCallingAddress()).map(Address::getName).orElse("");
        String calledAddress = Optional.ofNullable(ciscoParentCall.getCurrentCalledAddress()).map(Address::getName).orElse("");

        Connection[] connections = ciscoParentCall.getConnections();
        CiscoConnection[] huntAgentsConnections = null;

        if (connections != null) {
            List<CiscoHuntConnection> huntConnections = Arrays.stream(connections)
                    .filter(c -> c instanceof CiscoHuntConnection)
                    .map(c -> (CiscoHuntConnection) c)
                    .collect(Collectors.toList());

            // The first hunt connection's address is taken as the hunt member name. Whichever of
            // calling or called equals it is replaced by the first agent's address, with calling
            // checked first, so only one side is replaced. For example, calling "5000", hunt
            // "5000" and agent "2001" turn calling into "2001".
            if (!huntConnections.isEmpty()) {
                logger.debug("Hunt connections found!");
                CiscoHuntConnection ciscoHuntConnection = huntConnections.stream().findFirst().get();
                String huntMemberName = ciscoHuntConnection.getAddress().getName();
                huntAgentsConnections = ciscoHuntConnection.getAgentConnections();

                CiscoConnection huntAgentConnection = huntAgentsConnections == null ? null : Arrays.stream(huntAgentsConnections).findFirst().orElse(null);

                if (huntAgentConnection == null) {
                    logger.debug("Hunt connection has no agent connections.");
                } else if (callingAddress.equals(huntMemberName)) {
                    callingAddress = huntAgentConnection.getAddress().getName();
                } else if (calledAddress.equals(huntMemberName)) {
                    calledAddress = huntAgentConnection.getAddress().getName();
                }
            }
        }

        // Both sides are needed to build the two-extension lookup key.
        if (StringUtils.isEmpty(callingAddress) || StringUtils.isEmpty(calledAddress)) {
            logger.debug("Skip find parent parentCall. Reason: Consult parentCall not found addresses - calling address: {} - called address: {}", callingAddress, calledAddress);
            return parentParticipants;
        }

        Ccm.Extension calledExt = Ccm.Extension.newBuilder().setNumber(calledAddress).build();
        Ccm.Extension callingExt = Ccm.Extension.newBuilder().setNumber(callingAddress).build();

        logger.debug("Found consult parentCall addresses - calling address: {}, called address: {}. Finding parentCall by these extensions", callingExt, calledExt);

        // Lookups are tried in turn: called then calling, calling then called, then both orders
        // again with reformatted numbers. The first non-null result stops the sequence.
        Collection<Ccm.Extension> parentExtensions = Arrays.asList(calledExt, callingExt);
        TenfoldCall<?> callByExtensions = CallManager.getInstance().findCallByExtensions(parentExtensions);

        if (callByExtensions == null) {
            logger.debug("Finding parentCall by flipped extensions.");
            parentExtensions = Arrays.asList(callingExt, calledExt);
            callByExtensions = CallManager.getInstance().findCallByExtensions(parentExtensions);
        }

        if (callByExtensions == null) {
            logger.debug("Not found parent parentCall. Reformat phone numbers");
            String calledReformatted = TenfoldCall.formatPhoneNumber(calledAddress);
            String callingReformatted = TenfoldCall.formatPhoneNumber(callingAddress);

            logger.debug("Linking parent parentCall. Reformatted phone numbers: called from {} to {} and calling from {} to {}",
                    calledAddress, calledReformatted, callingAddress, callingReformatted);

            // calledExt and callingExt are reassigned so that the following flipped attempt also
            // uses the reformatted numbers.
            calledExt = Ccm.Extension.newBuilder().setNumber(calledReformatted).build();
            callingExt = Ccm.Extension.newBuilder().setNumber(callingReformatted).build();

            parentExtensions = Arrays.asList(calledExt, callingExt);
            callByExtensions = CallManager.getInstance().findCallByExtensions(parentExtensions);
        }

        if (callByExtensions == null) {
            logger.debug("Not found parent parentCall. Searching for parentCall by flipped reformatted extensions.");
            parentExtensions = Arrays.asList(callingExt, calledExt);
            callByExtensions = CallManager.getInstance().findCallByExtensions(parentExtensions);
        }

        if (callByExtensions == null) {
            logger.debug("Skip find parent parentCall. Reason: Not found Call in CallManager");
            return parentParticipants;
        }

        // Returns the numbers of the list that produced the match, in that order, so callers get
        // the matched and possibly reformatted form; the found call itself is not returned.
        return parentExtensions.stream().map(Ccm.Extension::getNumber).collect(Collectors.toList());
    }

    /**
     * Returns an empty list when either address is empty or neither order matches a call.
     */
    public Collection<String> findParentCall(String callingAddress, String calledAddress) {
        Collection<String> parentParticipants = new ArrayList<>();

        if (StringUtils.isEmpty(callingAddress) || StringUtils.isEmpty(calledAddress)) {
            logger.debug("Skip find parent call. Reason: Consult call not found addresses - calling address: {} - called address: {}", callingAddress, calledAddress);
            return parentParticipants;
        }

        Ccm.Extension calledExt = Ccm.Extension.newBuilder().setNumber(calledAddress).build();
        Ccm.Extension callingExt = Ccm.Extension.newBuilder().setNumber(callingAddress).build();

        Collection<Ccm.Extension> childExtensions = Arrays.asList(calledExt, callingExt);
        // parentExtensions starts as the first order so that the returned numbers follow whichever
        // order matched.
        Collection<Ccm.Extension> parentExtensions = childExtensions;
        TenfoldCall<?> callByExtensions = CallManager.getInstance().findCallByExtensions(childExtensions);

        if (callByExtensions == null) {
            parentExtensions = Arrays.asList(callingExt, calledExt);
            callByExtensions = CallManager.getInstance().findCallByExtensions(parentExtensions);
        }

        if (callByExtensions == null) {
            logger.debug("Skip find parent call. Reason: Not found Call in CallManager");
            return parentParticipants;
        }

        return parentExtensions.stream().map(Ccm.Extension::getNumber).collect(Collectors.toList());
    }
}
