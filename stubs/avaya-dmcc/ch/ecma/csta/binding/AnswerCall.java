// Stand-in for ch.ecma.csta.binding.AnswerCall of Avaya's DMCC Java library: the AnswerCall request.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class AnswerCall extends CastorObject {
    private ConnectionID callToBeAnswered;

    public ConnectionID getCallToBeAnswered() { return callToBeAnswered; }
    public void setCallToBeAnswered(ConnectionID callToBeAnswered) { this.callToBeAnswered = callToBeAnswered; }
}
