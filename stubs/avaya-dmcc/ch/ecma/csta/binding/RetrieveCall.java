// Stand-in for ch.ecma.csta.binding.RetrieveCall of Avaya's DMCC Java library: the RetrieveCall request.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class RetrieveCall extends CastorObject {
    private ConnectionID callToBeRetrieved;

    public ConnectionID getCallToBeRetrieved() { return callToBeRetrieved; }
    public void setCallToBeRetrieved(ConnectionID callToBeRetrieved) { this.callToBeRetrieved = callToBeRetrieved; }
}
