// Stand-in for ch.ecma.csta.binding.DoNotDisturbEvent of Avaya's DMCC Java library: do not disturb event (the stand-in
// sends none).
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

/**
 * This stub has no fields, unlike the library's class, which carries the device and its
 * do-not-disturb setting.
 */
public class DoNotDisturbEvent extends CastorObject {
}
