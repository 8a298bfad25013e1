// Stand-in for javax.telephony.TerminalConnection of the JTAPI 1.4 interfaces (javax.telephony), which no registry serves; only the members
// TCC's Cisco UCM adapter calls. The implementation is the stand-in CTI provider of com.cisco.jtapi.
package javax.telephony;

public interface TerminalConnection {
    int IDLE = 64;
    int RINGING = 65;
    int PASSIVE = 66;
    int ACTIVE = 67;
    int DROPPED = 68;

    int getState();

    Terminal getTerminal();

    Connection getConnection();

    void answer() throws PrivilegeViolationException, ResourceUnavailableException, MethodNotSupportedException,
        InvalidStateException;
}
