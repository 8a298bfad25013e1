// Stand-in for ch.ecma.csta.binding.AgentReadyEvent of Avaya's DMCC Java library: an agent became ready.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class AgentReadyEvent extends CastorObject {
    private SubjectDeviceID agentDevice;
    private String agentID;

    public SubjectDeviceID getAgentDevice() { return agentDevice; }
    public void setAgentDevice(SubjectDeviceID agentDevice) { this.agentDevice = agentDevice; }
    public String getAgentID() { return agentID; }
    public void setAgentID(String agentID) { this.agentID = agentID; }
}
