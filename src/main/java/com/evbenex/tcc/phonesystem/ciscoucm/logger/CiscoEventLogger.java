/*
 * Builds one debug line per JTAPI call event: the event class's simple name, call, meta code and
 * cause come first. It then adds a section for each interface the event implements: call-control
 * cause with calling and called addresses, the Cisco call's current addresses, the connection
 * address and the terminal name. Null addresses, connections and terminals print as "", and
 * nothing is built when debug logging is off.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.logger;

import com.cisco.jtapi.extensions.CiscoCall;

import java.util.Optional;

import javax.telephony.Address;
import javax.telephony.Connection;
import javax.telephony.Terminal;
import javax.telephony.TerminalConnection;
import javax.telephony.callcontrol.events.CallCtlCallEv;
import javax.telephony.callcontrol.events.CallCtlTermConnEv;
import javax.telephony.events.CallEv;
import javax.telephony.events.ConnEv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes one debug line per JTAPI call event: its type, codes, addresses and the connection or terminal it is about.
 */
public class CiscoEventLogger {
    private static final Logger logger = LoggerFactory.getLogger(CiscoEventLogger.class);

    public void log(CallEv event) {
        // Returning early skips the string building and every address lookup when the line would
        // not be written.
        if (!logger.isDebugEnabled()) {
            return;
        }
        StringBuilder line = new StringBuilder(event.getClass().getSimpleName())
            .append(" call=").append(event.getCall())
            .append(" metaCode=").append(event.getMetaCode())
            .append(" cause=").append(event.getCause());
        // These are separate ifs rather than else-if, because one event can implement several of
        // these interfaces and then gets every matching section.
        if (event instanceof CallCtlCallEv) {
            CallCtlCallEv ev = (CallCtlCallEv) event;
            line.append(" callControlCause=").append(ev.getCallControlCause())
                .append(" calling=").append(name(ev.getCallingAddress()))
                .append(" called=").append(name(ev.getCalledAddress()));
        }
        // Tests the event's call rather than the event type, so any event on a Cisco call gets the
        // current calling and called addresses.
        if (event.getCall() instanceof CiscoCall) {
            CiscoCall call = (CiscoCall) event.getCall();
            line.append(" currentCalling=").append(name(call.getCurrentCallingAddress()))
                .append(" currentCalled=").append(name(call.getCurrentCalledAddress()));
        }
        if (event instanceof ConnEv) {
            Connection connection = ((ConnEv) event).getConnection();
            // The Optional chain yields "" when the connection or its address is null.
            line.append(" connection=").append(Optional.ofNullable(connection).map(Connection::getAddress)
                .map(this::name).orElse(""));
        }
        if (event instanceof CallCtlTermConnEv) {
            TerminalConnection terminalConnection = ((CallCtlTermConnEv) event).getTerminalConnection();
            // Likewise yields "" when the terminal connection or its terminal is null.
            line.append(" terminal=").append(Optional.ofNullable(terminalConnection)
                .map(TerminalConnection::getTerminal).map(Terminal::getName).orElse(""));
        }
        logger.debug("{}", line);
    }

    /**
     * Null-safe name lookup shared by every address printed above.
     */
    private String name(Address address) {
        return address == null ? "" : address.getName();
    }
}
