// Stand-in for ch.ecma.csta.binding.RetrievedEvent of Avaya's DMCC Java library: a party took a call off hold.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class RetrievedEvent extends CastorObject {
    private ConnectionID retrievedConnection;
    private SubjectDeviceID retrievingDevice;

    public ConnectionID getRetrievedConnection() { return retrievedConnection; }
    public void setRetrievedConnection(ConnectionID retrievedConnection) {
        this.retrievedConnection = retrievedConnection;
    }
    public SubjectDeviceID getRetrievingDevice() { return retrievingDevice; }
    public void setRetrievingDevice(SubjectDeviceID retrievingDevice) { this.retrievingDevice = retrievingDevice; }
}
