// Stand-in for ch.ecma.csta.binding.ReviewEvent of Avaya's DMCC Java library: voice message review event (the stand-in
// sends none).
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class ReviewEvent extends CastorObject {
}
