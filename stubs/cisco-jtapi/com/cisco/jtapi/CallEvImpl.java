// Stand-in for com.cisco.jtapi.CallEvImpl of Cisco's JTAPI (the UCM's jtapi.jar), which no registry serves: the
// base of the call events the stand-in provider delivers, with the Cisco feature reason of the change.
package com.cisco.jtapi;

import javax.telephony.Call;
import javax.telephony.events.CallEv;

public class CallEvImpl implements CallEv {
    /** Feature reasons as the adapter reads them: a plain change, a transfer, a redirect, a conference. */
    static final int REASON_NORMAL = 1;
    static final int REASON_TRANSFER = 2;
    static final int REASON_REDIRECT = 5;
    static final int REASON_CONFERENCE = 9;

    private final Call call;
    private final int metaCode;
    private final int ciscoFeatureReason;

    CallEvImpl(Call call, int metaCode, int ciscoFeatureReason) {
        this.call = call;
        this.metaCode = metaCode;
        this.ciscoFeatureReason = ciscoFeatureReason;
    }

    @Override
    public Call getCall() {
        return call;
    }

    @Override
    public int getMetaCode() {
        return metaCode;
    }

    @Override
    public int getCause() {
        return CAUSE_NORMAL;
    }

    public int getCiscoFeatureReason() {
        return ciscoFeatureReason;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + call + ", meta " + metaCode + "]";
    }
}
