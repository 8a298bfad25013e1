// Stand-in for ch.ecma.csta.binding.AutoAnswerEvent of Avaya's DMCC Java library: auto answer event (the stand-in
// sends none).
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class AutoAnswerEvent extends CastorObject {
}
