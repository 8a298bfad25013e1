// Stand-in for javax.telephony.callcontrol.events.CallCtlCallEv of the JTAPI 1.4 interfaces (javax.telephony), which no registry serves; only the members
// TCC's Cisco UCM adapter calls. The implementation is the stand-in CTI provider of com.cisco.jtapi.
package javax.telephony.callcontrol.events;

import javax.telephony.Address;
import javax.telephony.events.CallEv;

public interface CallCtlCallEv extends CallEv {
    int CAUSE_BUSY = 203;
    int CAUSE_CONFERENCE = 207;
    int CAUSE_REDIRECTED = 210;
    int CAUSE_TRANSFER = 212;
    int CAUSE_UNHOLD = 214;

    int getCallControlCause();

    Address getCallingAddress();

    Address getCalledAddress();
}
