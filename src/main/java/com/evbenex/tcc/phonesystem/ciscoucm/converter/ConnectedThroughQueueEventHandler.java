/*
 * Adds a Consult-tagged hangup event when a connected event seems to follow a call that went
 * through a queue (a media-terminal address). The participants of the incoming event decide
 * whether to go on, and the call itself is found through the CallManager singleton. Results are
 * added to the collection passed in, which the caller owns.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter;

import com.evbenex.tcc.manager.CallManager;
import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class ConnectedThroughQueueEventHandler {
    private RoutableAddressCallEventsFilter callFilter;
    private HangupEventGenerator hangupEventGenerator;
    private Ccm.Extension extension;

    public ConnectedThroughQueueEventHandler(Ccm.Extension extension) {
        this.extension = extension;
        this.callFilter = new RoutableAddressCallEventsFilter();
        this.hangupEventGenerator = new HangupEventGenerator();
    }

    public void handlePreviousQueueConnectedEvent(CallEvent callEvent, Collection<CallEvent> callEvents)
    {
        Collection<Ccm.Extension> participants = callEvent.getParticipants();
        // If the new event already involves a queue address, it is still the queue leg itself, so
        // nothing is done.
        boolean isAnyParticipantTheQueue = participants.stream().anyMatch(p -> callFilter.isMediaTerminalAddress(p.getNumber()));
        if (isAnyParticipantTheQueue)
        {
            return;
        }

        boolean foundCallByPsConnectionId = false;
        // The lookup by participants comes first; the phone-system connection id is tried only
        // when that finds nothing and an id is present.
        TenfoldCall<?> tenfoldCall = CallManager.getInstance().findCallByExtensions(participants);
        if (tenfoldCall == null && StringUtils.isNotEmpty(callEvent.getPhoneSystemConnectionId())) {
            tenfoldCall = CallManager.getInstance().findCallByPsConnectionId(callEvent.getPhoneSystemConnectionId());
            // The flag is set even if this second lookup also finds nothing; the null check below
            // covers that case.
            foundCallByPsConnectionId = true;
        }

        // A call found by participants is ignored; only a call found through the connection id is
        // handled, and only while it is still Connected.
        if (tenfoldCall != null && foundCallByPsConnectionId) {
            if (tenfoldCall.getStatus() != CallEvent.PSCallStatus.Connected)
            {
                return;
            }

            Collection<Ccm.Extension> tenfoldCallParticipants = tenfoldCall.getParticipants();
            if (tenfoldCallParticipants.stream().anyMatch(p -> callFilter.isMediaTerminalAddress(p.getNumber())))
            {
                // The anyMatch above ensures findFirst has a value, so get() does not throw here.
                Ccm.Extension queueExtension = tenfoldCallParticipants.stream().filter(p -> callFilter.isMediaTerminalAddress(p.getNumber())).findFirst().get();
                // Only outbound calls get the hangup; it names this extension and the queue
                // number, and its Consult tag marks it as the end of the consult leg.
                if (tenfoldCall.getDirection() == CallEvent.PSCallDirection.Outbound)
                {
                    CallEvent hangupEvent = hangupEventGenerator.createHangupEvent(tenfoldCall, this.extension.getNumber(), queueExtension.getNumber() );
                    hangupEvent.setCallTag(CallTag.Consult);
                    callEvents.add(hangupEvent);
                }

            }
        }
    }
}
