// Stand-in for com.avaya.csta.binding.AgentLoginExtensionEvent of Avaya's DMCC Java library: the extensions logged in
// to an ACD split, sent after GetAgentLogin.
package com.avaya.csta.binding;

import ch.ecma.csta.CastorObject;

public class AgentLoginExtensionEvent extends CastorObject {
    private AgentLoginExtensionList agentLoginExtensionList;
    private boolean isFinalResponse;

    public AgentLoginExtensionList getAgentLoginExtensionList() { return agentLoginExtensionList; }
    public void setAgentLoginExtensionList(AgentLoginExtensionList agentLoginExtensionList) {
        this.agentLoginExtensionList = agentLoginExtensionList;
    }
    public boolean getIsFinalResponse() { return isFinalResponse; }
    public void setIsFinalResponse(boolean isFinalResponse) { this.isFinalResponse = isFinalResponse; }
}
