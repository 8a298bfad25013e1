// Stand-in for com.avaya.csta.binding.GetCallInformation of Avaya's DMCC Java library: the GetCallInformation request.
package com.avaya.csta.binding;

import ch.ecma.csta.CastorObject;
import ch.ecma.csta.binding.DeviceID;

public class GetCallInformation extends CastorObject {
    private DeviceID device;

    public DeviceID getDevice() { return device; }
    public void setDevice(DeviceID device) { this.device = device; }
}
