/*
 * Turns CSTA call events for one extension into CallEvent objects. Each event is built from the
 * AvayaCall's active parties, calling party and direction, plus a call ID and status specific to
 * the event. The working overloads build through one private helper, while several others only log
 * and return null, so callers must handle a null result. Transfers span calls through the static
 * transferorsMap: a TransferedEvent records which agent handed a client to which extension, and a
 * later single-step-transfer DeliveredEvent at that extension removes the entry and links the new
 * call to that agent.
 */
package com.evbenex.tcc.phonesystem.avaya.station;

import ch.ecma.csta.CastorObject;
import ch.ecma.csta.binding.BridgedEvent;
import ch.ecma.csta.binding.CallClearedEvent;
import ch.ecma.csta.binding.ConferencedEvent;
import ch.ecma.csta.binding.ConnectionClearedEvent;
import ch.ecma.csta.binding.ConnectionListItem;
import ch.ecma.csta.binding.DeliveredEvent;
import ch.ecma.csta.binding.DigitsDialedEvent;
import ch.ecma.csta.binding.EstablishedEvent;
import ch.ecma.csta.binding.HeldEvent;
import ch.ecma.csta.binding.NetworkCapabilitiesChangedEvent;
import ch.ecma.csta.binding.NetworkReachedEvent;
import ch.ecma.csta.binding.OfferedEvent;
import ch.ecma.csta.binding.OriginatedEvent;
import ch.ecma.csta.binding.QueuedEvent;
import ch.ecma.csta.binding.RetrievedEvent;
import ch.ecma.csta.binding.ServiceInitiatedEvent;
import ch.ecma.csta.binding.SubjectDeviceID;
import ch.ecma.csta.binding.TransferedEvent;
import ch.ecma.csta.binding.types.EventCause;

import com.avaya.csta.binding.EnteredDigitsEvent;
import com.google.common.base.Preconditions;
import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.avaya.AvayaCall;
import com.evbenex.tcc.phonesystem.avaya.AvayaCallStatusConverter;
import com.evbenex.tcc.phonesystem.avaya.AvayaUtil;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvayaTenfoldEventController {
    private static final Logger logger = LoggerFactory.getLogger(AvayaTenfoldEventController.class);
    /**
     * Set only by the two-argument constructor; getCallEvent passes it to the catch-all overload.
     */
    private CastorObject avayaEvent;
    /**
     * Attached to every event built here, so each instance reports for a single extension.
     */
    private Ccm.Extension extension;
    /**
     * Shared by every instance. Keys are the receiving extension and the client number joined by
     * an underscore, and values are the transferring agent's extension. For example, agent 2001
     * handing client 5551234 to 2002 stores "2002_5551234" -> "2001". Entries are removed when
     * matched, so each stored transfer links at most one delivered call.
     */
    private static Map<String, String> transferorsMap = new HashMap<>();

    public static Map<String, String> getTransferorsMap() {
        return transferorsMap;
    }

    /**
     * Replaces the map for every instance; later puts and lookups act on the new map.
     */
    public static void setTransferorsMap(Map<String, String> transferorsMap) {
        AvayaTenfoldEventController.transferorsMap = transferorsMap;
    }

    /**
     * For callers that use the typed overloads directly; avayaEvent stays null here.
     */
    public AvayaTenfoldEventController(Ccm.Extension extension) {
        Preconditions.checkNotNull(extension, "Extension cannot be null");
        this.extension = extension;
    }

    public AvayaTenfoldEventController(CastorObject avayaEvent, Ccm.Extension extension) {
        Preconditions.checkNotNull(avayaEvent, "Avaya Event cannot be null.");
        Preconditions.checkNotNull(extension, "Extension cannot be null");
        this.extension = extension;
        this.avayaEvent = avayaEvent;
    }

    /**
     * The overload is chosen at compile time from the declared type CastorObject, so this always
     * reaches the private catch-all, which logs and returns null whatever the runtime event type
     * is.
     */
    public CallEvent<AvayaCall> getCallEvent() {
        return createCallEvent(this.avayaEvent);
    }

    /**
     * Copies activeParties into a new list, which must not be null. Inbound maps to inbound and
     * every other direction, including unknown, maps to outbound. External maps to external and
     * any other type maps to internal, and then this controller's extension is attached.
     */
    private CallEvent<AvayaCall> createCallEvent(AvayaCall call, ArrayList<String> activeParties) {
        Collection<String> participants = new ArrayList<>();
        for (String addr : activeParties) {
            logger.debug("Adding Participant: {}", addr);
            participants.add(addr);
        }
        final CallEvent<AvayaCall> callEvent = new CallEvent<>(call, participants);
        if (call.getDirection() == AvayaCall.Direction.Inbound) {
            callEvent.setDirection(CallEvent.PSCallDirection.Inbound);
        } else { //If the callDirection is unknown - set to outbound
            callEvent.setDirection(CallEvent.PSCallDirection.Outbound);
        }
        if (call.getCallType() == AvayaCall.CallType.External) {
            callEvent.setCallType(CallEvent.PSCallType.External);
        } else {
            callEvent.setCallType(CallEvent.PSCallType.Internal);
        }
        callEvent.setExtension(extension);
        return callEvent;
    }

    private CallEvent<AvayaCall> createCallEvent(CastorObject avayaEvent) {
        logger.info("unsupported event received {}", avayaEvent);
        return null;
    }

    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, ConnectionClearedEvent event) {
        logger.debug("Attempting to process " + "ConnectionClearedEvent " + AvayaUtil.getJsonString(event));
        CallEvent<AvayaCall> callEvent = createCallEvent(call, call.getActiveParties());
        callEvent.setOriginatingPhoneNumber(call.getCallingParty());
        // The call ID comes from the dropped connection in the event, not from the AvayaCall.
        callEvent.setCallId((event.getDroppedConnection().getCallID()));
        callEvent.setStatus(CallEvent.PSCallStatus.Hangup);
        return callEvent;
    }

    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, DeliveredEvent event) {
        logger.debug("Attempting to process DeliveredEvent, part of ringing " + AvayaUtil.getJsonString(event));
        CallEvent<AvayaCall> callEvent = createCallEvent(call, call.getActiveParties());
        callEvent.setOriginatingPhoneNumber(call.getCallingParty());
        callEvent.setCallId((event.getConnection().getCallID()));
        callEvent.setStatus(CallEvent.PSCallStatus.Ringing);
        // Carries any IVR error recorded on the call into the ringing event.
        callEvent.setError(call.getIvrError());

        // Only single-step transfers look up a transferor; for any other cause the plain ringing
        // event is returned.
        if(event.getCause() == EventCause.SINGLESTEPTRANSFER) {
            String clientPhoneNumber;
            // The client is the far end of the call: the network called device when the agent
            // placed the call, and the caller otherwise. This has to match the number stored by
            // the TransferedEvent overload, which uses the calling party for inbound calls and the
            // called party for all others.
            if (call.getAgent_extension().equals(callEvent.getOriginatingPhoneNumber())) {
                clientPhoneNumber = event.getNetworkCalledDevice().getDeviceIdentifier().getExtension();
            } else {
                clientPhoneNumber = callEvent.getOriginatingPhoneNumber();
            }
            String transferorKey = call.getAgent_extension() + "_" + clientPhoneNumber;
            // A remove, not a get, so a transfer entry links once and is gone. For example,
            // extension 2002 ringing with client 5551234 consumes "2002_5551234".
            String transferor = transferorsMap.remove(transferorKey);
            if (transferor != null) {
                logger.info("Transferor {} found for {} - {}", transferor, call.getAgent_extension(), clientPhoneNumber);
                callEvent.linkParentCall(transferor, clientPhoneNumber);
            } else {
                logger.warn("Transferor not found for {} - {}", call.getAgent_extension(), clientPhoneNumber);
                //Retry the lookup with the phone number in its formatted form
                clientPhoneNumber = TenfoldCall.formatPhoneNumber(clientPhoneNumber);
                // A match on the formatted number also consumes the entry. If neither form
                // matches, the event is returned without a parent link and the second miss is not
                // logged.
                transferorKey = call.getAgent_extension() + "_" + clientPhoneNumber;
                transferor = transferorsMap.remove(transferorKey);
                if (transferor != null) {
                    logger.info("Transferor {} found for formatted phone number{} - {}", transferor, call.getAgent_extension(), clientPhoneNumber);
                    callEvent.linkParentCall(transferor, clientPhoneNumber);
                }
            }
        }
        return callEvent;
    }

    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, EstablishedEvent event) {
        logger.debug("Attempting to process " + "EstablishedEvent " + AvayaUtil.getJsonString(event));
        CallEvent<AvayaCall> callEvent = createCallEvent(call, call.getActiveParties());
        callEvent.setOriginatingPhoneNumber(call.getCallingParty());
        callEvent.setCallId(event.getEstablishedConnection().getCallID());
        callEvent.setStatus(CallEvent.PSCallStatus.Connected);
        return callEvent;
    }

    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, OriginatedEvent event) {
        logger.debug("Attempting to process OriginatedEvent, part of ringing " + AvayaUtil.getJsonString(event));
        CallEvent<AvayaCall> callEvent = createCallEvent(call, call.getActiveParties());
        callEvent.setOriginatingPhoneNumber(call.getCallingParty());
        callEvent.setCallId((event.getOriginatedConnection().getCallID()));
        callEvent.setStatus(CallEvent.PSCallStatus.Ringing);
        // When the call holds a parent awaiting handover, the new outgoing leg is linked to that
        // parent's agent extension and calling party.
        AvayaCall parentCall = call.getParentCallToBeRemovedAfterHandover();
        if (parentCall != null) {
            logger.info("Parent call for originated event is {}", parentCall);
            callEvent.linkParentCall(parentCall.getAgent_extension(), parentCall.getCallingParty());
        }
        return callEvent;
    }

    /**
     * Returns null without the debug log that the other null-returning overloads write.
     */
    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, BridgedEvent event) {
        return null;
    }

    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, CallClearedEvent event) {
        logger.debug("Attempting to process " + "CallClearedEvent " + AvayaUtil.getJsonString(event));
        CallEvent<AvayaCall> callEvent = createCallEvent(call, call.getActiveParties());
        callEvent.setOriginatingPhoneNumber(call.getCallingParty());
        callEvent.setCallId(event.getClearedCall().getCallID());
        callEvent.setStatus(CallEvent.PSCallStatus.Hangup);
        return callEvent;
    }

    /**
     * Builds the same Connected event as the two-argument overload, then links the supplied parent
     * extension and number.
     */
    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, ConferencedEvent event, String parentCallExtension, String parentCallPhoneNumber) {
        CallEvent<AvayaCall> callEvent = createCallEvent(call, event);
        callEvent.linkParentCall(parentCallExtension, parentCallPhoneNumber);
        return callEvent;
    }

    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, ConferencedEvent event) {
        logger.debug("Attempting to process " + "ConferencedEvent " + AvayaUtil.getJsonString(event));
        CallEvent<AvayaCall> callEvent = createCallEvent(call, call.getActiveParties());
        callEvent.setOriginatingPhoneNumber(call.getCallingParty());
        // Uses the AvayaCall's own ID because the conference event's connection is not read here.
        callEvent.setCallId((call.getCallID()));
        callEvent.setStatus(CallEvent.PSCallStatus.Connected);
        return callEvent;
    }

    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, DigitsDialedEvent event) {
        logger.debug("Attempting to process DigitsDialedEvent " + AvayaUtil.getJsonString(event));
        return null;
    }

    /**
     * Builds a hangup without any CSTA event, using only the call's stored ID and parties.
     */
    public CallEvent<AvayaCall> createCallHangupEvent(AvayaCall call) {
        CallEvent<AvayaCall> callEvent = createCallEvent(call, call.getActiveParties());
        callEvent.setOriginatingPhoneNumber(call.getCallingParty());
        callEvent.setCallId((call.getCallID()));
        callEvent.setStatus(CallEvent.PSCallStatus.Hangup);
        return callEvent;
    }

    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, EnteredDigitsEvent event) {
        logger.debug("Attempting to process " + "EnteredDigitsEvent " + AvayaUtil.getJsonString(event));
        return null;
    }

    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, HeldEvent event) {
        logger.debug("Attempting to process " + "HeldEvent " + AvayaUtil.getJsonString(event));
        CallEvent<AvayaCall> callEvent = createCallEvent(call, call.getActiveParties());
        callEvent.setOriginatingPhoneNumber(call.getCallingParty());
        callEvent.setCallId((event.getHeldConnection().getCallID()));
        // Held status; the RetrievedEvent overload moves the same call back to Connected.
        callEvent.setStatus(CallEvent.PSCallStatus.Held);
        return callEvent;
    }

    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, NetworkCapabilitiesChangedEvent event) {
        logger.debug("Attempting to process " + "NetworkCapabilitiesChangedEvent " + AvayaUtil.getJsonString(event));
        return null;
    }

    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, NetworkReachedEvent event) {
        logger.debug("Attempting to process " + "NetworkReachedEvent " + AvayaUtil.getJsonString(event));
        CallEvent<AvayaCall> callEvent = createCallEvent(call, call.getActiveParties());
        callEvent.setOriginatingPhoneNumber(call.getCallingParty());
        // A call reaching the network is still reported as Ringing, with the outbound connection's
        // call ID.
        callEvent.setCallId((event.getOutboundConnection().getCallID()));
        callEvent.setStatus(CallEvent.PSCallStatus.Ringing);
        return callEvent;
    }

    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, OfferedEvent event) {
        logger.debug("Attempting to process " + "OfferedEvent " + AvayaUtil.getJsonString(event));
        return null;
    }

    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, QueuedEvent event) {
        logger.debug("Attempting to process " + "QueuedEvent " + AvayaUtil.getJsonString(event));
        return null;
    }

    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, RetrievedEvent event) {
        logger.debug("Attempting to process " + "RetrievedEvent " + AvayaUtil.getJsonString(event));
        CallEvent<AvayaCall> callEvent = createCallEvent(call, call.getActiveParties());
        callEvent.setOriginatingPhoneNumber(call.getCallingParty());
        callEvent.setCallId((event.getRetrievedConnection().getCallID()));
        callEvent.setStatus(CallEvent.PSCallStatus.Connected);
        return callEvent;
    }

    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, ServiceInitiatedEvent event) {
        logger.debug("Attempting to process " + "ServiceInitiatedEvent " + AvayaUtil.getJsonString(event));
        return null;
    }

    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, TransferedEvent event) {
        logger.debug("Attempting to process " + "TransferedEvent " + AvayaUtil.getJsonString(event));
        // The agent's leg ends with the transfer, so the event is a Hangup whether or not a
        // transferor gets recorded.
        CallEvent<AvayaCall> callEvent = createCallEvent(call, call.getActiveParties());
        callEvent.setOriginatingPhoneNumber(call.getCallingParty());
        callEvent.setCallId(call.getCallID());
        callEvent.setStatus(CallEvent.PSCallStatus.Hangup);

        if (isTransferredToPresent(event)) {
            String transferredTo = event.getTransferredToDevice().getDeviceIdentifier().getExtension();
            // The client number is the calling party for inbound calls and the called party for
            // all others, mirroring the choice in the DeliveredEvent overload. For example,
            // inbound caller 5551234 moved by agent 2001 to 2002 stores "2002_5551234" -> "2001".
            // Only the raw number is stored, and a second transfer with the same key overwrites
            // the first.
            if (call.getDirection() == AvayaCall.Direction.Inbound) {
                logger.info("Adding transferor {} for {} - {}", call.getAgent_extension(), transferredTo,
                        call.getCallingParty());
                transferorsMap.put(transferredTo + "_" + call.getCallingParty(), call.getAgent_extension());
            } else { //for outbound
                logger.info("Adding transferor {} for {} - {}", call.getAgent_extension(), transferredTo,
                        call.getCalledParty());
                transferorsMap.put(transferredTo + "_" + call.getCalledParty(), call.getAgent_extension());
            }

        } else {

            logger.info("TransferedEvent for agent {} does not contain transferredTo device",call.getAgent_extension());
        }

        logger.debug("returnning hangup for the Transfer event");
        return callEvent;
    }

    private boolean isTransferredToPresent(TransferedEvent event) {

        // The checks run in order because each getter in the chain depends on the one before it;
        // an empty extension counts as absent.
        return event.getTransferredToDevice() != null
                && event.getTransferredToDevice().getDeviceIdentifier() != null
                && StringUtils.isNotEmpty(event.getTransferredToDevice().getDeviceIdentifier().getExtension());
    }

    private CallEvent<AvayaCall> createTransferEvent(AvayaCall call, String newCallingParty, String transferringExtension, CallEvent.PSCallStatus tenfoldType) {
        // Shared by both events from createTransferEvents, so they carry the same call ID and
        // parties and differ only in status.
        CallEvent<AvayaCall> callEvent = createCallEvent(call, call.getActiveParties());
        callEvent.setOriginatingPhoneNumber(call.getCallingParty());
        callEvent.setCallId(call.getCallID());
        callEvent.setStatus(tenfoldType);
        //link the transferring extension as parent call when both values are known
        if (StringUtils.isNotEmpty(newCallingParty) && StringUtils.isNotEmpty(transferringExtension)) {
            callEvent.linkParentCall(transferringExtension, newCallingParty);
        }
        return callEvent;
    }

    /***createTransferEvents returns two callEvents when the transfer status is Connected.
     * First puts the agent line to Ringing status,
     * Second actually mark the event with the correct tenfoldType status.
     * Otherwise only the second one is returned.
     */
    public ArrayList<CallEvent<AvayaCall>> createTransferEvents(AvayaCall call, TransferedEvent event) {
        // The status comes from the local connection info in the event, so the same transfer can
        // produce Connected for one leg and another status for a different leg.
        logger.debug("createTransferConnectedEvent Attempting to process " + "TransferedEvent " + AvayaUtil.getJsonString(event));
        ArrayList<CallEvent<AvayaCall>> events = new ArrayList<>();
        String newCallingParty = extractTransferredExtension(event);
        String transferringExtension = extractTransferringExtension(event);
        CallEvent.PSCallStatus tenfoldType = AvayaCallStatusConverter.toTenfoldStatus(event.getLocalConnectionInfo());

        // When a transferred party is found, the call is rewritten in place before any event is
        // built. Its active parties become just the called party and its calling party becomes the
        // transferred number, so both events and any later use of this AvayaCall see the new
        // parties.
        if (StringUtils.isNotEmpty(newCallingParty)) {
            logger.info("Extracted transferred phone number: {}", newCallingParty);
            call.resetActiveParties();
            call.addToActiveParties(call.getCalledParty());
            call.setCallingParty(newCallingParty);
        }
        // For example, a Connected status yields the list [Ringing, Connected]; any other status
        // yields a single event with that status.
        if (tenfoldType.equals(CallEvent.PSCallStatus.Connected)) {
            // queue an extra Ringing event ahead of the Connected one
            CallEvent<AvayaCall> ringingEvent = createTransferEvent(call, newCallingParty,
                    transferringExtension, CallEvent.PSCallStatus.Ringing);
            events.add(ringingEvent);
        }

        CallEvent<AvayaCall> connectedEvent = createTransferEvent(call, newCallingParty,
                transferringExtension, tenfoldType);
        events.add(connectedEvent);
        logger.debug("Returning {} for the Transfer event with Avaya type {}",
                tenfoldType, event.getLocalConnectionInfo());
        return events;
    }

    /**
     * Returns null when the transferring device or its identifier is missing, and
     * createTransferEvent then skips the parent link.
     */
    private String extractTransferringExtension(TransferedEvent event) {
        SubjectDeviceID transferringDevice = event.getTransferringDevice();
        if (transferringDevice != null && transferringDevice.getDeviceIdentifier() != null) {
            return transferringDevice.getDeviceIdentifier().getExtension();
        }
        return null;
    }

    /**
     * Returns the first connection endpoint whose extension differs from the transferred-to
     * device. Any exception in the getter chain, such as a missing connection list, endpoint or
     * device, is logged and yields null. A list in which every endpoint matches also yields null.
     */
    private String extractTransferredExtension(TransferedEvent event) {
        try {
            Enumeration<ConnectionListItem> devices =
                    event.getTransferredConnections().enumerateConnectionListItem();
            while (devices.hasMoreElements()) {
                ConnectionListItem connection = devices.nextElement();
                String callParty = connection.getEndpoint().getDeviceID().getExtension();
                String transferredTo = event.getTransferredToDevice().getDeviceIdentifier().getExtension();

                if (!callParty.equals(transferredTo)) {
                    return callParty;
                }
            }
        } catch (Exception e) {
            logger.error("Failed to get transferred extension for event {}", event);
        }
        return null;
    }

    /**
     * Same as the plain EstablishedEvent overload, but it also stamps the given call tag on the
     * event.
     */
    public CallEvent<AvayaCall> createCallEvent(AvayaCall call, EstablishedEvent event, CallTag tag) {
        logger.debug("Attempting to process EstablishedEvent " + AvayaUtil.getJsonString(event));
        CallEvent<AvayaCall> callEvent = createCallEvent(call, call.getActiveParties());
        callEvent.setOriginatingPhoneNumber(call.getCallingParty());
        callEvent.setCallId(event.getEstablishedConnection().getCallID());
        callEvent.setStatus(CallEvent.PSCallStatus.Connected);
        callEvent.setCallTag(tag);
        return callEvent;
    }
}
