// Stand-in for ch.ecma.csta.binding.ConnectionClearedEvent of Avaya's DMCC Java library: one party left a call.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class ConnectionClearedEvent extends CastorObject {
    private ConnectionID droppedConnection;
    private SubjectDeviceID releasingDevice;

    public ConnectionID getDroppedConnection() { return droppedConnection; }
    public void setDroppedConnection(ConnectionID droppedConnection) { this.droppedConnection = droppedConnection; }
    public SubjectDeviceID getReleasingDevice() { return releasingDevice; }
    public void setReleasingDevice(SubjectDeviceID releasingDevice) { this.releasingDevice = releasingDevice; }
}
