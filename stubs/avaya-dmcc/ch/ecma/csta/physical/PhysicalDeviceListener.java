// Stand-in for ch.ecma.csta.physical.PhysicalDeviceListener of Avaya's DMCC Java library: the listener of a station's
// physical events (lamps, display); the stand-in sends none.
package ch.ecma.csta.physical;

public interface PhysicalDeviceListener {
}
