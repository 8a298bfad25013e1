// Stand-in for javax.telephony.callcontrol.events.CallCtlConnEv of the JTAPI 1.4 interfaces (javax.telephony), which no registry serves; only the members
// TCC's Cisco UCM adapter calls. The implementation is the stand-in CTI provider of com.cisco.jtapi.
package javax.telephony.callcontrol.events;

import javax.telephony.events.ConnEv;

public interface CallCtlConnEv extends CallCtlCallEv, ConnEv {
}
