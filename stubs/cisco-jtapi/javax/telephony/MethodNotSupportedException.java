// Stand-in for javax.telephony.MethodNotSupportedException of the JTAPI 1.4 interfaces (javax.telephony), which no registry serves; only the members
// TCC's Cisco UCM adapter calls. The implementation is the stand-in CTI provider of com.cisco.jtapi.
package javax.telephony;

public class MethodNotSupportedException extends Exception {
    public MethodNotSupportedException(String message) {
        super(message);
    }
}
