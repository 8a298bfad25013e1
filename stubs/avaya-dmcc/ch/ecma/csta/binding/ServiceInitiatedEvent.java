// Stand-in for ch.ecma.csta.binding.ServiceInitiatedEvent of Avaya's DMCC Java library: a device went off hook to
// place a call.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class ServiceInitiatedEvent extends CastorObject {
    private ConnectionID initiatedConnection;
    private SubjectDeviceID initiatingDevice;
    private CallLinkageData callLinkageData;

    public ConnectionID getInitiatedConnection() { return initiatedConnection; }
    public void setInitiatedConnection(ConnectionID initiatedConnection) {
        this.initiatedConnection = initiatedConnection;
    }
    public SubjectDeviceID getInitiatingDevice() { return initiatingDevice; }
    public void setInitiatingDevice(SubjectDeviceID initiatingDevice) { this.initiatingDevice = initiatingDevice; }
    public CallLinkageData getCallLinkageData() { return callLinkageData; }
    public void setCallLinkageData(CallLinkageData callLinkageData) { this.callLinkageData = callLinkageData; }
}
