// Stand-in for ch.ecma.csta.snapshot.SnapshotServices of Avaya's DMCC Java library: the calls of a device and the
// parties of a call, as the switch holds them now.
package ch.ecma.csta.snapshot;

import ch.ecma.csta.binding.SnapshotCall;
import ch.ecma.csta.binding.SnapshotCallResponse;
import ch.ecma.csta.binding.SnapshotDevice;
import ch.ecma.csta.binding.SnapshotDeviceResponse;
import ch.ecma.csta.errors.CstaException;

public interface SnapshotServices {
    SnapshotDeviceResponse snapshotDevice(SnapshotDevice request) throws CstaException;

    SnapshotCallResponse snapshotCall(SnapshotCall request) throws CstaException;
}
