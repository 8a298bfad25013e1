// Stand-in for ch.ecma.csta.physical.PhysicalDeviceAdapter of Avaya's DMCC Java library: an empty
// PhysicalDeviceListener to extend.
package ch.ecma.csta.physical;

public class PhysicalDeviceAdapter implements PhysicalDeviceListener {
}
