// Stand-in for ch.ecma.csta.binding.SnapshotDeviceResponseInfo of Avaya's DMCC Java library: one call of a device
// snapshot, with the state of the device's connection to it.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;
import ch.ecma.csta.binding.types.LocalConnectionState;

public class SnapshotDeviceResponseInfo extends CastorObject {
    private ConnectionID connectionIdentifier;
    private LocalCallState localCallState;

    public ConnectionID getConnectionIdentifier() { return connectionIdentifier; }
    public void setConnectionIdentifier(ConnectionID connectionIdentifier) {
        this.connectionIdentifier = connectionIdentifier;
    }
    public LocalCallState getLocalCallState() { return localCallState; }
    public void setLocalCallState(LocalCallState localCallState) { this.localCallState = localCallState; }

    public static class LocalCallState extends CastorObject {
        private CompoundCallState compoundCallState;

        public CompoundCallState getCompoundCallState() { return compoundCallState; }
        public void setCompoundCallState(CompoundCallState compoundCallState) {
            this.compoundCallState = compoundCallState;
        }
    }

    public static class CompoundCallState extends CastorObject {
        private LocalConnectionState[] localConnectionState;

        public LocalConnectionState[] getLocalConnectionState() { return localConnectionState; }
        public void setLocalConnectionState(LocalConnectionState[] states) { this.localConnectionState = states; }
    }
}
