// Stand-in for ch.ecma.csta.binding.SnapshotCallResponseInfo of Avaya's DMCC Java library: one party of a call
// snapshot.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;
import ch.ecma.csta.binding.types.LocalConnectionState;

public class SnapshotCallResponseInfo extends CastorObject {
    private SubjectDeviceID deviceOnCall;
    private ConnectionID callIdentifier;
    private LocalConnectionState localConnectionInfo;

    public SubjectDeviceID getDeviceOnCall() { return deviceOnCall; }
    public void setDeviceOnCall(SubjectDeviceID deviceOnCall) { this.deviceOnCall = deviceOnCall; }
    public ConnectionID getCallIdentifier() { return callIdentifier; }
    public void setCallIdentifier(ConnectionID callIdentifier) { this.callIdentifier = callIdentifier; }
    public LocalConnectionState getLocalConnectionInfo() { return localConnectionInfo; }
    public void setLocalConnectionInfo(LocalConnectionState localConnectionInfo) {
        this.localConnectionInfo = localConnectionInfo;
    }
}
