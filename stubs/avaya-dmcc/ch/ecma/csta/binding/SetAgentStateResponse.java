// Stand-in for ch.ecma.csta.binding.SetAgentStateResponse of Avaya's DMCC Java library: the answer to SetAgentState.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class SetAgentStateResponse extends CastorObject {
}
