// Stand-in for com.avaya.csta.binding.TerminalReregisteredEvent of Avaya's DMCC Java library: a terminal registered
// again (the stand-in sends none).
package com.avaya.csta.binding;

import ch.ecma.csta.CastorObject;

public class TerminalReregisteredEvent extends CastorObject {
    private String reason;

    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }
}
