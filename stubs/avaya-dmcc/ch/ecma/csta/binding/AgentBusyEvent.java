// Stand-in for ch.ecma.csta.binding.AgentBusyEvent of Avaya's DMCC Java library: agent busy event (the stand-in sends
// none).
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class AgentBusyEvent extends CastorObject {
}
