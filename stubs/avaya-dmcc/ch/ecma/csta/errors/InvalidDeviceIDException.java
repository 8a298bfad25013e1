// Stand-in for ch.ecma.csta.errors.InvalidDeviceIDException of Avaya's DMCC Java library: the device of a request is
// not known to the switch.
package ch.ecma.csta.errors;

public class InvalidDeviceIDException extends CstaException {
    public InvalidDeviceIDException(String message) {
        super(message);
    }
}
