/*
 * Wraps a JTAPI Provider and one extension. makeCall looks up that extension's Address, creates a
 * new Call on the provider and connects it from the given terminal to the destination. It reports
 * whether JTAPI returned any connections, and JTAPI exceptions propagate unchanged to the caller.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.Connection;
import javax.telephony.InvalidArgumentException;
import javax.telephony.InvalidPartyException;
import javax.telephony.InvalidStateException;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.PrivilegeViolationException;
import javax.telephony.Provider;
import javax.telephony.ResourceUnavailableException;
import javax.telephony.Terminal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Places calls from one extension (line) of the provider, on the device (terminal) given.
 */
public class CiscoDeviceAdapter {
    private static final Logger logger = LoggerFactory.getLogger(CiscoDeviceAdapter.class);

    /**
     * Each makeCall creates a new Call on this provider; this class never releases or shuts it
     * down.
     */
    private final Provider provider;
    private final String extension;

    public CiscoDeviceAdapter(Provider provider, String extension) {
        this.provider = provider;
        this.extension = extension;
    }

    /**
     * Calls the destination from the extension on the terminal.
     *
     * @return true when the call was placed (it has connections)
     */
    public boolean makeCall(Terminal terminal, String destination) throws InvalidArgumentException,
        ResourceUnavailableException, InvalidStateException, PrivilegeViolationException,
        MethodNotSupportedException, InvalidPartyException {
        // Looking up the address first means an extension unknown to the provider throws
        // InvalidArgumentException before any Call is created.
        Address address = provider.getAddress(extension);
        Call call = provider.createCall();
        // In JTAPI, connect returns the originating and destination connections of the new call.
        Connection[] connections = call.connect(terminal, address, destination);
        logger.debug("Call {} from {} on {} to {}: {} connections", call, extension, terminal.getName(), destination,
            connections == null ? 0 : connections.length);
        // A null or empty array counts as not placed, matching the count of 0 logged above.
        return connections != null && connections.length > 0;
    }
}
