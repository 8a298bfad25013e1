// Stand-in for com.avaya.csta.binding.GetAgentLogin of Avaya's DMCC Java library: the GetAgentLogin request for an ACD
// split.
package com.avaya.csta.binding;

import ch.ecma.csta.CastorObject;
import ch.ecma.csta.binding.DeviceID;

public class GetAgentLogin extends CastorObject {
    private DeviceID device;

    public DeviceID getDevice() { return device; }
    public void setDevice(DeviceID device) { this.device = device; }
}
