// Stand-in for ch.ecma.csta.binding.ConnectionID of Avaya's DMCC Java library: one device's connection to one call.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class ConnectionID extends CastorObject {
    private String callID;
    private LocalDeviceID deviceID;

    public String getCallID() { return callID; }
    public void setCallID(String callID) { this.callID = callID; }
    public LocalDeviceID getDeviceID() { return deviceID; }
    public void setDeviceID(LocalDeviceID deviceID) { this.deviceID = deviceID; }
}
