// Stand-in for ch.ecma.csta.binding.SingleStepTransferCall of Avaya's DMCC Java library: the SingleStepTransferCall
// (blind transfer) request.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class SingleStepTransferCall extends CastorObject {
    private ConnectionID activeCall;
    private DeviceID transferredTo;

    public ConnectionID getActiveCall() { return activeCall; }
    public void setActiveCall(ConnectionID activeCall) { this.activeCall = activeCall; }
    public DeviceID getTransferredTo() { return transferredTo; }
    public void setTransferredTo(DeviceID transferredTo) { this.transferredTo = transferredTo; }
}
