// Stand-in for ch.ecma.csta.binding.HoldCall of Avaya's DMCC Java library: the HoldCall request.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class HoldCall extends CastorObject {
    private ConnectionID callToBeHeld;

    public ConnectionID getCallToBeHeld() { return callToBeHeld; }
    public void setCallToBeHeld(ConnectionID callToBeHeld) { this.callToBeHeld = callToBeHeld; }
}
