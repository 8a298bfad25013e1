// Stand-in for ch.ecma.csta.binding.AnswerCallResponse of Avaya's DMCC Java library: the answer to AnswerCall.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class AnswerCallResponse extends CastorObject {
}
