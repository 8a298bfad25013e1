// Stand-in for ch.ecma.csta.binding.CallClearedEvent of Avaya's DMCC Java library: the whole call ended.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class CallClearedEvent extends CastorObject {
    private ConnectionID clearedCall;

    public ConnectionID getClearedCall() { return clearedCall; }
    public void setClearedCall(ConnectionID clearedCall) { this.clearedCall = clearedCall; }
}
