// Stand-in for ch.ecma.csta.errors.ResourceBusyException of Avaya's DMCC Java library: the device is busy with another
// call.
package ch.ecma.csta.errors;

public class ResourceBusyException extends CstaException {
    public ResourceBusyException(String message) {
        super(message);
    }
}
