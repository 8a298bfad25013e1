// Stand-in for ch.ecma.csta.binding.SubjectDeviceID of Avaya's DMCC Java library: the device an event or snapshot
// entry is about.
package ch.ecma.csta.binding;

public class SubjectDeviceID extends ExtendedDeviceID {
}
