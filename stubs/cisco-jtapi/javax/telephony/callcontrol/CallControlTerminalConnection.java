// Stand-in for javax.telephony.callcontrol.CallControlTerminalConnection of the JTAPI 1.4 interfaces (javax.telephony), which no registry serves; only the members
// TCC's Cisco UCM adapter calls. The implementation is the stand-in CTI provider of com.cisco.jtapi.
package javax.telephony.callcontrol;

import javax.telephony.InvalidStateException;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.PrivilegeViolationException;
import javax.telephony.ResourceUnavailableException;
import javax.telephony.TerminalConnection;

public interface CallControlTerminalConnection extends TerminalConnection {
    /**
     * JTAPI also has BRIDGED (100), INUSE (101) and UNKNOWN (103); they are absent here.
     */
    int IDLE = 96;
    int RINGING = 97;
    int TALKING = 98;
    int HELD = 99;
    int DROPPED = 102;

    int getCallControlState();

    void hold() throws InvalidStateException, MethodNotSupportedException, PrivilegeViolationException,
        ResourceUnavailableException;

    void unhold() throws InvalidStateException, MethodNotSupportedException, PrivilegeViolationException,
        ResourceUnavailableException;
}
