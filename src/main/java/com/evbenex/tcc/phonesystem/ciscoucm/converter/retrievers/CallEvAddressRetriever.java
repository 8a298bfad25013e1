/*
 * Each lookup first unwraps the event's call as a CiscoCall. If the call is not one, the
 * CallCtlCallEv methods return the event's own address and the CallEv methods return null. For a
 * Cisco call, the current address is returned whenever it is set, and the
 * RoutableAddressCallEventsFilter given at construction only decides whether replacing a non-null
 * event address is logged. The calling and called lookups follow the same steps.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter.retrievers;

import com.cisco.jtapi.extensions.CiscoCall;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.RoutableAddressCallEventsFilter;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.callcontrol.events.CallCtlCallEv;
import javax.telephony.callcontrol.events.CallCtlTermConnEv;
import javax.telephony.events.CallEv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves calling and called addresses, preferring the Cisco call's current addresses
 * and falling back to the event's or call's original addresses.
 */

public class CallEvAddressRetriever {

    private static final Logger logger = LoggerFactory.getLogger(CallEvAddressRetriever.class);
    /**
     * Used only to test whether the event's address name is a media terminal address.
     */
    private RoutableAddressCallEventsFilter callFilter;

    public CallEvAddressRetriever(RoutableAddressCallEventsFilter callFilter) {
        this.callFilter = callFilter;

    }

    /**
     * Returns the current calling address whenever the Cisco call has one. For example, event
     * address 1001 on a non-media terminal with current address 2002 logs the change and returns
     * 2002, while a missing current address returns 1001.
     */
    public Address getCallingAddress(CallCtlCallEv callEv) {
        Call call = callEv.getCall();
        CiscoCall ciscoCall = call instanceof CiscoCall ? (CiscoCall) call : null;
        Address callingAddress = callEv.getCallingAddress();

        // Terminal connection events keep the event's own calling address
        if (ciscoCall == null || callEv instanceof CallCtlTermConnEv) {
            return callingAddress;
        } else {
            Address currentCallingAddress = ciscoCall.getCurrentCallingAddress();

            if (currentCallingAddress == null) {
                return callingAddress;
            } else if (callEv.getCallingAddress() == null) {
                return currentCallingAddress;
            } else if (callFilter.isMediaTerminalAddress(callEv.getCallingAddress().getName())) {
                return ciscoCall.getCurrentCallingAddress();
            } else {
                logger.info("Changing callingAddress to currentCallingAddress: {}", currentCallingAddress);
                return currentCallingAddress;
            }
        }
    }

    /**
     * Follows getCallingAddress for the called side, including the terminal-connection exception
     * and the logging rule.
     */
    public Address getCalledAddress(CallCtlCallEv callEv) {
        Call call = callEv.getCall();
        CiscoCall ciscoCall = call instanceof CiscoCall ? (CiscoCall) call : null;
        Address calledAddress = callEv.getCalledAddress();

        // Terminal connection events keep the event's own called address
        if (ciscoCall == null || callEv instanceof CallCtlTermConnEv)
            return calledAddress;
        else {
            Address currentCalledAddress = ciscoCall.getCurrentCalledAddress();

            if (currentCalledAddress == null) {
                return calledAddress;
            } else if (callEv.getCalledAddress() == null) {
                return currentCalledAddress;
            } else if (callFilter.isMediaTerminalAddress(callEv.getCalledAddress().getName())) {
                return ciscoCall.getCurrentCalledAddress();
            } else {
                logger.info("Changing calledAddress to currentCalledAddress: {}", currentCalledAddress);
                return currentCalledAddress;
            }
        }
    }

    /**
     * Accepts any CallEv and has no terminal-connection exception. It ignores the event's address
     * and falls back to the call's original calling address when no current one is set.
     */
    public Address getCallingAddressForCallEv(CallEv callEv) {
        Call call = callEv.getCall();
        CiscoCall ciscoCall = call instanceof CiscoCall ? (CiscoCall) call : null;
        if (ciscoCall != null) {
            Address currentCallingAddress = ciscoCall.getCurrentCallingAddress();
            if (currentCallingAddress == null) {
                return ciscoCall.getCallingAddress();
            }
            return currentCallingAddress;
        }
        return null;
    }

    /**
     * Called-side counterpart of getCallingAddressForCallEv; returns null for a call that is not a
     * CiscoCall.
     */
    public Address getCalledAddressForCallEv(CallEv callEv) {
        Call call = callEv.getCall();
        CiscoCall ciscoCall = call instanceof CiscoCall ? (CiscoCall) call : null;
        if (ciscoCall != null) {
            Address currentCalledAddress = ciscoCall.getCurrentCalledAddress();
            if (currentCalledAddress == null) {
                return ciscoCall.getCalledAddress();
            }
            return currentCalledAddress;
        }
        return null;
    }

}
