// Stand-in for ch.ecma.csta.binding.HoldCallResponse of Avaya's DMCC Java library: the answer to HoldCall.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class HoldCallResponse extends CastorObject {
}
