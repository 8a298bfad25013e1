// Stand-in for ch.ecma.csta.binding.SuspendPlayEvent of Avaya's DMCC Java library: voice message play suspended event
// (the stand-in sends none).
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class SuspendPlayEvent extends CastorObject {
}
