// Stand-in for com.cisco.jtapi.extensions.CiscoCall of Cisco's JTAPI extensions (jtapi.jar of the UCM), which no registry serves; only the
// members TCC's Cisco UCM adapter calls. The implementation is the stand-in CTI provider of com.cisco.jtapi.
package com.cisco.jtapi.extensions;

import javax.telephony.Address;
import javax.telephony.callcontrol.CallControlCall;

public interface CiscoCall extends CallControlCall {
    /** The calling party as it is now, after transfers and redirects. */
    Address getCurrentCallingAddress();

    /** The called party as it is now, after transfers and redirects. */
    Address getCurrentCalledAddress();

    /** True while more than two parties take part in the call. */
    boolean isConference();
}
