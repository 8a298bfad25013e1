// Stand-in for javax.telephony.callcontrol.CallControlCall of the JTAPI 1.4 interfaces (javax.telephony), which no registry serves; only the members
// TCC's Cisco UCM adapter calls. The implementation is the stand-in CTI provider of com.cisco.jtapi.
package javax.telephony.callcontrol;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.Connection;
import javax.telephony.InvalidArgumentException;
import javax.telephony.InvalidPartyException;
import javax.telephony.InvalidStateException;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.PrivilegeViolationException;
import javax.telephony.ResourceUnavailableException;
import javax.telephony.TerminalConnection;

public interface CallControlCall extends Call {
    /** The address that placed the call. */
    Address getCallingAddress();

    /** The address the call was first placed to. */
    Address getCalledAddress();

    void drop() throws PrivilegeViolationException, ResourceUnavailableException, MethodNotSupportedException,
        InvalidStateException;

    void setTransferController(TerminalConnection tc) throws InvalidArgumentException, InvalidStateException,
        MethodNotSupportedException, ResourceUnavailableException;

    /** Moves the other parties of otherCall into this call; the controller leaves both. */
    void transfer(Call otherCall) throws InvalidArgumentException, InvalidPartyException, InvalidStateException,
        MethodNotSupportedException, PrivilegeViolationException, ResourceUnavailableException;

    /** Hands the call of the transfer controller over to the address dialed. */
    Connection transfer(String address) throws InvalidArgumentException, InvalidPartyException,
        InvalidStateException, MethodNotSupportedException, PrivilegeViolationException, ResourceUnavailableException;

    /** Merges the parties of otherCall into this call. */
    void conference(Call otherCall) throws InvalidStateException, InvalidArgumentException,
        MethodNotSupportedException, PrivilegeViolationException, ResourceUnavailableException;

    /** Holds the terminal connection in its call and places this (idle) call from it to the address dialed. */
    Connection[] consult(TerminalConnection tc, String dialedDigits) throws InvalidStateException,
        InvalidArgumentException, MethodNotSupportedException, ResourceUnavailableException,
        PrivilegeViolationException, InvalidPartyException;
}
