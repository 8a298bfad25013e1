// Stand-in for ch.ecma.csta.binding.GetAgentState of Avaya's DMCC Java library: the GetAgentState request.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class GetAgentState extends CastorObject {
    private DeviceID device;

    public DeviceID getDevice() { return device; }
    public void setDevice(DeviceID device) { this.device = device; }
}
