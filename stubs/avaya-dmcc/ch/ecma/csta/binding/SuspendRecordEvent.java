// Stand-in for ch.ecma.csta.binding.SuspendRecordEvent of Avaya's DMCC Java library: voice message record suspended
// event (the stand-in sends none).
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class SuspendRecordEvent extends CastorObject {
}
