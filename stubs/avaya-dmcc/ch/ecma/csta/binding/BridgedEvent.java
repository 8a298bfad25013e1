// Stand-in for ch.ecma.csta.binding.BridgedEvent of Avaya's DMCC Java library: bridged event (the stand-in sends
// none).
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class BridgedEvent extends CastorObject {
}
