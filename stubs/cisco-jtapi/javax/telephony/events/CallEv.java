// Stand-in for javax.telephony.events.CallEv of the JTAPI 1.4 interfaces (javax.telephony), which no registry serves; only the members
// TCC's Cisco UCM adapter calls. The implementation is the stand-in CTI provider of com.cisco.jtapi.
package javax.telephony.events;

import javax.telephony.Call;

public interface CallEv {
    int META_CALL_STARTING = 128;
    int META_CALL_PROGRESS = 129;
    int META_CALL_ADDITIONAL_PARTY = 130;
    int META_CALL_REMOVING_PARTY = 131;
    int META_CALL_ENDING = 132;
    int META_CALL_MERGING = 133;
    int META_CALL_TRANSFERRING = 134;

    int CAUSE_NORMAL = 100;

    Call getCall();

    int getMetaCode();

    int getCause();
}
