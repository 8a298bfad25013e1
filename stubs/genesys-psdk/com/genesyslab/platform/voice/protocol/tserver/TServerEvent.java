// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.TServerEvent): a T-Server event; its
// attributes are held by their T-Lib names. Events no caller names by class are plain TServerEvents.
package com.genesyslab.platform.voice.protocol.tserver;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.voice.protocol.ConnectionId;

public class TServerEvent extends Message {
    public TServerEvent(String name, int id) {
        super(name, id);
    }

    public String getThisDN() {
        return attribute("ThisDN");
    }

    public String getOtherDN() {
        return attribute("OtherDN");
    }

    public String getThirdPartyDN() {
        return attribute("ThirdPartyDN");
    }

    public DNRole getThisDNRole() {
        return attribute("ThisDNRole");
    }

    public DNRole getOtherDNRole() {
        return attribute("OtherDNRole");
    }

    public DNRole getThirdPartyDNRole() {
        return attribute("ThirdPartyDNRole");
    }

    public ConnectionId getConnID() {
        return attribute("ConnID");
    }

    public ConnectionId getTransferConnID() {
        return attribute("TransferConnID");
    }

    public ConnectionId getPreviousConnID() {
        return attribute("PreviousConnID");
    }

    public CallType getCallType() {
        return attribute("CallType");
    }

    public Integer getCallState() {
        return attribute("CallState");
    }

    public String getANI() {
        return attribute("ANI");
    }

    public String getDNIS() {
        return attribute("DNIS");
    }

    public String getAgentID() {
        return attribute("AgentID");
    }

    public AgentWorkMode getAgentWorkMode() {
        return attribute("AgentWorkMode");
    }

    public String getThisQueue() {
        return attribute("ThisQueue");
    }

    public KeyValueCollection getUserData() {
        return attribute("UserData");
    }

    public KeyValueCollection getExtensions() {
        return attribute("Extensions");
    }

    public KeyValueCollection getReasons() {
        return attribute("Reasons");
    }

    public Integer getEventSequenceNumber() {
        return attribute("EventSequenceNumber");
    }
}
