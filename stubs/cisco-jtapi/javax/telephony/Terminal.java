// Stand-in for javax.telephony.Terminal of the JTAPI 1.4 interfaces (javax.telephony), which no registry serves; only the members
// TCC's Cisco UCM adapter calls. The implementation is the stand-in CTI provider of com.cisco.jtapi.
package javax.telephony;

public interface Terminal {
    String getName();

    Address[] getAddresses();

    /** The live terminal connections of this terminal, null when there are none. */
    TerminalConnection[] getTerminalConnections();

    void addObserver(TerminalObserver observer) throws ResourceUnavailableException, MethodNotSupportedException;
}
