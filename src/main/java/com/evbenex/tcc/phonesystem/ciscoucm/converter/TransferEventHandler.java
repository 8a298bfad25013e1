/*
 * Turns a CiscoTransferEndEv into phone-system events. These are two Connected CallEvents for the
 * surviving call and, in the non-route case, an EndpointChangedEvent, added in that order. The
 * transferred call is treated as the original and the final call as the surviving one, with
 * addresses taken from TransfersCallAddressesRetriever. Each CallEvent gets a direction from the
 * original called address and a voicelink connection id. When the feature reason marks a consult,
 * it also gets a Consult tag and parent links through ParentCallFinder.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter;

import com.cisco.jtapi.extensions.CiscoCall;
import com.cisco.jtapi.extensions.CiscoTransferEndEv;
import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.EndpointChangedEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransferEventHandler {
    private static final Logger logger = LoggerFactory.getLogger(TransferEventHandler.class);
    private final RoutableAddressCallEventsFilter callEventsFilter = new RoutableAddressCallEventsFilter();

    private final VoicelinkConnectionIdGenerator voicelinkConnectionIdGenerator;
    private final TransfersCallAddressesRetriever callAddressesRetriever;
    private final Ccm.Extension extension;

    /**
     * The mapping list goes to the generator used for events on this handler's own extension;
     * events for other extensions use a fresh generator with an empty list.
     */
    public TransferEventHandler(Ccm.Extension extension, LinkedList<CallParticipantConnectionIdPair> callParticipantConnectionIdMapping, String queueNumberRegex) {
        this.voicelinkConnectionIdGenerator = new VoicelinkConnectionIdGenerator(extension, callParticipantConnectionIdMapping);
        this.callAddressesRetriever = new TransfersCallAddressesRetriever(queueNumberRegex);
        this.extension = extension;
    }

    public Collection<PSEvent> onTransferEndEvent(CiscoTransferEndEv ciscoTransferEndEv) {
        Collection<PSEvent> callEvents = new ArrayList<>();

        CiscoCall transferredCall = (CiscoCall) ciscoTransferEndEv.getTransferredCall();
        CiscoCall finalCall = (CiscoCall) ciscoTransferEndEv.getFinalCall();

        createTransferCallEvents(transferredCall, finalCall, callEvents, ciscoTransferEndEv);

        return callEvents;
    }

    private void createTransferCallEvents(CiscoCall originalCall, CiscoCall survivingCall, Collection<PSEvent> callEvents, CiscoTransferEndEv ciscoTransferEndEv) {
        String originalCalling = callAddressesRetriever.getValidCallingAddress(originalCall);
        String originalCalled = callAddressesRetriever.getValidCalledAddress(originalCall);
        String survivingCalling = callAddressesRetriever.getValidCallingAddress(survivingCall);
        String survivingCalled = callAddressesRetriever.getValidCalledAddress(survivingCall);
        String ext = extension.getNumber();

        logger.info("CiscoTransferEndEv (transfer) - original calling: {} - original called: {} - surviving calling: {} - surviving called: {} for ext: {}",
                originalCalling, originalCalled, survivingCalling, survivingCalled, ext);

        String newEndpoint = "";
        EndpointChangedEvent endpointChangedEvent = null;
        String extensionWithTransferString = null;

        // When the surviving called address is a route address, there is no endpoint change and
        // the first event uses this handler's extension. Otherwise the original called party is
        // the transferring extension. For example, original 100→200 and surviving calling 300 give
        // EndpointChangedEvent(200, 100, 300) and participants [200, 300].
        if (callEventsFilter.isRouteAddress(survivingCalled)) {
            logger.info("Found routeAddress (survivingCalled): {}", survivingCalled);
            newEndpoint = survivingCalling;
        } else {
            String oldEndpoint = originalCalling;
            newEndpoint = survivingCalling;
            extensionWithTransferString = originalCalled;
            endpointChangedEvent = new EndpointChangedEvent(extensionWithTransferString, oldEndpoint, newEndpoint);

            logger.info("Created an endpointChangedEvent (no queue address) - extensionWithTransfer: {}, oldEndpoint: {}, newEndpoint: {}",
                    extensionWithTransferString, oldEndpoint, newEndpoint);
        }

        Ccm.Extension extensionWithTransfer = extensionWithTransferString == null ? null : Ccm.Extension.newBuilder().setNumber(extensionWithTransferString).build();
        // Falls back to the handler's own extension only in the route-address branch.
        Ccm.Extension callEventExtension = extensionWithTransfer == null ? this.extension : extensionWithTransfer;

        // Both CallEvents share this same participants list instance.
        LinkedList<String> participants = new LinkedList<>();
        participants.add(callEventExtension.getNumber());
        participants.add(newEndpoint);

        CallEvent callEvent1 = createCallEvent(survivingCall, ciscoTransferEndEv, originalCalled, callEventExtension, participants);
        callEvents.add(callEvent1);
        logger.info("first CallEvent Connected for transfer was added to the callEvents collection: {}", callEvent1);

        // The second event is keyed on the new endpoint, so each side of the transferred call gets
        // its own event.
        Ccm.Extension secondExtension = Ccm.Extension.newBuilder().setNumber(newEndpoint).build();

        CallEvent callEvent2 = createCallEvent(survivingCall, ciscoTransferEndEv, originalCalled, secondExtension, participants);
        callEvents.add(callEvent2);
        logger.info("second CallEvent Connected for transfer was added to the callEvents collection: {}", callEvent2);

        if (endpointChangedEvent != null) {
            // No endpoint change is sent when the new endpoint is the transferring extension
            // itself.
            if (!endpointChangedEvent.getNewEndpoint().equals(extensionWithTransferString)) {
                callEvents.add(endpointChangedEvent);
                logger.info("Added new EndpointChangedEvent. OldEndpoint: {}, newEndpoint: {}.", endpointChangedEvent.getOldEndpoint(), endpointChangedEvent.getNewEndpoint());
            } else {
                logger.info("The endpointChangedEvent will not be added because newEndpoint equals extensionWithTransfer.");
            }
        }
        else {
            logger.info("The endpointChangedEvent will not be added because it is null.");
        }

        logger.info("Finished processing TransferEndEv.");
    }

    private CallEvent createCallEvent(CiscoCall survivingCall, CiscoTransferEndEv ciscoTransferEndEv, String originalCalled, Ccm.Extension callEventExtension, LinkedList<String> participants) {
        CallEvent callEvent = new CallEvent<>(survivingCall, participants);
        callEvent.setStatus(CallEvent.PSCallStatus.Connected);
        callEvent.setExtension(callEventExtension);

        int ciscoFeatureReason = ciscoTransferEndEv.getCiscoFeatureReason();
        // True when this event's extension is not the original called party, for example 300 in
        // the 100→200 transfer to 300.
        boolean extensionWithConsult = !callEventExtension.getNumber().equals(originalCalled);

        // Feature reason 2 marks a consult transfer
        if (ciscoFeatureReason == 2 && extensionWithConsult) {
            logger.info("Setting consult tag.");
            callEvent.setCallTag(CallTag.Consult);

            // The finder attaches a parent connection id to the meta when one is found, then the
            // parent participant numbers are linked only when that lookup returned some.
            ParentCallFinder parentCallFinder = new ParentCallFinder(callEventExtension.getNumber());
            parentCallFinder.linkByConnectionId(callEvent, ciscoTransferEndEv);

            Collection<String> parentCall = parentCallFinder.findParentCallParticipants(ciscoTransferEndEv);
            if (parentCall != null && !parentCall.isEmpty()) {
                logger.debug("Link parent call {} to callEvent: {}", parentCall, callEvent);
                callEvent.linkParentCall(parentCall);
            }
        }

        logger.info("Created CallEvent for transfer: {}, participants: {}, connectionId: {}, parentConnectionId: {}",
                callEvent, participants, callEvent.getPhoneSystemConnectionId(), callEvent.getParentPhoneSystemConnectionId());

        // The handler's own extension reuses the shared generator and its mapping list.
        if (!callEventExtension.getNumber().equals(this.extension.getNumber())) {
            VoicelinkConnectionIdGenerator idGenerator = new VoicelinkConnectionIdGenerator(callEventExtension, new LinkedList<>());
            idGenerator.addVoiceLinkConnectionIdToEventUsingCall(callEvent, ciscoTransferEndEv, survivingCall);
        } else {
            logger.debug("Adding voicelink connectionId to CallEvent using survivingCall: {}", survivingCall);
            this.voicelinkConnectionIdGenerator.addVoiceLinkConnectionIdToEventUsingCall(callEvent, ciscoTransferEndEv, survivingCall);
        }

        // For example, in 100→200 transferred to 300, the event for 200 is Inbound and the event
        // for 300 is Outbound.
        if (originalCalled.equals(callEventExtension.getNumber())) {
            callEvent.setDirection(CallEvent.PSCallDirection.Inbound);
        } else {
            callEvent.setDirection(CallEvent.PSCallDirection.Outbound);
        }

        logger.info("Calculated callEvent direction: {} for callEvent {}", callEvent.getDirection(), callEvent);

        return callEvent;
    }
}
