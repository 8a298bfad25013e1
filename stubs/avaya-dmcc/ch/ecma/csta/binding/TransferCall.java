// Stand-in for ch.ecma.csta.binding.TransferCall of Avaya's DMCC Java library: the TransferCall (consultation
// transfer) request.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class TransferCall extends CastorObject {
    private ConnectionID heldCall;
    private ConnectionID activeCall;

    public ConnectionID getHeldCall() { return heldCall; }
    public void setHeldCall(ConnectionID heldCall) { this.heldCall = heldCall; }
    public ConnectionID getActiveCall() { return activeCall; }
    public void setActiveCall(ConnectionID activeCall) { this.activeCall = activeCall; }
}
