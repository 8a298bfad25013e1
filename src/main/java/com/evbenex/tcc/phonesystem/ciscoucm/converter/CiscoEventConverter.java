/*
 * Turns one JTAPI call event from Cisco into the platform's PS events for a single monitored
 * extension. The event's runtime type picks the path: call-control events go through
 * CallCtlCallEvConverter and then the routable-address filter, transfer-end events go to
 * TransferEventHandler, and conference-start events go to ConferenceEventHandler. Each path gets
 * the same extension and the same shared participant/connection-id list, so any handler that
 * updates the list changes what later conversions see. Each converter instance handles one event
 * and does all its work when getCallEvents is called.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter;

import com.cisco.jtapi.extensions.CiscoConferenceStartEv;
import com.cisco.jtapi.extensions.CiscoTransferEndEv;
import com.google.common.base.Preconditions;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import javax.telephony.callcontrol.events.CallCtlCallEv;
import javax.telephony.events.CallEv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interprets the CiscoEvents and converts them to CallEvent objects from TCC.
 * <p>
 * The conversion depends on the extension type and criteria based on CiscoEvent values.
 */
public class CiscoEventConverter {

    private static final Logger logger = LoggerFactory.getLogger(CiscoEventConverter.class);

    private final CallEv ciscoEvent;
    private final Ccm.Extension extension;
    private final String queueNumberRegex;
    /**
     * Only the call-control branch uses this filter; the transfer and conference handlers build
     * their own.
     */
    private RoutableAddressCallEventsFilter callEventsFilter;
    /**
     * This list is not copied, so it is shared with the caller and with every handler built from
     * this converter.
     */
    private LinkedList<CallParticipantConnectionIdPair> callParticipantConnectionIdMapping;

    /**
     * Constructor.
     *
     * @param ciscoEvent                     event emitted by Cisco
     * @param extension                      extension description
     * @param callParticipantConnectionIdMapping List storing relation between call participants and VoiceLink Connection IDs
     */
    public CiscoEventConverter(CallEv ciscoEvent, Ccm.Extension extension, LinkedList<CallParticipantConnectionIdPair> callParticipantConnectionIdMapping, String queueNumberRegex) {
        // Only the event and extension are checked; a null mapping or regex is passed on to the
        // handlers as it is.
        Preconditions.checkNotNull(ciscoEvent, "Cisco Event cannot be null.");
        Preconditions.checkNotNull(extension, "Extension cannot be null");
        this.ciscoEvent = ciscoEvent;
        this.extension = extension;
        this.callEventsFilter = new RoutableAddressCallEventsFilter();
        this.callParticipantConnectionIdMapping = callParticipantConnectionIdMapping;
        this.queueNumberRegex = queueNumberRegex;
    }


    /**
     * Returns the collection of PS events (based on CallEv).
     *
     * @return collection of PS events (can be empty)
     */
    public Collection<? extends PSEvent> getCallEvents() {
        // For event types that match no branch below, this stays an empty, modifiable list and is
        // returned as it is.
        Collection<PSEvent> callEvents = new ArrayList<>(Collections.emptyList());

        // The branches are tested in order, so an event that implements more than one of these
        // interfaces takes the first one that matches.
        if (ciscoEvent instanceof CallCtlCallEv) {
            logger.info("Received a call change event: {}, extension: {}, Metacode: {}, CallControlCause: {}", ciscoEvent, extension.getNumber(), ciscoEvent.getMetaCode(), ((CallCtlCallEv) ciscoEvent).getCallControlCause());
            CallCtlCallEvConverter eventConverter = new CallCtlCallEvConverter((CallCtlCallEv) ciscoEvent, extension, callParticipantConnectionIdMapping);
            Collection<CallEvent> callCtlEvents = eventConverter.getCallCtlCallEvents();
            // Call-control events pass through the filter, but transfer and conference results are
            // returned without it; those handlers do their own route-address checks.
            return callEventsFilter.filterToCallEventsWithToNonRouteableAddresses(callCtlEvents);

        }

        if (ciscoEvent instanceof CiscoTransferEndEv) {
            CiscoTransferEndEv ciscoTransferEndEv = (CiscoTransferEndEv) ciscoEvent;
            TransferEventHandler transferEventHandler = new TransferEventHandler(extension, callParticipantConnectionIdMapping, queueNumberRegex);
            return transferEventHandler.onTransferEndEvent(ciscoTransferEndEv);
        }

        if (ciscoEvent instanceof CiscoConferenceStartEv) {
            CiscoConferenceStartEv ciscoConferenceStartEv = (CiscoConferenceStartEv) ciscoEvent;
            ConferenceEventHandler conferenceEventHandler = new ConferenceEventHandler(extension, callParticipantConnectionIdMapping, queueNumberRegex);
            return conferenceEventHandler.onConferenceStartEvent(ciscoConferenceStartEv);
        }

        return callEvents;
    }
}
