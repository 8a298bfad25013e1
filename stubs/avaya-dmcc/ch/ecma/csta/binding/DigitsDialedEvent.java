// Stand-in for ch.ecma.csta.binding.DigitsDialedEvent of Avaya's DMCC Java library: digits dialed event (the stand-in
// sends none).
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

/**
 * This stub has no fields, unlike the library's class, which carries the dialing connection,
 * device and digits.
 */
public class DigitsDialedEvent extends CastorObject {
}
