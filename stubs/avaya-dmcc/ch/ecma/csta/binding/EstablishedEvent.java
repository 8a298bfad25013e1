// Stand-in for ch.ecma.csta.binding.EstablishedEvent of Avaya's DMCC Java library: a call was answered.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class EstablishedEvent extends CastorObject {
    private ConnectionID establishedConnection;
    private SubjectDeviceID answeringDevice;
    private ExtendedDeviceID callingDevice;
    private CalledDeviceID calledDevice;
    private CallLinkageData callLinkageData;
    private UserData userData;

    public ConnectionID getEstablishedConnection() { return establishedConnection; }
    public void setEstablishedConnection(ConnectionID establishedConnection) {
        this.establishedConnection = establishedConnection;
    }
    public SubjectDeviceID getAnsweringDevice() { return answeringDevice; }
    public void setAnsweringDevice(SubjectDeviceID answeringDevice) { this.answeringDevice = answeringDevice; }
    public ExtendedDeviceID getCallingDevice() { return callingDevice; }
    public void setCallingDevice(ExtendedDeviceID callingDevice) { this.callingDevice = callingDevice; }
    public CalledDeviceID getCalledDevice() { return calledDevice; }
    public void setCalledDevice(CalledDeviceID calledDevice) { this.calledDevice = calledDevice; }
    public CallLinkageData getCallLinkageData() { return callLinkageData; }
    public void setCallLinkageData(CallLinkageData callLinkageData) { this.callLinkageData = callLinkageData; }
    public UserData getUserData() { return userData; }
    public void setUserData(UserData userData) { this.userData = userData; }
}
