// Stand-in for ch.ecma.csta.binding.CallBackMessageEvent of Avaya's DMCC Java library: call back message event (the
// stand-in sends none).
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class CallBackMessageEvent extends CastorObject {
}
