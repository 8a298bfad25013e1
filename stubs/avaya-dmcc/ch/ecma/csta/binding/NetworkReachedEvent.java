// Stand-in for ch.ecma.csta.binding.NetworkReachedEvent of Avaya's DMCC Java library: a call left the switch for an
// outside number.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class NetworkReachedEvent extends CastorObject {
    private ConnectionID outboundConnection;
    private ExtendedDeviceID callingDevice;
    private CalledDeviceID calledDevice;
    private CallLinkageData callLinkageData;
    private UserData userData;

    public ConnectionID getOutboundConnection() { return outboundConnection; }
    public void setOutboundConnection(ConnectionID outboundConnection) { this.outboundConnection = outboundConnection; }
    public ExtendedDeviceID getCallingDevice() { return callingDevice; }
    public void setCallingDevice(ExtendedDeviceID callingDevice) { this.callingDevice = callingDevice; }
    public CalledDeviceID getCalledDevice() { return calledDevice; }
    public void setCalledDevice(CalledDeviceID calledDevice) { this.calledDevice = calledDevice; }
    public CallLinkageData getCallLinkageData() { return callLinkageData; }
    public void setCallLinkageData(CallLinkageData callLinkageData) { this.callLinkageData = callLinkageData; }
    public UserData getUserData() { return userData; }
    public void setUserData(UserData userData) { this.userData = userData; }
}
