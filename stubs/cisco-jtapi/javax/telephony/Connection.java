// Stand-in for javax.telephony.Connection of the JTAPI 1.4 interfaces (javax.telephony), which no registry serves; only the members
// TCC's Cisco UCM adapter calls. The implementation is the stand-in CTI provider of com.cisco.jtapi.
package javax.telephony;

public interface Connection {
    int IDLE = 48;
    int ALERTING = 50;
    int CONNECTED = 51;
    int DISCONNECTED = 52;
    int FAILED = 53;

    int getState();

    Call getCall();

    Address getAddress();

    TerminalConnection[] getTerminalConnections();

    void disconnect() throws PrivilegeViolationException, ResourceUnavailableException, MethodNotSupportedException,
        InvalidStateException;
}
