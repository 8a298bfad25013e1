// Stand-in for ch.ecma.csta.binding.ForwardingEvent of Avaya's DMCC Java library: forwarding event (the stand-in sends
// none).
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

/**
 * This stub has no fields, unlike the library's class, which carries the device and its forwarding
 * settings.
 */
public class ForwardingEvent extends CastorObject {
}
