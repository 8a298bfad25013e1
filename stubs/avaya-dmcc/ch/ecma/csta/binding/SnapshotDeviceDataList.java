// Stand-in for ch.ecma.csta.binding.SnapshotDeviceDataList of Avaya's DMCC Java library: the calls of a device
// snapshot.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class SnapshotDeviceDataList extends CastorObject {
    private SnapshotDeviceResponseInfo[] snapshotDeviceResponseInfo;

    public SnapshotDeviceResponseInfo[] getSnapshotDeviceResponseInfo() { return snapshotDeviceResponseInfo; }
    public void setSnapshotDeviceResponseInfo(SnapshotDeviceResponseInfo[] snapshotDeviceResponseInfo) {
        this.snapshotDeviceResponseInfo = snapshotDeviceResponseInfo;
    }
}
