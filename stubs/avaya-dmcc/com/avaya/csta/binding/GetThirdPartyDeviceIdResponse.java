// Stand-in for com.avaya.csta.binding.GetThirdPartyDeviceIdResponse of Avaya's DMCC Java library: the answer to
// GetThirdPartyDeviceId.
package com.avaya.csta.binding;

import ch.ecma.csta.CastorObject;
import ch.ecma.csta.binding.DeviceID;

public class GetThirdPartyDeviceIdResponse extends CastorObject {
    private DeviceID device;

    public DeviceID getDevice() { return device; }
    public void setDevice(DeviceID device) { this.device = device; }
}
