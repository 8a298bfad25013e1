// Stand-in for ch.ecma.csta.binding.HeldEvent of Avaya's DMCC Java library: a party put a call on hold.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class HeldEvent extends CastorObject {
    private ConnectionID heldConnection;
    private SubjectDeviceID holdingDevice;

    public ConnectionID getHeldConnection() { return heldConnection; }
    public void setHeldConnection(ConnectionID heldConnection) { this.heldConnection = heldConnection; }
    public SubjectDeviceID getHoldingDevice() { return holdingDevice; }
    public void setHoldingDevice(SubjectDeviceID holdingDevice) { this.holdingDevice = holdingDevice; }
}
