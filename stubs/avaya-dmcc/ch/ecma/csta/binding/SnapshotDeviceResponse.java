// Stand-in for ch.ecma.csta.binding.SnapshotDeviceResponse of Avaya's DMCC Java library: the answer to SnapshotDevice.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class SnapshotDeviceResponse extends CastorObject {
    private CrossRefIDorSnapshotDeviceData crossRefIDorSnapshotDeviceData;

    public CrossRefIDorSnapshotDeviceData getCrossRefIDorSnapshotDeviceData() { return crossRefIDorSnapshotDeviceData; }
    public void setCrossRefIDorSnapshotDeviceData(CrossRefIDorSnapshotDeviceData crossRefIDorSnapshotDeviceData) {
        this.crossRefIDorSnapshotDeviceData = crossRefIDorSnapshotDeviceData;
    }
}
