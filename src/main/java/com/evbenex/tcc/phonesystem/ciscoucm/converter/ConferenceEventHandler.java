/*
 * Builds the events for a Cisco conference start as seen from one extension. It reads the calling
 * and called numbers of both calls involved and treats the final call's calling side as the
 * customer, its called side as the first agent, and the conferenced call's called side as the
 * second agent. From these numbers it makes an endpoint-changed event and a Connected CallEvent
 * tagged Conference on the final call. The CallEvent gets a direction, a connection id from the
 * shared mapping and, when one is found, a parent call. Either event can be dropped: the first
 * when a route address is involved, the second when there is no customer number or the extension
 * takes no part.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter;

import com.cisco.jtapi.extensions.CiscoCall;
import com.cisco.jtapi.extensions.CiscoConferenceStartEv;
import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.EndpointChangedEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConferenceEventHandler has a single onConferenceStartEvent method, which is called when a
 * CiscoConferenceStartEv event arrives. The events are built from the addresses of the conferenced call and the final call.
 */
public class ConferenceEventHandler {

    private static final Logger logger = LoggerFactory.getLogger(ConferenceEventHandler.class);

    private final RoutableAddressCallEventsFilter callEventsFilter;
    private final VoicelinkConnectionIdGenerator voicelinkConnectionIdGenerator;
    private final ParentCallFinder parentCallFinder;
    private final TransfersCallAddressesRetriever callAddressesRetriever;
    private final Ccm.Extension extension;

    /**
     * The extension must not be null, because its number is read here for the parent-call lookup.
     */
    public ConferenceEventHandler(Ccm.Extension extension, LinkedList<CallParticipantConnectionIdPair> callParticipantConnectionIdMapping, String queueNumberRegex) {
        callEventsFilter = new RoutableAddressCallEventsFilter();
        this.voicelinkConnectionIdGenerator = new VoicelinkConnectionIdGenerator(extension, callParticipantConnectionIdMapping);
        this.parentCallFinder = new ParentCallFinder(extension.getNumber());
        this.callAddressesRetriever = new TransfersCallAddressesRetriever(queueNumberRegex);
        this.extension = extension;
    }

    /**
     * Processes the conference start event. An EndpointChangedEvent and a CallEvent for the final call
     * with status Connected and the Conference call tag may be generated.
     *
     * @param ciscoConferenceStartEv event
     */
    public Collection<PSEvent> onConferenceStartEvent(CiscoConferenceStartEv ciscoConferenceStartEv) {

        Collection<PSEvent> callEvents = new ArrayList<>();

        // Both calls are cast to CiscoCall; if either one is not a CiscoCall, a ClassCastException
        // is thrown out of this method.
        CiscoCall conferencedCall = (CiscoCall) ciscoConferenceStartEv.getConferencedCall();
        CiscoCall finalCall = (CiscoCall) ciscoConferenceStartEv.getFinalCall();

        createConferenceCallEvents(ciscoConferenceStartEv, conferencedCall, finalCall, callEvents);

        return callEvents;
    }

    /**
     * Adds an EndpointChangedEvent (unless it contains a route address) and a connected CallEvent with finalCall as call src.
     *
     * @param ciscoConferenceStartEv
     * @param callEvents
     */
    private void createConferenceCallEvents(CiscoConferenceStartEv ciscoConferenceStartEv, CiscoCall conferencedCall, CiscoCall finalCall, Collection<PSEvent> callEvents) {
        logger.info("Trying to getValidCallingAddress for conferencedCall.");
        // The retriever is built with the queue-number regex, so the numbers it returns depend on
        // that pattern as well as on the call.
        String conferencedCalling = callAddressesRetriever.getValidCallingAddress(conferencedCall);
        logger.info("Trying to getValidCalledAddress for conferencedCall.");
        String conferencedCalled = callAddressesRetriever.getValidCalledAddress(conferencedCall);
        logger.info("Trying to getValidCallingAddress for finalCall.");
        String finalCalling = callAddressesRetriever.getValidCallingAddress(finalCall);
        logger.info("Trying to getValidCalledAddress for finalCall.");
        String finalCalled = callAddressesRetriever.getValidCalledAddress(finalCall);

        String ext = this.extension.getNumber();

        logger.info("CiscoConferenceStartEv (conference) - conferencedCalling: {} - conferenceCalled: {} - finalCalling: {} - finalCalled: {} for ext: {}", conferencedCalling, conferencedCalled, finalCalling, finalCalled, ext);

        // Example: a customer on 5551000 reaches agent 2001 in the final call, and 2001 brings in
        // 2002 through the conferenced call; customer is 5551000, agent1 is 2001, agent2 is 2002.
        String customerNumber = finalCalling;
        String agent1Number = finalCalled;
        String agent2Number = conferencedCalled;

        // Only the second agent's number is formatted; it then serves as the endpoint event's
        // first argument and as the extension of the CallEvent.
        agent2Number = TenfoldCall.formatPhoneNumber(agent2Number);
        String newEndpoint = customerNumber;
        String extensionWithTransferString = agent2Number;

        EndpointChangedEvent endpointChangedEvent = new EndpointChangedEvent(extensionWithTransferString, agent1Number, customerNumber);
        logger.info("Created an endpointChangedEvent - agent2Nr: {}, customerNr: {}, agent1Nr: {}", agent2Number, customerNumber, agent1Number);
        // The endpoint event is dropped if any of its three numbers is a route address, but the
        // CallEvent below is still built.
        if (!endpointChangedEventContainsRouteableAddress(endpointChangedEvent)) {
            callEvents.add(endpointChangedEvent);
            logger.info("Added new EndpointChangedEvent. OldEndpoint: {}, newEndpoint: {}.", endpointChangedEvent.getOldEndpoint(), endpointChangedEvent.getNewEndpoint());
        }

        // This check comes after the endpoint event has been added, so with no customer number the
        // result can hold only that endpoint event.
        if (newEndpoint == null || newEndpoint.equals("")) {
            logger.info("New endpoint is null or is empty - ignoring this conferenceStartEv.");
            return;
        }

        // The participants are the second agent and the customer; the first agent is not included.
        Collection<String> participants = new ArrayList<>(Arrays.asList(extensionWithTransferString, newEndpoint));
        // A new extension holding only the second agent's number is built, so the event is
        // reported for that agent and not for the monitored extension.
        Ccm.Extension extensionWithTransfer = Ccm.Extension.newBuilder().setNumber(extensionWithTransferString).build();
        CallEvent callEvent = new CallEvent<>(finalCall, participants);
        callEvent.setStatus(CallEvent.PSCallStatus.Connected);
        callEvent.setCallTag(CallTag.Conference);
        callEvent.setOriginatingPhoneNumber(customerNumber);
        callEvent.setExtension(extensionWithTransfer);
        // check if outbound or inbound
        if (conferencedCalling.equals(ext)) {
            callEvent.setDirection(CallEvent.PSCallDirection.Outbound);
        } else {
            callEvent.setDirection(CallEvent.PSCallDirection.Inbound);
        }

        logger.info("Created CallEvent for conference: {}, extension: {}, participants: {}", callEvent, extensionWithTransferString, participants);

        logger.info("Trying to add voicelink connectionId to event using finalCall.");
        // The connection id is looked up in the shared mapping using the final call, not the
        // conferenced call.
        voicelinkConnectionIdGenerator.addVoiceLinkConnectionIdToEventUsingCall(callEvent, ciscoConferenceStartEv, finalCall);

        // The parent is searched for using the final call's two numbers; it is linked only when a
        // non-empty participant list comes back.
        Collection<String> parentParticipants = parentCallFinder.findParentCall(finalCalling, finalCalled);
        if (parentParticipants != null && !parentParticipants.isEmpty()) {
            callEvent.linkParentCall(parentParticipants);
        }

        // The CallEvent is returned only when the monitored extension is the customer, the first
        // agent or the second agent; otherwise it is built but thrown away.
        if (ext.equals(finalCalling) || ext.equals(finalCalled) || ext.equals(conferencedCalled)) {
            logger.info("CallEvent Connected for conference was added to the callEvents collection: {}", callEvent);
            callEvents.add(callEvent);
        }
    }

    /**
     * Returns false for null; otherwise returns true if the new endpoint, old endpoint or main
     * extension is a route address.
     */
    private boolean endpointChangedEventContainsRouteableAddress(EndpointChangedEvent endpointChangedEvent) {
        if (endpointChangedEvent == null) {
            return false;
        }

        String newEndpoint = endpointChangedEvent.getNewEndpoint();
        String oldEndpoint = endpointChangedEvent.getOldEndpoint();
        String mainExtension = endpointChangedEvent.getMainExtension();
        return callEventsFilter.isRouteAddress(newEndpoint) || callEventsFilter.isRouteAddress(oldEndpoint) || callEventsFilter.isRouteAddress(mainExtension);

    }
}
