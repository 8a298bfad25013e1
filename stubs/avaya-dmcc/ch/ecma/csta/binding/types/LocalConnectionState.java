// Stand-in for ch.ecma.csta.binding.types.LocalConnectionState of Avaya's DMCC Java library: the state of one
// device's connection to a call.
package ch.ecma.csta.binding.types;

public enum LocalConnectionState {
    NULL, INITIATED, ALERTING, CONNECTED, HOLD, FAIL
}
