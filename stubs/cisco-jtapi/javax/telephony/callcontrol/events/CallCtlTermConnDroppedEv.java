// Stand-in for javax.telephony.callcontrol.events.CallCtlTermConnDroppedEv of the JTAPI 1.4 interfaces (javax.telephony), which no registry serves; only the members
// TCC's Cisco UCM adapter calls. The implementation is the stand-in CTI provider of com.cisco.jtapi.
package javax.telephony.callcontrol.events;

public interface CallCtlTermConnDroppedEv extends CallCtlTermConnEv {
}
