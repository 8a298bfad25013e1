/*
 * Classifies JTAPI call control events into the manager's call statuses (Ringing, Connected,
 * Hangup, Held) from the viewpoint of one extension fixed at construction. findCallStatus tries
 * the four checks in turn and returns the first status that matches, or null when none does.
 * Ringing is decided by event type alone. The other checks also compare the event's control cause,
 * meta code and the address of its connection against the extension's number.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter;

import com.cisco.jtapi.extensions.CiscoCall;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Optional;

import javax.telephony.Address;
import javax.telephony.Connection;
import javax.telephony.TerminalConnection;
import javax.telephony.callcontrol.events.CallCtlCallEv;
import javax.telephony.callcontrol.events.CallCtlConnAlertingEv;
import javax.telephony.callcontrol.events.CallCtlConnDialingEv;
import javax.telephony.callcontrol.events.CallCtlConnDisconnectedEv;
import javax.telephony.callcontrol.events.CallCtlConnEstablishedEv;
import javax.telephony.callcontrol.events.CallCtlConnFailedEv;
import javax.telephony.callcontrol.events.CallCtlConnNetworkAlertingEv;
import javax.telephony.callcontrol.events.CallCtlTermConnDroppedEv;
import javax.telephony.callcontrol.events.CallCtlTermConnHeldEv;
import javax.telephony.callcontrol.events.CallCtlTermConnRingingEv;
import javax.telephony.callcontrol.events.CallCtlTermConnTalkingEv;
import javax.telephony.events.CallEv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallStatusFinder {

    private static final Logger logger = LoggerFactory.getLogger(CallStatusFinder.class);

    /**
     * The extension whose number every Connected, Hangup and Held address comparison uses.
     */
    private final Ccm.Extension extension;

    public CallStatusFinder(Ccm.Extension extension) {
        this.extension = extension;
    }

    /**
     * A null result covers both unrelated event types and recognised types rejected by the cause,
     * meta-code or address checks, e.g. a busy disconnect.
     */
    public CallEvent.PSCallStatus findCallStatus(CallCtlCallEv callEv) {
        if (isRinging(callEv)) return CallEvent.PSCallStatus.Ringing;
        if (isConnected(callEv)) return CallEvent.PSCallStatus.Connected;
        if (isHangup(callEv)) return CallEvent.PSCallStatus.Hangup;
        if (isHeld(callEv)) return CallEvent.PSCallStatus.Held;
        return null;
    }

    /**
     * Dialing, alerting, terminal ringing and network alerting all map to Ringing whichever
     * address the event concerns, so an outgoing dial is also reported as Ringing.
     */
    private boolean isRinging(CallCtlCallEv callEv) {
        boolean isDialing = callEv instanceof CallCtlConnDialingEv;
        boolean isAlerting = callEv instanceof CallCtlConnAlertingEv || callEv instanceof CallCtlTermConnRingingEv;
        boolean isNetworkAlerting = callEv instanceof CallCtlConnNetworkAlertingEv;
        return isDialing || isAlerting || isNetworkAlerting;
    }

    private boolean isConnected(CallCtlCallEv callEv) {
        boolean isConnEstablished = callEv instanceof CallCtlConnEstablishedEv;
        boolean isTermConnTalking = callEv instanceof CallCtlTermConnTalkingEv;

        String extensionNr = extension.getNumber();

        logger.info(
            "isConnected: CallControlCause: {}, MetaCode: {}, Cause: {}, isConnEstablished: {}, isTermConnTalking: {}, extension: {}",
            callEv.getCallControlCause(),
            callEv.getMetaCode(),
            callEv.getCause(),
            isConnEstablished,
            isTermConnTalking,
            extensionNr
        );

        if (isConnEstablished) {
            logger.info("isConnEstablished = true.");

            // An established connection in a transfer that starts a new call is reported as
            // connected at once, without any address check.
            if (callEv.getCallControlCause() == CallCtlCallEv.CAUSE_TRANSFER && callEv.getMetaCode() == CallEv.META_CALL_STARTING) {
                logger.info("Blind transfer case for CallCtlConnEstablishedEv, extension: {} - so returning connected true", extensionNr);
                return true;
            }

            CallCtlConnEstablishedEv ev = (CallCtlConnEstablishedEv) callEv;

            // A missing connection address becomes a placeholder string, so the inbound check
            // below fails and the outbound check passes.
            String connAddress = Optional.ofNullable(ev.getConnection())
                .map(Connection::getAddress)
                .map(Address::getName)
                .orElse("!EMPTY!");

            logger.debug("CallCtlConnEstablishedEv. {} - extension: {} - connAddress: {}", callEv, extensionNr, connAddress);

            String calling = Optional.ofNullable(ev.getCallingAddress())
                .map(Address::getName)
                .orElse("");

            String called = Optional.ofNullable(ev.getCalledAddress())
                .map(Address::getName)
                .orElse("");

            String ext = extension.getNumber();

            // For a transfer cause, the call's current calling and called names replace the
            // event's names when they are available.
            if (callEv.getCallControlCause() == CallCtlCallEv.CAUSE_TRANSFER) {

                Optional<String> currentCalling = Optional.of(callEv)
                    .map(CallEv::getCall)
                    .map(c -> (CiscoCall) c)
                    .map(CiscoCall::getCurrentCallingAddress)
                    .map(Address::getName);

                Optional<String> currentCalled = Optional.of(callEv)
                    .map(CallEv::getCall)
                    .map(c -> (CiscoCall) c)
                    .map(CiscoCall::getCurrentCalledAddress)
                    .map(Address::getName);

                if (currentCalling.isPresent()) {
                    calling = currentCalling.get();
                }

                if (currentCalled.isPresent()) {
                    called = currentCalled.get();
                }

            }

            logger.debug("CallCtlConnEstablishedEv. calling: {}, : called: {} for extension: {}", calling, called, ext);

            boolean connAddressCondition = false;

            // Inbound: Connected only when the established connection is the extension's own. For
            // example, extension 1001 called by 2000 becomes Connected on 1001's established
            // event, not on 2000's.
            if (called.equals(ext)) {
                /*
                 * Inbound call
                 * Prevent to send Connected event before Ringing
                 */
                logger.debug("Inbound call - prevent to send Connected event before Ringing");
                connAddressCondition = connAddress.equals(ext);
            }

            // Outbound: Connected only when the established connection is the far party's. For
            // example, 1001 calling 2000 becomes Connected on 2000's established event, not on its
            // own. If the extension is both calling and called, this check runs last and decides.
            if (calling.equals(ext)) {
                /*
                 * Outbound call
                 * Prevent to send Connected event before Ringing
                 */
                logger.debug("Outbound call - prevent to send Connected event before Ringing");
                connAddressCondition = !connAddress.equals(ext);
            }

            // Any transfer cause makes the result true, whatever the address checks gave.
            boolean isConnected = connAddressCondition || callEv.getCallControlCause() == CallCtlCallEv.CAUSE_TRANSFER;
            logger.info("CallCtlConnEstablishedEv calling: {}, : called: {} for extension: {}. Connected? {}", calling, called, extension.getNumber(), isConnected);
            return isConnected;
        }

        // A talking terminal connection counts as Connected only for a conference merge, a
        // transfer that starts a call, an unhold cause, or a call-progress meta code. For example,
        // a talking event after resuming a held call, with cause unhold, reports Connected.
        if (isTermConnTalking) {
            boolean isConference = callEv.getMetaCode() == CallEv.META_CALL_MERGING && callEv.getCallControlCause() == CallCtlCallEv.CAUSE_CONFERENCE;
            boolean isWarmTransfer = callEv.getCallControlCause() == CallCtlCallEv.CAUSE_TRANSFER && callEv.getMetaCode() == CallEv.META_CALL_STARTING;
            boolean isBlindTransfer = callEv.getCallControlCause() == CallCtlCallEv.CAUSE_UNHOLD || callEv.getMetaCode() == CallEv.META_CALL_PROGRESS;

            logger.info(
                "isTermConnTalking = true. isConference = {}, isWarmTransfer: {}, isBlindTransfer: {}, extension: {}",
                isConference,
                isWarmTransfer,
                isBlindTransfer,
                extensionNr
            );

            boolean isConnected = isConference || isWarmTransfer || isBlindTransfer;
            logger.info("Returning isConnected: {}, extension: {}", isConnected, extensionNr);
            return isConnected;
        }

        logger.info("Returning isConnected: false, extension: {}", extensionNr);

        return false;
    }

    private boolean isHangup(CallCtlCallEv callEv) {
        int callControlCause = callEv.getCallControlCause();
        int metaCode = callEv.getMetaCode();

        // Busy outcomes are excluded from every hangup case, so a busy disconnect or failure
        // yields no Hangup status.
        boolean isDisconnectedNotBusy = callEv instanceof CallCtlConnDisconnectedEv && callControlCause != CallCtlCallEv.CAUSE_BUSY;
        boolean isFailedNotBusy = callEv instanceof CallCtlConnFailedEv && callControlCause != CallCtlCallEv.CAUSE_BUSY;
        boolean isDisconnectedTermConnNotBusy = callEv instanceof CallCtlTermConnDroppedEv && callControlCause != CallCtlCallEv.CAUSE_BUSY;

        logger.info(
            "isHangup: CallControlCause: {}, MetaCode: {}, Cause: {}, isDisconnectedNotBusy: {}, isFailedNotBusy: {},isDisconnectedTermConnNotBusy: {}",
            callEv.getCallControlCause(),
            callEv.getMetaCode(),
            callEv.getCause(),
            isDisconnectedNotBusy,
            isFailedNotBusy,
            isDisconnectedTermConnNotBusy
        );


        // A disconnect with a transfer cause, while a party is being removed or the call is
        // ending, counts only when the disconnected connection belongs to this extension; it is
        // false for other parties' legs.
        if (isDisconnectedNotBusy && (metaCode == CallEv.META_CALL_REMOVING_PARTY || metaCode == CallEv.META_CALL_ENDING) &&  callControlCause == CallCtlCallEv.CAUSE_TRANSFER) {
            /*
            * Normal blind transfer
            * */
            logger.info("Hangup: case of normal blind transfer - isDisconnectedNotBusy");
            CallCtlConnDisconnectedEv ev = (CallCtlConnDisconnectedEv) callEv;
            String connAddress = Optional.ofNullable(ev.getConnection()).map(Connection::getAddress).map(Address::getName).orElse("");
            return connAddress.equals(extension.getNumber());
        }

        // A dropped terminal connection counts only with a removing-party or ending meta code, and
        // only on this extension's address. Dropped events with other meta codes reach the final
        // rule, which does not include them and returns false.
        if (isDisconnectedTermConnNotBusy && (metaCode == CallEv.META_CALL_REMOVING_PARTY || metaCode == CallEv.META_CALL_ENDING)) {
            /*
             * Blind transfer
             * */
            CallCtlTermConnDroppedEv droppedEv = (CallCtlTermConnDroppedEv) callEv;
            String connAddress = Optional.ofNullable(droppedEv.getTerminalConnection()).map(TerminalConnection::getConnection).map(Connection::getAddress).map(Address::getName).orElse("");
            boolean connAddressEqualsExtension = connAddress.equals(extension.getNumber());
            logger.info("Hangup: case of blind transfer with isDisconnectedTermConnNotBusy - returning connAddress equals extension = {}", connAddressEqualsExtension);
            return connAddressEqualsExtension;
        }

        // Remaining rule: any non-busy disconnect or failure whose cause is not conference is a
        // hangup, so a connection dropping out during a conference merge is not reported.
        boolean isHangup = (isDisconnectedNotBusy || isFailedNotBusy) && callEv.getCallControlCause() != CallCtlCallEv.CAUSE_CONFERENCE;

        logger.info("IsHangup? {}", isHangup);
        return isHangup;
    }

    /**
     * Held requires the held terminal connection to be this extension's and the meta code to be
     * call progress; a hold under another meta code, or for another address, returns false.
     */
    private boolean isHeld(CallCtlCallEv callEv) {
        if (callEv instanceof CallCtlTermConnHeldEv) {
            CallCtlTermConnHeldEv ev = (CallCtlTermConnHeldEv) callEv;
            String connAddress = Optional.ofNullable(ev.getTerminalConnection())
                .map(TerminalConnection::getConnection)
                .map(Connection::getAddress)
                .map(Address::getName).orElse("");
            return connAddress.equals(extension.getNumber()) && callEv.getMetaCode() == CallEv.META_CALL_PROGRESS;
        }
        return false;
    }
}
