/*
 * Builds Hangup CallEvents for a call the CallManager already tracks. The result carries the
 * call's JTAPI object and two participants, and its extension is set from the given number. The
 * first overload finds the call by its extensions; the second uses a call it is given.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter;

import com.evbenex.tcc.manager.CallManager;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.telephony.Call;

public class HangupEventGenerator {
    /**
     * Returns null when CallManager has no call for these extensions, so callers must check the
     * result before using it.
     */
    public CallEvent createHangupEvent(Collection<Ccm.Extension> extensions, String extensionString, String address) {
        TenfoldCall<?> tenfoldCall = CallManager.getInstance().findCallByExtensions(extensions);
        if (tenfoldCall == null)
        {
            return null;
        }
        return createHangupEvent(tenfoldCall, extensionString, address);
    }

    public CallEvent createHangupEvent(TenfoldCall tenfoldCall, String extensionString, String address) {
        // The tracked call's object is cast to JTAPI Call; a call that holds any other type throws
        // ClassCastException.
        Call call = (Call) tenfoldCall.getCall();
        // The participants are in this order: the extension number, then the other address.
        Collection<String> participants = new ArrayList<>(Arrays.asList(extensionString, address));
        Ccm.Extension extension = Ccm.Extension.newBuilder().setNumber(extensionString).build();
        CallEvent<Call> callEvent = new CallEvent<>(call, participants);
        callEvent.setExtension(extension);
        callEvent.setStatus(CallEvent.PSCallStatus.Hangup);
        return callEvent;
    }
}
