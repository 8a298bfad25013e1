// Stand-in for ch.ecma.csta.binding.CrossRefIDorSnapshotDeviceData of Avaya's DMCC Java library: the data of a device
// snapshot.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class CrossRefIDorSnapshotDeviceData extends CastorObject {
    private SnapshotDeviceDataList snapshotData;

    public SnapshotDeviceDataList getSnapshotData() { return snapshotData; }
    public void setSnapshotData(SnapshotDeviceDataList snapshotData) { this.snapshotData = snapshotData; }
}
