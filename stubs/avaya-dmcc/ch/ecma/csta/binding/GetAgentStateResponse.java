// Stand-in for ch.ecma.csta.binding.GetAgentStateResponse of Avaya's DMCC Java library: the answer to GetAgentState,
// whether an agent is logged on at the device and its state.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;
import ch.ecma.csta.binding.types.AgentState;
import ch.ecma.csta.binding.types.PendingAgentState;

import java.util.ArrayList;
import java.util.List;

public class GetAgentStateResponse extends CastorObject {
    private final AgentStateList agentStateList = new AgentStateList();

    public AgentStateList getAgentStateList() { return agentStateList; }

    public static class AgentStateList extends CastorObject {
        private final List<AgentStateEntry> entries = new ArrayList<>();

        public void addAgentStateEntry(AgentStateEntry entry) { entries.add(entry); }
        public AgentStateEntry getAgentStateEntry(int index) { return entries.get(index); }
    }

    public static class AgentStateEntry extends CastorObject {
        private boolean loggedOnState;
        private final AgentStateEntryAgentInfo agentStateEntryAgentInfo = new AgentStateEntryAgentInfo();

        public boolean getLoggedOnState() { return loggedOnState; }
        public void setLoggedOnState(boolean loggedOnState) { this.loggedOnState = loggedOnState; }
        public AgentStateEntryAgentInfo getAgentStateEntryAgentInfo() { return agentStateEntryAgentInfo; }
    }

    public static class AgentStateEntryAgentInfo extends CastorObject {
        private final List<AgentInfoItem> items = new ArrayList<>();

        public void addAgentInfoItem(AgentInfoItem item) { items.add(item); }
        public AgentInfoItem getAgentInfoItem(int index) { return items.get(index); }
    }

    public static class AgentInfoItem extends CastorObject {
        private String agentID;
        private AgentState agentState;
        private PendingAgentState pendingAgentState;

        public String getAgentID() { return agentID; }
        public void setAgentID(String agentID) { this.agentID = agentID; }
        public AgentState getAgentState() { return agentState; }
        public void setAgentState(AgentState agentState) { this.agentState = agentState; }
        public PendingAgentState getPendingAgentState() { return pendingAgentState; }
        public void setPendingAgentState(PendingAgentState pendingAgentState) {
            this.pendingAgentState = pendingAgentState;
        }
    }
}
