// Stand-in for ch.ecma.csta.binding.MakeCall of Avaya's DMCC Java library: the MakeCall request.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class MakeCall extends CastorObject {
    private DeviceID callingDevice;
    private DeviceID calledDirectoryNumber;

    public DeviceID getCallingDevice() { return callingDevice; }
    public void setCallingDevice(DeviceID callingDevice) { this.callingDevice = callingDevice; }
    public DeviceID getCalledDirectoryNumber() { return calledDirectoryNumber; }
    public void setCalledDirectoryNumber(DeviceID calledDirectoryNumber) {
        this.calledDirectoryNumber = calledDirectoryNumber;
    }
}
