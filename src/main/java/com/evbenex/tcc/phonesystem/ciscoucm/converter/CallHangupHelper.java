/*
 * Ends a user's part in a Cisco UCM call through JTAPI by one of four means: leaving a three-party
 * consult conference, redirecting a still-ringing call to voicemail, dropping the call, or
 * disconnecting the user's own connection. hangup first tries a call-level path for non-conference
 * Cisco calls. A conference call, a non-Cisco call, or any exception on that path sends control to
 * a fallback that gathers connections from the call, then from the user's extension address, then
 * from the user's device terminal. The private helpers walk from a consult call to its first call
 * and choose between original and current party addresses, using the route-address filter built in
 * the constructor.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter;

import com.cisco.jtapi.extensions.CiscoCall;
import com.cisco.jtapi.extensions.CiscoConnection;
import com.cisco.jtapi.extensions.CiscoConsultCall;
import com.cisco.jtapi.extensions.CiscoPartyInfo;
import com.evbenex.tcc.phonesystem.UserInformationRetriever;
import com.evbenex.tcc.phonesystem.ciscoucm.JtapiClient;
import com.evbenex.tcc.tfcloud.Ccm;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.Connection;
import javax.telephony.InvalidArgumentException;
import javax.telephony.Terminal;
import javax.telephony.TerminalConnection;
import javax.telephony.callcontrol.CallControlCall;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallHangupHelper {

    private static final Logger logger = LoggerFactory.getLogger(CallHangupHelper.class);
    /**
     * JTAPI client used only in the fallback path, to look up the Address for an extension number
     * and the Terminal for a device name.
     */
    private final JtapiClient tapiClient;
    /**
     * Decides whether an original calling or called address is a route address, in which case the
     * helpers return the call's current address instead.
     */
    private final RoutableAddressCallEventsFilter callFilter;
    /**
     * Supplies the voicemail server, the per-extension voicemail number, the reachability check
     * and the redirect used when the user hangs up a call that is still ringing at their own
     * extension.
     */
    private final VoicemailHandler voicemailHandler;

    public CallHangupHelper(JtapiClient jtapiClient, VoicemailHandler voicemailHandler) {
        this.tapiClient = jtapiClient;
        this.callFilter = new RoutableAddressCallEventsFilter();
        this.voicemailHandler = voicemailHandler;
    }

    /**
     * Works in stages, and each stage returns as soon as it acts. Control reaches the
     * connection-lookup stages below only when the call-level stage does not apply or throws.
     * Those stages end by dropping the whole call if nothing more specific worked.
     */
    public void hangup(Call callHandle, Ccm.User user) {
        logger.info("Hangup call for Cisco UCM for call: {}. Call Hangup by: {}", callHandle, user);

        if (callHandle instanceof CiscoCall) {
            CiscoCall callControlCall = (CiscoCall) callHandle;
            // Conference calls skip to the connection search below, which disconnects a single
            // party instead of dropping the call.
            if (!callControlCall.isConference()) {
                try {
                    // The number of the user's extension at index 0 is the name both branches
                    // below compare against.
                    Optional<String> userExtension = Optional.of(user)
                        .map(u -> u.getExtensions(0))
                        .map(Ccm.Extension::getNumber);

                    // For a consult call this is the call the consultation started from, reached
                    // through the consulting terminal connection; it is null when that chain
                    // yields no Cisco call.
                    CiscoCall firstConferenceCall = getFirstConferenceCall(callControlCall);

                    // A first call with exactly three connections is treated as a conference
                    // formed from the consultation. Only the user's own connection on that first
                    // call is disconnected, and the method returns even if no connection matched.
                    if (firstConferenceCall != null && isConferenceConsultCall(firstConferenceCall)) {
                        logger.info("First conference call is not null and it is a conference consult call.");
                        // Drop the user from the first conference call.

                        Optional<List<Connection>> conferenceConnections = Optional.of(firstConferenceCall)
                            .map(Call::getConnections)
                            .map(Arrays::asList);

                        if (conferenceConnections.isPresent()) {
                            // Matches a connection whose address name equals the user's extension
                            // number; a missing extension or missing address name never matches.
                            Predicate<CiscoConnection> connectionPredicate = c -> {
                                if (!userExtension.isPresent()) return false;
                                Optional<String> connectionAddressName = Optional.of(c).map(Connection::getAddress).map(Address::getName);
                                if (connectionAddressName.isPresent()) {
                                    return connectionAddressName.get().equals(userExtension.get());
                                } else {
                                    return false;
                                }
                            };

                            // findFirst means at most one connection is disconnected: if two
                            // connections carry the user's number, only the first in
                            // getConnections order is dropped.
                            Optional<CiscoConnection> connectionToDrop = conferenceConnections.get().stream()
                                .filter(c -> c instanceof CiscoConnection)
                                .map(c -> (CiscoConnection) c)
                                .filter(connectionPredicate)
                                .findFirst();

                            if (connectionToDrop.isPresent()) {
                                connectionToDrop.get().disconnect();
                            }
                        }

                        return;
                    } else {
                        Optional<Address> calledAddress = Optional.of(callControlCall).map(CallControlCall::getCalledAddress);
                        // The called address name decides below whether the user is the party
                        // being rung.
                        Optional<String> calledAddressName = calledAddress.map(Address::getName);

                        logger.info("Trying to hangup up the call that is not a conference. CalledAddress: {}", calledAddressName);

                        // Finds the connection on this call whose address name equals the called
                        // address name; it is then checked for the alerting state and handed to
                        // the voicemail redirect.
                        Optional<CiscoConnection> calledAddressConnection = Optional.of(callControlCall).map(Call::getConnections).map(Arrays::asList).orElse(Collections.emptyList())
                            .stream().map(connection -> (CiscoConnection)connection)
                            .filter(c -> c.getAddress() != null && c.getAddress().getName().equals(calledAddressName.get()))
                            .findFirst();

                        // Ringing here means the called party's connection is in
                        // Connection.ALERTING, i.e. the call has not been answered yet.
                        boolean calledAddressConnectionRinging = false;
                        if (calledAddressConnection.isPresent()) {
                             int connectionState = calledAddressConnection.get().getState();
                             if (connectionState == Connection.ALERTING) {
                                 calledAddressConnectionRinging = true;
                             }
                        }

                        logger.info("Is Connection for calledAddress in status Ringing (Alerting)?: {}", calledAddressConnectionRinging);

                        // Voicemail redirect is attempted only when the user is the called party
                        // and their connection is still alerting. For example, user 1001 hanging
                        // up a ringing call to 1001 is sent to voicemail, while an answered call
                        // or a call the user placed is dropped.
                        if (calledAddressName.isPresent() && calledAddressConnectionRinging && userExtension.get().equals(calledAddressName.get())) {

                            InetAddress voicemailServerAddress = voicemailHandler.getVoicemailServerAddress();
                            String voicemailNrForExtension = voicemailHandler.getVoiceMailNr(calledAddress);

                            logger.info("Trying to redirect the call to voicemail. Voicemail server host address: {}, voicemail nr for extension: {}", voicemailServerAddress.getHostAddress(), voicemailNrForExtension);
                            boolean voicemailConnectionSuccess = voicemailHandler.checkConnectionToVoicemailServer(voicemailServerAddress);
                            logger.info("Was connection to voicemail server successful? {}", voicemailConnectionSuccess);

                            // Both a non-empty voicemail number and a reachable server are
                            // required; otherwise control falls through to dropping the whole
                            // call.
                            if (StringUtils.isNotEmpty(voicemailNrForExtension) && voicemailConnectionSuccess) {
                                voicemailHandler.redirectCallToVoicemail(callControlCall, calledAddressConnection, voicemailNrForExtension);
                                return;
                            }

                        }

                        logger.debug("Call is not a conference. Doing a call drop.");
                        // drop ends the call for every party, not only for the user.
                        callControlCall.drop();
                        return;
                    }
                } catch (Exception e) {
                    logger.error("Failed to Hangup call: {}, For User: {}", callControlCall, user, e);
                }
            }
        }

        // Filled by the party-info scan below; both stay null if no party of any connection
        // carries the user's number.
        CiscoConnection ciscoConnection = null;
        CiscoPartyInfo ciscoPartyInfo = null;
        List<Connection> connectionList = new ArrayList<>();

        // Unlike the call-level path, this stage uses the primary extension resolved by
        // UserInformationRetriever, and an empty number counts as absent.
        Ccm.Extension extension = UserInformationRetriever.getPrimaryExtension(user);
        Optional<String> numberOptional = Optional.ofNullable(extension).map(Ccm.Extension::getNumber).filter(StringUtils::isNotEmpty);
        Optional<Connection[]> optionalConnections = Optional.ofNullable(callHandle.getConnections());

        if (optionalConnections.isPresent()) {
            logger.debug("Found connections for call");
            connectionList.addAll(Arrays.asList(optionalConnections.get()));
        } else {
            logger.debug("Connections for call are not available");
        }

        // Second source: when the call itself exposes no connections, the connections JTAPI
        // reports on the Address of the user's extension are used instead.
        if (connectionList.isEmpty()) {
            logger.debug("Connections for call are empty. Trying find connections for extension");
            if (numberOptional.isPresent()) {
                logger.debug("Hangup call for {}. Found extension", user);

                try {
                    Address address = tapiClient.getAddressByExtension(numberOptional.get());
                    Optional<Connection[]> connectionsOptional = Optional.ofNullable(address).map(Address::getConnections);
                    if (connectionsOptional.isPresent()) {
                        logger.debug("Found connections for extension: {}", extension);
                        connectionList.addAll(Arrays.asList(connectionsOptional.get()));
                    } else {
                        logger.debug("Not found connections for extension: {}", extension);
                    }
                } catch (InvalidArgumentException e) {
                    logger.error("Failed get address by number: {}", numberOptional.get());
                }
            } else {
                logger.debug("Unable to get extension from {}. Reason: not found number", user);
            }
        }

        // Third source: connections reached through the terminal connections of the user's primary
        // device, skipping null connections; collecting into connectionList appends to the
        // existing list.
        if (connectionList.isEmpty()) {
            logger.debug("Connections for call and extesnion are empty. Trying find connections for device");
            Ccm.Device device = UserInformationRetriever.getPrimaryDevice(user);
            Optional<String> deviceNameOptional = Optional.ofNullable(device).map(Ccm.Device::getName).filter(StringUtils::isNotEmpty);

            if (deviceNameOptional.isPresent()) {
                try {
                    Terminal terminal = tapiClient.getTerminal(device.getName());
                    Optional<TerminalConnection[]> terminalConnectionsOptional = Optional.ofNullable(terminal).map(Terminal::getTerminalConnections).filter(Objects::nonNull);
                    if (terminalConnectionsOptional.isPresent()) {
                        Arrays.stream(terminalConnectionsOptional.get())
                                .map(TerminalConnection::getConnection)
                                .filter(Objects::nonNull)
                                .collect(Collectors.toCollection(() -> connectionList));
                    } else {
                        logger.debug("Unable to get terminal connections for device {}", device);
                    }
                } catch (InvalidArgumentException e) {
                    logger.error("Failed get terminal by name {}", deviceNameOptional.get());
                }
            } else {
                logger.debug("Unable to get device from {}. Reason: not found device name", user);
            }
        }

        // Non-Cisco connections are discarded because the party info used to identify the user's
        // party is read from CiscoConnection.
        List<CiscoConnection> ciscoConnections = connectionList.stream()
                .filter(connection -> connection instanceof CiscoConnection)
                .map(connection -> (CiscoConnection) connection)
                .collect(Collectors.toList());

        logger.debug("Finally found {} connections", ciscoConnections.size());

        // Scans every party of every connection without stopping, so if several parties match the
        // user's number the last one seen is kept. With no number nothing matches, and the code
        // goes straight to dropping the call.
        for (CiscoConnection connection : ciscoConnections) {
            logger.debug("Cisco connection state: {} - call control state: {}", connection.getState(), connection.getCallControlState());
            CiscoPartyInfo[] partyInfo = connection.getPartyInfo();
            if (partyInfo != null) {
                for (CiscoPartyInfo info : partyInfo) {
                    // A party without an address gets the empty string, which never equals a
                    // present number because numberOptional excludes empty numbers.
                    String ext = Optional.ofNullable(info.getAddress()).map(Address::getName).orElse("");
                    logger.debug("Found party info with address {}", ext);
                    if (numberOptional.isPresent() && ext.equals(numberOptional.get())) {
                        ciscoConnection = connection;
                        ciscoPartyInfo = info;
                        logger.debug("Found connection for extension {} : {}", ext, ciscoConnection);
                    }
                }
            }
        }

        // Order of attempts: disconnect only the matching party, then the whole connection, then
        // drop the call. Each attempt returns on success, and a failure falls through to the next.
        if (ciscoConnection != null) {
            if (ciscoPartyInfo != null) {
                try {
                    logger.debug("Found cisco party info. Trying disconnect connection with party");
                    ciscoConnection.disconnect(ciscoPartyInfo);
                    return;
                } catch (Exception e) {
                    logger.error("Failed disconnect call {} with party", callHandle, e);
                }
            }

            try {
                logger.debug("Not found cisco party info or disconnect connection with party failed. Trying disconnect connection");
                ciscoConnection.disconnect();
                return;
            } catch (Exception e) {
                logger.error("Failed disconnect call connection {}", callHandle, e);
            }
        }

        try {
            // A call that is not a CallControlCall ends here with no further action.
            if (callHandle instanceof CallControlCall) {
                logger.debug("Not found connection or disconnect connection failed. Trying drop call");
                CallControlCall callControlCall = (CallControlCall) callHandle;
                callControlCall.drop();
            }
        } catch (Exception e) {
            logger.error("Failed to Hangup call: {}, For User: {}", callHandle, user, e);
        }
    }

    /**
     * Finds, on the first call, the connection of the party the consult call was placed to, or
     * returns null if none matches.
     */
    public Connection getConsultedAgentConnection(CiscoCall callControlCall, CiscoCall firstConferenceCall) {
        String consultCalledAddress = getCalledAddress(callControlCall).getName();

        List<Connection> connections = Arrays.asList(firstConferenceCall.getConnections());
        List<CiscoConnection> ciscoConnections = connections.stream()
            .filter(connection -> connection instanceof CiscoConnection)
            .map(connection -> (CiscoConnection) connection)
            .collect(Collectors.toList());

        Optional<CiscoConnection> connectionWithCalledAddress;

        // Example: a first call from 2000 to agent 1001, with 1001 consulting and a consult called
        // name of "Unknown". Connections at 2000 and 1001 are excluded, so the remaining
        // connection (say 1002) is returned.
        if (consultCalledAddress.equals("Unknown")) {
            // Called address is unknown: pick the connection that is neither the calling party nor the consulting agent.
            String firstCallCalling = getCallingAddress(firstConferenceCall).getName();
            String firstCallCalled = getConsultingAgentAddress(callControlCall);

            connectionWithCalledAddress = ciscoConnections.stream().filter(c -> {
                String currentAddressName = c.getAddress().getName();
                return !(currentAddressName.equals(firstCallCalling) || currentAddressName.equals(firstCallCalled));
            }).findFirst();
        } else {
            connectionWithCalledAddress = ciscoConnections.stream().filter(c -> c.getAddress().getName().equals(consultCalledAddress)).findFirst();
        }

        return connectionWithCalledAddress.orElse(null);
    }

    /**
     * Returns the address name of the consulting agent's own connection, reached through the
     * consult call's consulting terminal connection, or null if any link in that chain is null.
     */
    private String getConsultingAgentAddress(CiscoCall consultCall) {
        Optional<CiscoCall> ciscoCallOptional = Optional.ofNullable(consultCall);
        String consultedAgentAddress = ciscoCallOptional.map(c -> (CiscoConsultCall) c)
            .map(CiscoConsultCall::getConsultingTerminalConnection)
            .map(TerminalConnection::getConnection)
            .map(Connection::getAddress)
            .map(Address::getName)
            .orElse(null);
        return consultedAgentAddress;
    }

    /**
     * Returns the original calling address unless its name is a route address; in that case the
     * current calling address is returned.
     */
    private Address getCallingAddress(Call call) {
        CiscoCall ciscoCall = call instanceof CiscoCall ? (CiscoCall)call : null;

        Address currentCallingAddress = ciscoCall.getCurrentCallingAddress();
        if (!callFilter.isRouteAddress(ciscoCall.getCallingAddress().getName())) {
            return ciscoCall.getCallingAddress();
        }
        return currentCallingAddress;
    }

    /**
     * Same rule for the called side: a call whose original called address is a route address
     * reports its current called address.
     */
    private Address getCalledAddress(Call call) {
        CiscoCall ciscoCall = call instanceof CiscoCall ? (CiscoCall)call : null;

        Address currentCalledAddress = ciscoCall.getCurrentCalledAddress();
        if (!callFilter.isRouteAddress(ciscoCall.getCalledAddress().getName())) {
            return ciscoCall.getCalledAddress();
        }
        return currentCalledAddress;
    }

    /**
     * Exactly three connections count as a consult conference. A null call, null connections or
     * any other count gives false; for example, a two-party first call sends hangup to the
     * voicemail/drop branch.
     */
    private boolean isConferenceConsultCall(Call firstConferenceCall) {
        Connection connections[] = null;
        if (firstConferenceCall != null) {
            connections = firstConferenceCall.getConnections();
        }
        if (connections != null && connections.length == 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Follows consult call, then consulting terminal connection, then its connection, then that
     * connection's call, returning that call only if it is a CiscoCall and null otherwise.
     */
    private CiscoCall getFirstConferenceCall(CiscoCall consultCall) {
        Optional<CiscoCall> ciscoCallOptional = Optional.ofNullable(consultCall);
        Optional<CiscoCall> firstConferenceCall = ciscoCallOptional.map(c -> (CiscoConsultCall) c)
            .map(CiscoConsultCall::getConsultingTerminalConnection)
            .map(TerminalConnection::getConnection)
            .map(Connection::getCall)
            .filter(CiscoCall.class::isInstance)
            .map(CiscoCall.class::cast);
        return firstConferenceCall.orElse(null);
    }

}
