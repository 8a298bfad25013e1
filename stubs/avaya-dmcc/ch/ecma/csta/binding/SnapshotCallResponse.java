// Stand-in for ch.ecma.csta.binding.SnapshotCallResponse of Avaya's DMCC Java library: the answer to SnapshotCall,
// one entry per party of the call.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class SnapshotCallResponse extends CastorObject {
    private CrossRefIDorSnapshotCallData crossRefIDorSnapshotCallData;

    public CrossRefIDorSnapshotCallData getCrossRefIDorSnapshotCallData() { return crossRefIDorSnapshotCallData; }
    public void setCrossRefIDorSnapshotCallData(CrossRefIDorSnapshotCallData data) {
        this.crossRefIDorSnapshotCallData = data;
    }

    public static class CrossRefIDorSnapshotCallData extends CastorObject {
        private SnapshotCallData snapshotData;

        public SnapshotCallData getSnapshotData() { return snapshotData; }
        public void setSnapshotData(SnapshotCallData snapshotData) { this.snapshotData = snapshotData; }
    }

    public static class SnapshotCallData extends CastorObject {
        private SnapshotCallResponseInfo[] snapshotCallResponseInfo;

        public SnapshotCallResponseInfo[] getSnapshotCallResponseInfo() { return snapshotCallResponseInfo; }
        public void setSnapshotCallResponseInfo(SnapshotCallResponseInfo[] info) {
            this.snapshotCallResponseInfo = info;
        }
    }
}
