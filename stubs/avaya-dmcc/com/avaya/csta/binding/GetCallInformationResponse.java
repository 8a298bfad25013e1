// Stand-in for com.avaya.csta.binding.GetCallInformationResponse of Avaya's DMCC Java library: the answer to
// GetCallInformation (the agent logged in at the station).
package com.avaya.csta.binding;

import ch.ecma.csta.CastorObject;

public class GetCallInformationResponse extends CastorObject {
    private String agentLoginID;
    private String agentName;

    public String getAgentLoginID() { return agentLoginID; }
    public void setAgentLoginID(String agentLoginID) { this.agentLoginID = agentLoginID; }
    public String getAgentName() { return agentName; }
    public void setAgentName(String agentName) { this.agentName = agentName; }
}
