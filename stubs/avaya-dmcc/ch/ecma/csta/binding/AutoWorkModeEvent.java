// Stand-in for ch.ecma.csta.binding.AutoWorkModeEvent of Avaya's DMCC Java library: auto work mode event (the stand-in
// sends none).
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class AutoWorkModeEvent extends CastorObject {
}
