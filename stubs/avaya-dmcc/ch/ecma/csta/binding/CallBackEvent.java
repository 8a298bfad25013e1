// Stand-in for ch.ecma.csta.binding.CallBackEvent of Avaya's DMCC Java library: call back event (the stand-in sends
// none).
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class CallBackEvent extends CastorObject {
}
