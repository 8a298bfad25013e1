// Stand-in for javax.telephony.Call of the JTAPI 1.4 interfaces (javax.telephony), which no registry serves; only the members
// TCC's Cisco UCM adapter calls. The implementation is the stand-in CTI provider of com.cisco.jtapi.
package javax.telephony;

public interface Call {
    int IDLE = 32;
    int ACTIVE = 33;
    int INVALID = 34;

    /** The live connections of the call, null when there are none. */
    Connection[] getConnections();

    int getState();

    /** Places the call from the address on the terminal to the destination. */
    Connection[] connect(Terminal origterm, Address origaddr, String dialedDigits)
        throws ResourceUnavailableException, PrivilegeViolationException, InvalidPartyException,
        InvalidArgumentException, InvalidStateException, MethodNotSupportedException;
}
