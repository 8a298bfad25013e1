// Stand-in for ch.ecma.csta.binding.types.PendingAgentState of Avaya's DMCC Java library: the state an agent goes to
// once its current call ends.
package ch.ecma.csta.binding.types;

public enum PendingAgentState {
    NOTREADY, READY, WORKINGAFTERCALL
}
