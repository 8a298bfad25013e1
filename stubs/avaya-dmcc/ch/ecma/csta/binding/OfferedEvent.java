// Stand-in for ch.ecma.csta.binding.OfferedEvent of Avaya's DMCC Java library: offered event (the stand-in sends
// none).
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

/**
 * This stub has no fields, unlike the library's class, which carries the offered connection and
 * devices.
 */
public class OfferedEvent extends CastorObject {
}
