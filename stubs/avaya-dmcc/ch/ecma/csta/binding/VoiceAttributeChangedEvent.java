// Stand-in for ch.ecma.csta.binding.VoiceAttributeChangedEvent of Avaya's DMCC Java library: voice attribute changed
// event (the stand-in sends none).
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class VoiceAttributeChangedEvent extends CastorObject {
}
