// Stand-in for ch.ecma.csta.binding.CalledDeviceID of Avaya's DMCC Java library: the device a call was dialled to.
package ch.ecma.csta.binding;

public class CalledDeviceID extends ExtendedDeviceID {
}
