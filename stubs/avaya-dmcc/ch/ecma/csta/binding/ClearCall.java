// Stand-in for ch.ecma.csta.binding.ClearCall of Avaya's DMCC Java library: the ClearCall request (ends the whole
// call).
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class ClearCall extends CastorObject {
    private ConnectionID callToBeCleared;

    public ConnectionID getCallToBeCleared() { return callToBeCleared; }
    public void setCallToBeCleared(ConnectionID callToBeCleared) { this.callToBeCleared = callToBeCleared; }
}
