// Stand-in for ch.ecma.csta.binding.types.ReqAgentState of Avaya's DMCC Java library: the agent state asked for by
// SetAgentState.
package ch.ecma.csta.binding.types;

public enum ReqAgentState {
    LOGGEDON, LOGGEDOFF, NOTREADY, READY, WORKINGAFTERCALL
}
