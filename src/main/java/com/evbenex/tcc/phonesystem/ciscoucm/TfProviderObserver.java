/*
 * Translates provider events about terminals into CTI-permission updates on the
 * ResourceChangeListener, keyed by terminal name. A removed terminal reports false and a created
 * terminal reports true. Any other provider event type is ignored.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import com.cisco.jtapi.extensions.CiscoTermCreatedEv;
import com.cisco.jtapi.extensions.CiscoTermRemovedEv;

import javax.telephony.ProviderObserver;
import javax.telephony.Terminal;
import javax.telephony.events.ProvEv;

public class TfProviderObserver implements ProviderObserver {

 private final ResourceChangeListener resourceChangeListener;

    public TfProviderObserver(ResourceChangeListener resourceChangeListener) {
        this.resourceChangeListener = resourceChangeListener;
    }

    @Override
    public void providerChangedEvent(ProvEv[] provEvs) {
        // The two type checks are independent, so each event is tested against both.
        for (ProvEv provEv : provEvs) {
            if (provEv instanceof CiscoTermRemovedEv) {
                CiscoTermRemovedEv ev = (CiscoTermRemovedEv) provEv;
                Terminal terminal = ev.getTerminal();
                // Events that carry no terminal are skipped, because the update needs the
                // terminal's name.
                if (terminal != null) {
                    resourceChangeListener.deviceChangeCTIPermission(terminal.getName(), false);
                }
            }

            if (provEv instanceof CiscoTermCreatedEv) {
                CiscoTermCreatedEv ev = (CiscoTermCreatedEv) provEv;
                Terminal terminal = ev.getTerminal();
                if (terminal != null) {
                    resourceChangeListener.deviceChangeCTIPermission(terminal.getName(), true);
                }
            }
        }
    }
}
