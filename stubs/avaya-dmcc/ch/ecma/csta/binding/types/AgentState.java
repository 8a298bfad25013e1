// Stand-in for ch.ecma.csta.binding.types.AgentState of Avaya's DMCC Java library: the state of an ACD agent, named
// as in the CSTA XML (agentNull is logged off).
package ch.ecma.csta.binding.types;

public enum AgentState {
    NULL("agentNull"), BUSY("agentBusy"), NOTREADY("agentNotReady"), READY("agentReady"),
    WORKINGAFTERCALL("agentWorkingAfterCall");

    private final String value;

    AgentState(String value) {
        this.value = value;
    }

    public static AgentState valueOfXml(String value) {
        for (AgentState state : values()) {
            if (state.value.equals(value)) {
                return state;
            }
        }
        throw new IllegalArgumentException("Unknown agent state " + value);
    }

    @Override
    public String toString() {
        return value;
    }
}
