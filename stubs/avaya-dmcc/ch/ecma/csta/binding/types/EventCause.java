// Stand-in for ch.ecma.csta.binding.types.EventCause of Avaya's DMCC Java library: why a call is delivered.
package ch.ecma.csta.binding.types;

public enum EventCause {
    NEWCALL, SINGLESTEPTRANSFER, DESTNOTOBTAINABLE, REORDERTONE
}
