// Stand-in for ch.ecma.csta.binding.ExtendedDeviceID of Avaya's DMCC Java library: a device named in an event.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class ExtendedDeviceID extends CastorObject {
    private DeviceID deviceIdentifier;

    public DeviceID getDeviceIdentifier() { return deviceIdentifier; }
    public void setDeviceIdentifier(DeviceID deviceIdentifier) { this.deviceIdentifier = deviceIdentifier; }
}
