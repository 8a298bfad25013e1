package com.evbenex.tcc.manager.psevents;

import com.evbenex.tcc.manager.CallData;
import com.evbenex.tcc.phonesystem.PSEvent;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Reports the call data fields (keys) the phone system is allowed to send with calls.
 */
public class CallDataFieldsReportedEvent extends PSEvent {
    private final Collection<CallData> callDataFields;

    public CallDataFieldsReportedEvent(Collection<CallData> callDataFields) {
        this.callDataFields = callDataFields;
    }

    public Collection<CallData> getCallDataFields() {
        return callDataFields;
    }

    @Override
    public String toString() {
        return callDataFields.stream().map(CallData::getKey).collect(Collectors.joining(",", "[", "]"));
    }
}
