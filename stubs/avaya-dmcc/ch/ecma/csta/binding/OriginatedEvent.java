// Stand-in for ch.ecma.csta.binding.OriginatedEvent of Avaya's DMCC Java library: a device placed a call.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class OriginatedEvent extends CastorObject {
    private ConnectionID originatedConnection;
    private ExtendedDeviceID callingDevice;
    private CalledDeviceID calledDevice;
    private CallLinkageData callLinkageData;

    public ConnectionID getOriginatedConnection() { return originatedConnection; }
    public void setOriginatedConnection(ConnectionID originatedConnection) {
        this.originatedConnection = originatedConnection;
    }
    public ExtendedDeviceID getCallingDevice() { return callingDevice; }
    public void setCallingDevice(ExtendedDeviceID callingDevice) { this.callingDevice = callingDevice; }
    public CalledDeviceID getCalledDevice() { return calledDevice; }
    public void setCalledDevice(CalledDeviceID calledDevice) { this.calledDevice = calledDevice; }
    public CallLinkageData getCallLinkageData() { return callLinkageData; }
    public void setCallLinkageData(CallLinkageData callLinkageData) { this.callLinkageData = callLinkageData; }
}
