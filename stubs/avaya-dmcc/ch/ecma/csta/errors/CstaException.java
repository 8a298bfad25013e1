// Stand-in for ch.ecma.csta.errors.CstaException of Avaya's DMCC Java library: a CSTA request was refused.
package ch.ecma.csta.errors;

public class CstaException extends Exception {
    public CstaException(String message) {
        super(message);
    }
}
