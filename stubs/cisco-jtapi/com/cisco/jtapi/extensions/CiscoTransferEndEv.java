// Stand-in for com.cisco.jtapi.extensions.CiscoTransferEndEv of Cisco's JTAPI extensions (jtapi.jar of the UCM), which no registry serves; only the
// members TCC's Cisco UCM adapter calls. The implementation is the stand-in CTI provider of com.cisco.jtapi.
package com.cisco.jtapi.extensions;

import javax.telephony.Call;
import javax.telephony.events.CallEv;

public interface CiscoTransferEndEv extends CallEv {
    /** The call whose parties were moved. */
    Call getTransferredCall();

    /** The call that goes on with the parties. */
    Call getFinalCall();

    int getCiscoFeatureReason();
}
