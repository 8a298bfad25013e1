// Stand-in for ch.ecma.csta.binding.NetworkCapabilitiesChangedEvent of Avaya's DMCC Java library: network capabilities
// changed event (the stand-in sends none).
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class NetworkCapabilitiesChangedEvent extends CastorObject {
}
