// Stand-in for com.avaya.csta.registration.RegistrationAdapter of Avaya's DMCC Java library: a listener of terminal
// registration events with empty methods to override; the stand-in sends none.
package com.avaya.csta.registration;

import com.avaya.csta.binding.TerminalReregisteredEvent;
import com.avaya.csta.binding.TerminalUnregisteredEvent;

public class RegistrationAdapter {
    public void terminalUnregistered(TerminalUnregisteredEvent event) {
    }

    public void terminalReregistered(TerminalReregisteredEvent event) {
    }
}
