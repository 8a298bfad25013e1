// Stand-in for ch.ecma.csta.errors.SubscribedResourceAvailabilityException of Avaya's DMCC Java library: a monitor
// cannot be started on the device.
package ch.ecma.csta.errors;

public class SubscribedResourceAvailabilityException extends CstaException {
    private final String subscribedResourceAvailabilityError;

    public SubscribedResourceAvailabilityException(String error) {
        super(error);
        this.subscribedResourceAvailabilityError = error;
    }

    public String getSubscribedResourceAvailabilityError() {
        return subscribedResourceAvailabilityError;
    }
}
