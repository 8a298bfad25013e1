/*
 * Translates terminal events into device-status updates on the ResourceChangeListener, keyed by
 * terminal name. An in-service event reports true and an out-of-service event reports false. Every
 * event's class name is logged at debug level, and any other event type is ignored.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import com.cisco.jtapi.extensions.CiscoTermInServiceEv;
import com.cisco.jtapi.extensions.CiscoTermOutOfServiceEv;
import com.cisco.jtapi.extensions.CiscoTerminal;

import javax.telephony.TerminalObserver;
import javax.telephony.events.TermEv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TfTerminalObserver implements TerminalObserver {
    private static final Logger logger = LoggerFactory.getLogger(CiscoUcmAdapter.class);
    private final ResourceChangeListener resourceChangeListener;

    public TfTerminalObserver(ResourceChangeListener resourceChangeListener) {
        this.resourceChangeListener = resourceChangeListener;
    }

    @Override
    public void terminalChangedEvent(TermEv[] termEvs) {
        for (TermEv termEv : termEvs) {
            logger.debug("Received terminal event {}", termEv.getClass().getSimpleName());
            if (termEv instanceof CiscoTermInServiceEv) {
                CiscoTermInServiceEv ev = (CiscoTermInServiceEv) termEv;
                // The terminal is cast to CiscoTerminal, although only getName is used from it.
                CiscoTerminal terminal = (CiscoTerminal) ev.getTerminal();
                // An event without a terminal gives no name, so no status update is sent for it.
                if(terminal != null) {
                    resourceChangeListener.deviceChangeStatus(terminal.getName(), true);
                }
            }

            // This check runs even after the in-service branch, so each event is tested against
            // both types.
            if (termEv instanceof CiscoTermOutOfServiceEv) {
                CiscoTermOutOfServiceEv ev = (CiscoTermOutOfServiceEv) termEv;
                CiscoTerminal terminal = (CiscoTerminal) ev.getTerminal();
                if(terminal != null) {
                    resourceChangeListener.deviceChangeStatus(terminal.getName(), false);
                }
            }
        }
    }
}
