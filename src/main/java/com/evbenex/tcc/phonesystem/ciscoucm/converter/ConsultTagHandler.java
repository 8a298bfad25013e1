/*
 * Sets the Consult call tag on a CallEvent when the JTAPI event shows a consultation. There are
 * two ways to get the tag: a CiscoConsultCall whose calling address is not a queue address, or a
 * held event whose Cisco feature reason is 2. The only state is a route-address filter used for
 * the queue check.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter;

import com.cisco.jtapi.CallCtlTermConnHeldEvImpl;
import com.cisco.jtapi.extensions.CiscoConsultCall;
import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.psevents.CallEvent;

import java.util.Optional;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.TerminalConnection;
import javax.telephony.callcontrol.CallControlCall;
import javax.telephony.callcontrol.events.CallCtlCallEv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsultTagHandler{

    private static final Logger logger = LoggerFactory.getLogger(ConsultTagHandler.class);
    private RoutableAddressCallEventsFilter callFilter;

    public ConsultTagHandler()
    {
        this.callFilter = new RoutableAddressCallEventsFilter();
    }

    /**
     * The CallEvent is changed in place; if neither case applies, its tag is left as it was.
     */
    public void addConsultTag(CallEvent callEvent, CallCtlCallEv callEv, Address callingAddress) {

        try {
            Call call = callEv.getCall();

            if (call instanceof CiscoConsultCall) {
                CiscoConsultCall ciscoConsultCall = (CiscoConsultCall) call;
                logger.info("Found ciscoConsult call.");
                // map returns an empty Optional when there is no consulting terminal connection; a
                // null callingAddress makes Optional.of throw, and the catch below absorbs that,
                // so no tag is set.
                Optional<TerminalConnection> consultingTerminalConnection = Optional.of(ciscoConsultCall).map(CiscoConsultCall::getConsultingTerminalConnection);
                Optional<String> callingAddressName = Optional.of(callingAddress).map(Address::getName);

                if (consultingTerminalConnection.isPresent() && callingAddressName.isPresent()) {
                    logger.info("CiscoConsultCall: consultingTerminalConnection is present and calling address name is present.");
                    // When the caller is a queue address, the consult tag is not set here, and the
                    // code goes on to the held-event check.
                    if (!callFilter.isMediaTerminalAddress(callingAddressName.get())) {

                        // The called name is used only in the log message and falls back to ""
                        // when it is missing.
                        String calledAddressName = Optional.of(ciscoConsultCall).map(CallControlCall::getCalledAddress).map(Address::getName).orElse("");
                        logger.info("Setting callEvent callTag to Consult because callingAddress is not a queue address. Calling address name: {}, called address name: {}", callingAddressName.get(), calledAddressName);
                        callEvent.setCallTag(CallTag.Consult);
                        logger.info("Call tag consult set successfully in CallEvent (case with CiscoConsultCall without the queue).");
                        return;
                    }
                }
            }

            // This second case covers transfers that do not show up as a CiscoConsultCall but
            // arrive as a held event.
            if (callEvent.getStatus() == CallEvent.PSCallStatus.Held) {

                // The feature reason can only be read from the Cisco implementation class, so any
                // other held event type leaves the tag unchanged.
                if (!(callEv instanceof CallCtlTermConnHeldEvImpl)) {
                    return;
                }

                CallCtlTermConnHeldEvImpl callCtlTermConnHeldEv = (CallCtlTermConnHeldEvImpl) callEv;
                int ciscoFeatureReason = callCtlTermConnHeldEv.getCiscoFeatureReason();

                // 2 is the transfer feature reason (REASON_TRANSFER)
                if (ciscoFeatureReason == 2) {
                    callEvent.setCallTag(CallTag.Consult);
                    logger.info("Call tag consult set successfully in CallEvent (case when ciscoFeatureReason == REASON_TRANSFER).");
                }
            }
            else {
                logger.info("Call tag consult was not set because it is not needed for this event.");
            }
        } catch (Exception e) {
            logger.info("Exception occurred for scenario with added call tags: {}", e.getMessage());
        }
    }
}
