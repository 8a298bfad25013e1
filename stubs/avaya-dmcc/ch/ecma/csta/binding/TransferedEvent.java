// Stand-in for ch.ecma.csta.binding.TransferedEvent of Avaya's DMCC Java library: a call was transferred.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;
import ch.ecma.csta.binding.types.LocalConnectionState;

public class TransferedEvent extends CastorObject {
    private ConnectionID primaryOldCall;
    private ConnectionID secondaryOldCall;
    private SubjectDeviceID transferringDevice;
    private ExtendedDeviceID transferredToDevice;
    private ConnectionList transferredConnections;
    private LocalConnectionState localConnectionInfo;

    public ConnectionID getPrimaryOldCall() { return primaryOldCall; }
    public void setPrimaryOldCall(ConnectionID primaryOldCall) { this.primaryOldCall = primaryOldCall; }
    public ConnectionID getSecondaryOldCall() { return secondaryOldCall; }
    public void setSecondaryOldCall(ConnectionID secondaryOldCall) { this.secondaryOldCall = secondaryOldCall; }
    public SubjectDeviceID getTransferringDevice() { return transferringDevice; }
    public void setTransferringDevice(SubjectDeviceID transferringDevice) {
        this.transferringDevice = transferringDevice;
    }
    public ExtendedDeviceID getTransferredToDevice() { return transferredToDevice; }
    public void setTransferredToDevice(ExtendedDeviceID transferredToDevice) {
        this.transferredToDevice = transferredToDevice;
    }
    public ConnectionList getTransferredConnections() { return transferredConnections; }
    public void setTransferredConnections(ConnectionList transferredConnections) {
        this.transferredConnections = transferredConnections;
    }
    public LocalConnectionState getLocalConnectionInfo() { return localConnectionInfo; }
    public void setLocalConnectionInfo(LocalConnectionState localConnectionInfo) {
        this.localConnectionInfo = localConnectionInfo;
    }
}
