// Stand-in for ch.ecma.csta.binding.Endpoint of Avaya's DMCC Java library: the device at the end of a connection.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class Endpoint extends CastorObject {
    private DeviceID deviceID;

    public DeviceID getDeviceID() { return deviceID; }
    public void setDeviceID(DeviceID deviceID) { this.deviceID = deviceID; }
}
