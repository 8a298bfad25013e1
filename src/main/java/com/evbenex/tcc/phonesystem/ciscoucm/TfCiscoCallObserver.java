/*
 * Receives JTAPI call-change batches for one extension and turns each CallEv into zero or more
 * PSEvents for the listener. Each event is logged, then handed to a new CiscoEventConverter
 * together with the extension, the queue-number pattern and a participant/connection-id list that
 * this observer owns. Every converter gets the same list, so what one event records there is
 * visible when later events are converted.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.CallParticipantConnectionIdPair;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.CiscoEventConverter;
import com.evbenex.tcc.phonesystem.ciscoucm.logger.CiscoEventLogger;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Collection;
import java.util.LinkedList;

import javax.telephony.callcontrol.CallControlCallObserver;
import javax.telephony.events.CallEv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TfCiscoCallObserver implements CallControlCallObserver {

    private static final Logger logger = LoggerFactory.getLogger(TfCiscoCallObserver.class);

    private final String queueNumberRegex;
    private Ccm.Extension extension;
    private PSEventListener listener;
    private CiscoEventLogger ciscoEventLogger;
    /**
     * This list is kept for the whole life of the observer and passed to every converter.
     */
    private LinkedList<CallParticipantConnectionIdPair> callParticipantConnectionIdMapping;

    public TfCiscoCallObserver(Ccm.Extension extension, PSEventListener listener, String queueNumberRegex) {
        this.extension = extension;
        this.listener = listener;
        this.ciscoEventLogger = new CiscoEventLogger();
        this.callParticipantConnectionIdMapping = new LinkedList<>();
        this.queueNumberRegex = queueNumberRegex;
    }

    @Override
    public void callChangedEvent(CallEv[] callEvs) {

        // One try surrounds the whole loop, so an exception on one event is logged and the rest of
        // that batch is skipped.
        try {

            for (CallEv ciscoEvent : callEvs) {
                ciscoEventLogger.log(ciscoEvent);
                logger.info("Received a call change event: {}, extension: {}, Metacode: {}",
                        ciscoEvent, extension.getNumber(), ciscoEvent.getMetaCode());
                // A new converter is built for each event, but the mapping list and regex passed
                // to it are the same for every event.
                CiscoEventConverter eventConverter = new CiscoEventConverter(ciscoEvent, extension, callParticipantConnectionIdMapping, queueNumberRegex);
                Collection<? extends PSEvent> callEvents = eventConverter.getCallEvents();

                // An event that converts to an empty collection is only logged at debug level and
                // nothing reaches the listener.
                if (!callEvents.isEmpty()) {
                    callEvents.forEach((callEvent) -> {
                        logger.debug("Will send a Call Event to the cloud: {}", callEvent);
                        listener.handleEvent(callEvent);
                    });
                } else {
                    logger.debug("Ignoring Call Event: {}", ciscoEvent);
                }
            }
        } catch (Exception e) {
            logger.error("Failed to handle Call Changed Event.", e);
        }
    }
}
