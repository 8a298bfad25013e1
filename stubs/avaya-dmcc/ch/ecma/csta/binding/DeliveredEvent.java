// Stand-in for ch.ecma.csta.binding.DeliveredEvent of Avaya's DMCC Java library: a call is alerting at a device.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;
import ch.ecma.csta.binding.types.EventCause;

public class DeliveredEvent extends CastorObject {
    private ConnectionID connection;
    private SubjectDeviceID alertingDevice;
    private ExtendedDeviceID callingDevice;
    private CalledDeviceID calledDevice;
    private ExtendedDeviceID networkCalledDevice;
    private EventCause cause;
    private CallLinkageData callLinkageData;
    private UserData userData;

    public ConnectionID getConnection() { return connection; }
    public void setConnection(ConnectionID connection) { this.connection = connection; }
    public SubjectDeviceID getAlertingDevice() { return alertingDevice; }
    public void setAlertingDevice(SubjectDeviceID alertingDevice) { this.alertingDevice = alertingDevice; }
    public ExtendedDeviceID getCallingDevice() { return callingDevice; }
    public void setCallingDevice(ExtendedDeviceID callingDevice) { this.callingDevice = callingDevice; }
    public CalledDeviceID getCalledDevice() { return calledDevice; }
    public void setCalledDevice(CalledDeviceID calledDevice) { this.calledDevice = calledDevice; }
    public ExtendedDeviceID getNetworkCalledDevice() { return networkCalledDevice; }
    public void setNetworkCalledDevice(ExtendedDeviceID networkCalledDevice) {
        this.networkCalledDevice = networkCalledDevice;
    }
    public EventCause getCause() { return cause; }
    public void setCause(EventCause cause) { this.cause = cause; }
    public CallLinkageData getCallLinkageData() { return callLinkageData; }
    public void setCallLinkageData(CallLinkageData callLinkageData) { this.callLinkageData = callLinkageData; }
    public UserData getUserData() { return userData; }
    public void setUserData(UserData userData) { this.userData = userData; }
}
