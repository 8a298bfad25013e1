// Stand-in for ch.ecma.csta.errors.OperationException of Avaya's DMCC Java library: the switch cannot carry out the
// request in the present state.
package ch.ecma.csta.errors;

public class OperationException extends CstaException {
    public OperationException(String message) {
        super(message);
    }
}
