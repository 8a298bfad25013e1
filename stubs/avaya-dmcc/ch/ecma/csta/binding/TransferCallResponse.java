// Stand-in for ch.ecma.csta.binding.TransferCallResponse of Avaya's DMCC Java library: the answer to TransferCall.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class TransferCallResponse extends CastorObject {
    private ConnectionID transferredCall;

    public ConnectionID getTransferredCall() { return transferredCall; }
    public void setTransferredCall(ConnectionID transferredCall) { this.transferredCall = transferredCall; }
}
