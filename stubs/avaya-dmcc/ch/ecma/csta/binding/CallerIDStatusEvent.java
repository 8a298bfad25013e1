// Stand-in for ch.ecma.csta.binding.CallerIDStatusEvent of Avaya's DMCC Java library: caller ID status event (the
// stand-in sends none).
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class CallerIDStatusEvent extends CastorObject {
}
