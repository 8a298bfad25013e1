// Stand-in for ch.ecma.csta.binding.QueuedEvent of Avaya's DMCC Java library: queued event (the stand-in sends none).
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

/**
 * This stub has no fields, unlike the library's class, which carries the queued connection and
 * devices.
 */
public class QueuedEvent extends CastorObject {
}
