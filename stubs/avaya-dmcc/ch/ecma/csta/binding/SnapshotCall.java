// Stand-in for ch.ecma.csta.binding.SnapshotCall of Avaya's DMCC Java library: the SnapshotCall request.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class SnapshotCall extends CastorObject {
    private ConnectionID snapshotObject;

    public ConnectionID getSnapshotObject() { return snapshotObject; }
    public void setSnapshotObject(ConnectionID snapshotObject) { this.snapshotObject = snapshotObject; }
}
