// Stand-in for javax.telephony.PrivilegeViolationException of the JTAPI 1.4 interfaces (javax.telephony), which no registry serves; only the members
// TCC's Cisco UCM adapter calls. The implementation is the stand-in CTI provider of com.cisco.jtapi.
package javax.telephony;

public class PrivilegeViolationException extends Exception {
    public PrivilegeViolationException(String message) {
        super(message);
    }
}
