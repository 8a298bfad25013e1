// Stand-in for ch.ecma.csta.binding.SetAgentState of Avaya's DMCC Java library: the SetAgentState request.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;
import ch.ecma.csta.binding.types.ReqAgentState;

public class SetAgentState extends CastorObject {
    private DeviceID device;
    private ReqAgentState requestedAgentState;
    private String agentID;
    private byte[] password;
    private CSTACommonArguments extensions;

    public DeviceID getDevice() { return device; }
    public void setDevice(DeviceID device) { this.device = device; }
    public ReqAgentState getRequestedAgentState() { return requestedAgentState; }
    public void setRequestedAgentState(ReqAgentState requestedAgentState) {
        this.requestedAgentState = requestedAgentState;
    }
    public String getAgentID() { return agentID; }
    public void setAgentID(String agentID) { this.agentID = agentID; }
    public byte[] getPassword() { return password; }
    public void setPassword(byte[] password) { this.password = password; }
    public CSTACommonArguments getExtensions() { return extensions; }
    public void setExtensions(CSTACommonArguments extensions) { this.extensions = extensions; }
}
