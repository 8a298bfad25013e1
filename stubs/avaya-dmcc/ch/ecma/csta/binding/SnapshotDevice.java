// Stand-in for ch.ecma.csta.binding.SnapshotDevice of Avaya's DMCC Java library: the SnapshotDevice request.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class SnapshotDevice extends CastorObject {
    private DeviceID snapshotObject;

    public DeviceID getSnapshotObject() { return snapshotObject; }
    public void setSnapshotObject(DeviceID snapshotObject) { this.snapshotObject = snapshotObject; }
}
