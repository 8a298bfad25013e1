// Stand-in for com.avaya.csta.binding.TerminalUnregisteredEvent of Avaya's DMCC Java library: a terminal was
// unregistered (the stand-in sends none).
package com.avaya.csta.binding;

import ch.ecma.csta.CastorObject;
import ch.ecma.csta.binding.SubjectDeviceID;

public class TerminalUnregisteredEvent extends CastorObject {
    private String reason;
    private SubjectDeviceID device;

    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }
    public SubjectDeviceID getDevice() { return device; }
    public void setDevice(SubjectDeviceID device) { this.device = device; }
}
